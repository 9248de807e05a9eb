/*
 * Connects LiveUserFragment to its layout. The notifications button is stored in mBtNotifications
 * and also gets a click handler, while the bookmark and waiting-room buttons get only handlers,
 * which call onBookmark and onWaitingRoom. Each button is kept in a field so unbind can remove its
 * listener, and each lookup throws if an id is missing or has the wrong type.
 */
package com.ixlefen.meeting.fragment;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class LiveUserFragment_ViewBinding implements Unbinder {
  private LiveUserFragment target;

  private View viewNotifications;

  private View viewBookmark;

  private View viewWaitingRoom;

  public LiveUserFragment_ViewBinding(final LiveUserFragment target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click binding, so its description names both
    // members for the error message.
    view = Utils.findRequiredView(source, R.id.btNotifications, "field 'mBtNotifications' and method 'onNotifications'");
    target.mBtNotifications = Utils.castView(view, R.id.btNotifications, "field 'mBtNotifications'", ImageButton.class);
    viewNotifications = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNotifications();
      }
    });
    view = Utils.findRequiredView(source, R.id.btBookmark, "method 'onBookmark'");
    viewBookmark = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBookmark();
      }
    });
    view = Utils.findRequiredView(source, R.id.btWaitingRoom, "method 'onWaitingRoom'");
    viewWaitingRoom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWaitingRoom();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LiveUserFragment target = this.target;
    // The target is cleared first, so a second unbind call fails with IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtNotifications = null;

    viewNotifications.setOnClickListener(null);
    viewNotifications = null;
    viewBookmark.setOnClickListener(null);
    viewBookmark = null;
    viewWaitingRoom.setOnClickListener(null);
    viewWaitingRoom = null;
  }
}
