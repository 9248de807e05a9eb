/*
 * Looks up seven views of a row by id and assigns them to the fields of
 * VideoNotifyListAdapter.UserViewHolder. unbind drops the holder reference, then clears each
 * field, and throws if it is called again. An id missing from the layout, or of another widget
 * class, makes the constructor fail with an exception naming the field.
 */
package com.ixlefen.meeting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class VideoNotifyListAdapter$UserViewHolder_ViewBinding implements Unbinder {
  private VideoNotifyListAdapter.UserViewHolder target;

  public VideoNotifyListAdapter$UserViewHolder_ViewBinding(VideoNotifyListAdapter.UserViewHolder target,
      View source) {
    this.target = target;

    target.ivProfileImage = Utils.findRequiredViewAsType(source, R.id.ivProfileImage, "field 'ivProfileImage'", ImageView.class);
    target.ivBusy = Utils.findRequiredViewAsType(source, R.id.ivBusy, "field 'ivBusy'", ImageView.class);
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
    // The nickname id comes from org.appspot.apprtc.R, matching the holder's @BindView.
    target.tvNickname = Utils.findRequiredViewAsType(source, org.appspot.apprtc.R.id.tvNickname, "field 'tvNickname'", TextView.class);
    target.ivOnline = Utils.findRequiredViewAsType(source, R.id.ivOnline, "field 'ivOnline'", ImageView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvNewBadge = Utils.findRequiredViewAsType(source, R.id.tvNewBadge, "field 'tvNewBadge'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoNotifyListAdapter.UserViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared first, so a later unbind sees null and throws.
    this.target = null;

    target.ivProfileImage = null;
    target.ivBusy = null;
    target.ivFlag = null;
    target.tvNickname = null;
    target.ivOnline = null;
    target.tvDate = null;
    target.tvNewBadge = null;
  }
}
