/*
 * Fragment base that defers building its real content until it becomes visible to the user, as in
 * a pager. While hidden, initContent installs an empty FrameLayout as the root. When
 * setUserVisibleHint later reports visibility, onLazyLoad runs, and any setContentView calls then
 * fill that placeholder instead of replacing the attached root. The loaded and shown flags gate
 * the onLazy* lifecycle hooks, so subclasses receive them only after content exists and get
 * start/stop at most once per visibility change.
 */
package com.jaldarix.baselib.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class LazyBaseFragment
  extends BaseAbstractFragment
{
  /**
   * Argument key that switches lazy loading on or off; when the argument is absent, the current
   * default of true is kept.
   */
  public static final String INTENT_BOOLEAN_LAZYLOAD = "intent_boolean_lazyLoad";
  protected ProgressDialog loadingDialog;
  private FrameLayout lazyContainer;
  private boolean lazyLoad = true;
  private boolean loaded = false;
  /**
   * Saved state from creation, handed to onLazyLoad when loading is deferred; null when none was
   * stored.
   */
  private Bundle pendingBundle;
  /**
   * Tracks whether onLazyStart was delivered without a matching onLazyStop, so onStart and onStop
   * do not repeat them.
   */
  private boolean shown = false;
  
  @Override
  protected void initContent(Bundle savedInstanceState)
  {
    super.initContent(savedInstanceState);
    Bundle arguments = getArguments();
    if (arguments != null) {
      this.lazyLoad = arguments.getBoolean(INTENT_BOOLEAN_LAZYLOAD, this.lazyLoad);
    }
    // Reset on each view creation so the hooks stay silent until this cycle's content has loaded;
    // since it was just cleared, only the visibility hint decides the branch below.
    this.loaded = false;
    if (this.lazyLoad)
    {
      // Not visible yet: show an empty placeholder and defer loading
      if ((!getUserVisibleHint()) || (this.loaded))
      {
        this.lazyContainer = new FrameLayout(getActivity());
        this.lazyContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(this.lazyContainer);
        return;
      }
      this.loaded = true;
      this.pendingBundle = savedInstanceState;
    }
    else
    {
      this.loaded = true;
    }
    // Reached when content loads immediately, either because lazy loading is off or because the
    // fragment is already visible.
    onLazyLoad(savedInstanceState);
  }
  
  protected void onLazyDestroyView() {}
  
  protected void onLazyLoad(Bundle savedInstanceState) {}
  
  protected void onLazyPause() {}
  
  protected void onLazyResume() {}
  
  protected void onLazyStart() {}
  
  protected void onLazyStop() {}
  
  /**
   * No-op when there is no activity or it is finishing; otherwise creates a dialog if none exists
   * and cancels it only if it is showing. Exceptions are printed and swallowed.
   */
  public void cancleMessageLoading()
  {
    if (getActivity() != null)
    {
      if (getActivity().isFinishing()) {
        return;
      }
      try
      {
        if (this.loadingDialog == null) {
          this.loadingDialog = new ProgressDialog(getActivity());
        }
        if (this.loadingDialog.isShowing())
        {
          this.loadingDialog.cancel();
          return;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  @Deprecated
  public void onDestroyView()
  {
    super.onDestroyView();
    // Clearing loaded here means a recreated view goes through initContent's deferral again.
    if (this.loaded) {
      onLazyDestroyView();
    }
    this.loaded = false;
  }
  
  @Override
  @Deprecated
  public void onPause()
  {
    super.onPause();
    if (this.loaded) {
      onLazyPause();
    }
  }
  
  @Override
  @Deprecated
  public void onResume()
  {
    super.onResume();
    if (this.loaded) {
      onLazyResume();
    }
  }
  
  @Override
  @Deprecated
  public void onStart()
  {
    super.onStart();
    // Starts only for loaded, visible content that has not already been started, so a later
    // visibility change cannot start it twice.
    if ((this.loaded) && (!this.shown) && (getUserVisibleHint()))
    {
      this.shown = true;
      onLazyStart();
    }
  }
  
  @Override
  @Deprecated
  public void onStop()
  {
    super.onStop();
    if ((this.loaded) && (this.shown) && (getUserVisibleHint()))
    {
      this.shown = false;
      onLazyStop();
    }
  }
  
  @Override
  public void setContentView(int layoutResId)
  {
    // Once a root view is attached to a parent, as the placeholder is, new content goes inside the
    // placeholder, because the attached root cannot be swapped.
    if ((this.lazyLoad) && (getContentView() != null) && (getContentView().getParent() != null))
    {
      this.lazyContainer.removeAllViews();
      View view = this.layoutInflater.inflate(layoutResId, this.lazyContainer, false);
      this.lazyContainer.addView(view);
      return;
    }
    super.setContentView(layoutResId);
  }
  
  @Override
  public void setContentView(View view)
  {
    if ((this.lazyLoad) && (getContentView() != null) && (getContentView().getParent() != null))
    {
      this.lazyContainer.removeAllViews();
      this.lazyContainer.addView(view);
      return;
    }
    super.setContentView(view);
  }
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    // First time the fragment becomes visible with a view, this loads content, then sends
    // onLazyResume, and the block below sends onLazyStart, in that order.
    if ((isVisibleToUser) && (!this.loaded) && (getView() != null))
    {
      this.loaded = true;
      onLazyLoad(this.pendingBundle);
      onLazyResume();
    }
    // Each later visibility change toggles start and stop, but only after content is loaded.
    if ((this.loaded) && (getContentView() != null)) {
      if (isVisibleToUser)
      {
        this.shown = true;
        onLazyStart();
      }
      else
      {
        this.shown = false;
        onLazyStop();
      }
    }
  }
  
  /**
   * Updates the message on every call but shows the dialog only if it is not already showing, so
   * repeated calls just change the text.
   */
  public void showMessageLoading(String message)
  {
    if (getActivity() != null)
    {
      if (getActivity().isFinishing()) {
        return;
      }
      try
      {
        if (this.loadingDialog == null) {
          this.loadingDialog = new ProgressDialog(getActivity());
        }
        this.loadingDialog.setMessage(message);
        if (!this.loadingDialog.isShowing())
        {
          this.loadingDialog.show();
          return;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
