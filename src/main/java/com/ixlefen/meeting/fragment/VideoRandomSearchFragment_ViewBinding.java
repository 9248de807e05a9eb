/*
 * Connects VideoRandomSearchFragment's time text and start button to their layout views, and sends
 * debounced clicks on the button to onStartRandom with the view cast to Button. unbind nulls those
 * fields and removes the click listener, and a second call throws IllegalStateException.
 */
package com.ixlefen.meeting.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class VideoRandomSearchFragment_ViewBinding implements Unbinder {
  private VideoRandomSearchFragment target;

  private View btStartView;

  @UiThread
  public VideoRandomSearchFragment_ViewBinding(final VideoRandomSearchFragment target, View source) {
    this.target = target;

    View view;
    target.m_tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'm_tvTime'", TextView.class);
    // One lookup serves both the m_btStart field and the click handler, and the message names both
    // in case the view is missing.
    view = Utils.findRequiredView(source, R.id.btStart, "field 'm_btStart' and method 'onStartRandom'");
    target.m_btStart = Utils.castView(view, R.id.btStart, "field 'm_btStart'", Button.class);
    // Kept only so unbind can remove the click listener later.
    btStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStartRandom(Utils.castParam(v, "doClick", 0, "onStartRandom", 0, Button.class));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoRandomSearchFragment target = this.target;
    // target is cleared before the fields, so this check fails on any later unbind call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_tvTime = null;
    target.m_btStart = null;

    btStartView.setOnClickListener(null);
    btStartView = null;
  }
}
