/*
 * Connects WaitingFragment's two spinners to their layout views and sends debounced clicks on the
 * close button to onClose. unbind nulls the spinner fields and removes the click listener, and a
 * second call throws IllegalStateException.
 */
package com.ixlefen.meeting.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class WaitingFragment_ViewBinding implements Unbinder {
  private WaitingFragment target;

  private View btCloseView;

  @UiThread
  public WaitingFragment_ViewBinding(final WaitingFragment target, View source) {
    this.target = target;

    View view;
    target.mSpSex = Utils.findRequiredViewAsType(source, R.id.spSex, "field 'mSpSex'", Spinner.class);
    target.mSpCountries = Utils.findRequiredViewAsType(source, R.id.spCountry, "field 'mSpCountries'", Spinner.class);
    // The close button has no field in the fragment; this lookup exists only to attach the click
    // handler.
    view = Utils.findRequiredView(source, R.id.btClose, "method 'onClose'");
    // Kept only so unbind can remove the click listener.
    btCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClose();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WaitingFragment target = this.target;
    // target is cleared before the fields, so this check fails on any later unbind call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpSex = null;
    target.mSpCountries = null;

    btCloseView.setOnClickListener(null);
    btCloseView = null;
  }
}
