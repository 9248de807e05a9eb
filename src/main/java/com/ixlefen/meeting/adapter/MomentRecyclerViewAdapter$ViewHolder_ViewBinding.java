/*
 * Connects the views of a moment row to the fields of MomentRecyclerViewAdapter.ViewHolder and
 * later disconnects them. The constructor looks up each view in the source view by id and assigns
 * it to the matching field. unbind sets every field back to null. The binding keeps its target
 * only until unbind, so unbind runs once, after construction, and a second call throws.
 */
package com.ixlefen.meeting.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class MomentRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which is how a repeated unbind is detected.
   */
  private MomentRecyclerViewAdapter.ViewHolder target;

  public MomentRecyclerViewAdapter$ViewHolder_ViewBinding(MomentRecyclerViewAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field when the id is absent or the
    // view has another class. So every id listed here must exist in the moment layout with the
    // widget type shown.
    target.ivMomentIcon = Utils.findRequiredViewAsType(source, R.id.ivMoementIcon, "field 'ivMomentIcon'", ImageView.class);
    target.ivUserIcon = Utils.findRequiredViewAsType(source, R.id.ivUserIcon, "field 'ivUserIcon'", ImageView.class);
    target.tvDistanceTime = Utils.findRequiredViewAsType(source, R.id.tvDistanceTime, "field 'tvDistanceTime'", TextView.class);
    target.ivGifTag = Utils.findRequiredViewAsType(source, R.id.ivGifTag, "field 'ivGifTag'", ImageView.class);
    target.tvImageCount = Utils.findRequiredViewAsType(source, R.id.tvImageCount, "field 'tvImageCount'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    // The nickname id is taken from org.appspot.apprtc.R rather than the app's R, matching the
    // @BindView on the holder field.
    target.tvNickname = Utils.findRequiredViewAsType(source, org.appspot.apprtc.R.id.tvNickname, "field 'tvNickname'", TextView.class);
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
    target.llLike = Utils.findRequiredViewAsType(source, R.id.llLike, "field 'llLike'", LinearLayout.class);
    target.llReply = Utils.findRequiredViewAsType(source, R.id.llReply, "field 'llReply'", LinearLayout.class);
    target.tvLikes = Utils.findRequiredViewAsType(source, R.id.tvLikes, "field 'tvLikes'", TextView.class);
    target.tvReplies = Utils.findRequiredViewAsType(source, R.id.tvReplies, "field 'tvReplies'", TextView.class);
    target.btNote = Utils.findRequiredViewAsType(source, R.id.btNote, "field 'btNote'", ImageButton.class);
    target.btVideoCall = Utils.findRequiredViewAsType(source, R.id.btVideoCall, "field 'btVideoCall'", ImageButton.class);
    target.btAddFriend = Utils.findRequiredViewAsType(source, R.id.btAddFriend, "field 'btAddFriend'", ImageButton.class);
    target.btReport = Utils.findRequiredViewAsType(source, R.id.btReport, "field 'btReport'", ImageButton.class);
  }

  @Override
  public void unbind() {
    MomentRecyclerViewAdapter.ViewHolder target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the binding no longer holds the
    // holder.
    this.target = null;

    target.ivMomentIcon = null;
    target.ivUserIcon = null;
    target.tvDistanceTime = null;
    target.ivGifTag = null;
    target.tvImageCount = null;
    target.tvTitle = null;
    target.tvNickname = null;
    target.ivFlag = null;
    target.llLike = null;
    target.llReply = null;
    target.tvLikes = null;
    target.tvReplies = null;
    target.btNote = null;
    target.btVideoCall = null;
    target.btAddFriend = null;
    target.btReport = null;
  }
}
