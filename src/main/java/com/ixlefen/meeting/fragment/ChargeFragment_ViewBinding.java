/*
 * Wires ChargeFragment to its layout. The constructor looks up the title and point labels and nine
 * clickable rows; it stores the labels in the fragment and keeps each row so unbind can detach it.
 * Every row forwards its click to the single target.onClick, which switches on the view id.
 * findRequiredView and findRequiredViewAsType throw if an id is missing or has the wrong type, so
 * the layout must contain every one of them. unbind reverses this work and may run only once.
 */
package com.ixlefen.meeting.fragment;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class ChargeFragment_ViewBinding implements Unbinder {
  private ChargeFragment target;

  private View viewItem2;

  private View viewItem3;

  private View viewItem4;

  private View viewItem5;

  private View viewItem6;

  private View viewItem7;

  private View viewItemFbLike;

  private View viewItemAdSync;

  private View viewItemTnk;

  /**
   * The target is kept so that unbind can later clear the fragment's view fields.
   */
  public ChargeFragment_ViewBinding(final ChargeFragment target, View source) {
    this.target = target;

    View view;
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'm_tvTitle'", TextView.class);
    target.m_tvMyPoint = Utils.findRequiredViewAsType(source, R.id.tvMyPoint, "field 'm_tvMyPoint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.llItem2, "method 'onClick'");
    viewItem2 = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one has been
    // handled, so a quick double tap reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llItem3, "method 'onClick'");
    viewItem3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llItem4, "method 'onClick'");
    viewItem4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llItem5, "method 'onClick'");
    viewItem5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llItem6, "method 'onClick'");
    viewItem6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llItem7, "method 'onClick'");
    viewItem7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llItemFbLike, "method 'onClick'");
    viewItemFbLike = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llItemAdSync, "method 'onClick'");
    viewItemAdSync = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llItemTnk, "method 'onClick'");
    viewItemTnk = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChargeFragment target = this.target;
    // The target is nulled first, so a second unbind call fails with IllegalStateException instead
    // of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the view fields and the listeners leaves neither the fragment nor the rows holding
    // references to each other once the view is gone.
    target.m_tvTitle = null;
    target.m_tvMyPoint = null;

    viewItem2.setOnClickListener(null);
    viewItem2 = null;
    viewItem3.setOnClickListener(null);
    viewItem3 = null;
    viewItem4.setOnClickListener(null);
    viewItem4 = null;
    viewItem5.setOnClickListener(null);
    viewItem5 = null;
    viewItem6.setOnClickListener(null);
    viewItem6 = null;
    viewItem7.setOnClickListener(null);
    viewItem7 = null;
    viewItemFbLike.setOnClickListener(null);
    viewItemFbLike = null;
    viewItemAdSync.setOnClickListener(null);
    viewItemAdSync = null;
    viewItemTnk.setOnClickListener(null);
    viewItemTnk = null;
  }
}
