/*
 * Binds the seven views of a bookmarked-friend row into the fields of
 * BookmarkFriendRecyclerViewAdapter.ViewHolder when constructed, and clears them again in unbind.
 * Between those two calls the holder's view fields are non-null.
 */
package com.ixlefen.meeting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class BookmarkFriendRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
    private BookmarkFriendRecyclerViewAdapter.ViewHolder target;

    public BookmarkFriendRecyclerViewAdapter$ViewHolder_ViewBinding(BookmarkFriendRecyclerViewAdapter.ViewHolder target, View source) {
        this.target = target;
        // Each lookup finds the view by id under source and casts it to the given class.
        // ButterKnife throws, quoting the field text, when the id is missing or the view has
        // another type.
        target.ivProfileImage = Utils.findRequiredViewAsType(source, R.id.ivProfileImage, "field 'ivProfileImage'", ImageView.class);
        target.ivBusy = Utils.findRequiredViewAsType(source, R.id.ivBusy, "field 'ivBusy'", ImageView.class);
        target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
        // The nickname id is taken from the org.appspot.apprtc R class, matching the @BindView on
        // the holder field.
        target.tvNickname = Utils.findRequiredViewAsType(source, org.appspot.apprtc.R.id.tvNickname, "field 'tvNickname'", TextView.class);
        target.ivOnline = Utils.findRequiredViewAsType(source, R.id.ivOnline, "field 'ivOnline'", ImageView.class);
        target.tvSendNote = Utils.findRequiredViewAsType(source, R.id.btNote, "field 'tvSendNote'", TextView.class);
        target.tvSendVideo = Utils.findRequiredViewAsType(source, R.id.btVideo, "field 'tvSendVideo'", TextView.class);
    }

    // Releases the bound views.
    @Override
    public void unbind() {
        BookmarkFriendRecyclerViewAdapter.ViewHolder target = this.target;
        if (target == null) {
            return;
        }
        // Clearing target first makes any second unbind call return early at the null check.
        this.target = null;
        target.ivProfileImage = null;
        target.ivBusy = null;
        target.ivFlag = null;
        target.tvNickname = null;
        target.ivOnline = null;
        target.tvSendNote = null;
        target.tvSendVideo = null;
    }
}
