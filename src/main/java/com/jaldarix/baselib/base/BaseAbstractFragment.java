/*
 * Base fragment that lets subclasses build their view by calling setContentView from within
 * initContent, instead of returning a view from onCreateView. onCreateView records the inflater
 * and container, runs initContent, then returns whatever root view was set, or the default when
 * none was.
 */
package com.jaldarix.baselib.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public abstract class BaseAbstractFragment
  extends Fragment
{
  private ViewGroup container;
  protected LayoutInflater layoutInflater;
  private View rootView;
  protected BaseAbstractFragment self;
  /**
   * Defaults to the runtime subclass's simple name.
   */
  protected String tag = getClass().getSimpleName();
  
  /**
   * Looks up inside the root view; throws NullPointerException if no content view has been set
   * yet.
   */
  public <T extends View> T findViewBId(int id)
  {
    return this.rootView.findViewById(id);
  }
  
  public View getContentView()
  {
    return this.rootView;
  }
  
  /**
   * Hook invoked from onCreateView after the inflater and container are stored, so
   * setContentView(int) is usable here.
   */
  protected void initContent(Bundle savedInstanceState) {}
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.self = this;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.layoutInflater = inflater;
    this.container = container;
    initContent(savedInstanceState);
    // When initContent set no view, fall back to the framework default.
    if (this.rootView == null) {
      return super.onCreateView(inflater, container, savedInstanceState);
    }
    return this.rootView;
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
    try
    {
      // Reset the child fragment manager so a re-attached fragment does not reuse a dead one
      Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
      field.setAccessible(true);
      field.set(this, null);
      return;
    }
    catch (NoSuchFieldException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Needs layoutInflater from onCreateView, and the inflated root must be a ViewGroup or the cast
   * throws ClassCastException.
   */
  public void setContentView(int layoutResId)
  {
    setContentView((ViewGroup)this.layoutInflater.inflate(layoutResId, this.container, false));
  }
  
  public void setContentView(View view)
  {
    this.rootView = view;
  }
}
