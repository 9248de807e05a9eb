/*
 * Connects UserProfileDialog's layout to its fields and click handlers. The constructor looks up
 * each required view in the source layout and stores three of them in the dialog's fields. It
 * attaches debouncing click listeners that call onVideoCall, onBack, onReport, onAddFriend and
 * onSendMessage, and keeps each clicked view so that unbind can detach the listeners later. unbind
 * clears the dialog's fields and listeners and may run only once.
 */
package com.ixlefen.meeting.dialog;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class UserProfileDialog_ViewBinding implements Unbinder {
  private UserProfileDialog target;

  private View viewVideoCall;

  private View viewBack;

  private View viewReport;

  private View viewAddFriend;

  private View viewSendMessage;

  public UserProfileDialog_ViewBinding(final UserProfileDialog target, View source) {
    this.target = target;

    View view;
    // The required-view lookups throw when an id is missing from the layout, and the message names
    // the field or method that needed it.
    target.m_ivProfileImage = Utils.findRequiredViewAsType(source, R.id.ivProfileImage, "field 'm_ivProfileImage'", ImageView.class);
    target.m_tvNickname = Utils.findRequiredViewAsType(source, org.appspot.apprtc.R.id.tvNickname, "field 'm_tvNickname'", TextView.class);
    // The video-call button is found once and serves both as the field and as the click target.
    view = Utils.findRequiredView(source, R.id.btVideoCall, "field 'm_btVideoCall' and method 'onVideoCall'");
    target.m_btVideoCall = Utils.castView(view, R.id.btVideoCall, "field 'm_btVideoCall'", ImageButton.class);
    viewVideoCall = view;
    // Debouncing listeners ignore a click that arrives right after another one has been handled,
    // so a quick double tap triggers the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.btBack, "method 'onBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btReport, "method 'onReport'");
    viewReport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReport();
      }
    });
    view = Utils.findRequiredView(source, R.id.btAddFriend, "method 'onAddFriend'");
    viewAddFriend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddFriend();
      }
    });
    view = Utils.findRequiredView(source, R.id.btSendMessage, "method 'onSendMessage'");
    viewSendMessage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessage();
      }
    });
  }

  @Override
  public void unbind() {
    UserProfileDialog target = this.target;
    // A second unbind throws, since target is already null by then.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_ivProfileImage = null;
    target.m_tvNickname = null;
    target.m_btVideoCall = null;

    // The listeners are removed so the views no longer hold references back to the dialog.
    viewVideoCall.setOnClickListener(null);
    viewVideoCall = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewReport.setOnClickListener(null);
    viewReport = null;
    viewAddFriend.setOnClickListener(null);
    viewAddFriend = null;
    viewSendMessage.setOnClickListener(null);
    viewSendMessage = null;
  }
}
