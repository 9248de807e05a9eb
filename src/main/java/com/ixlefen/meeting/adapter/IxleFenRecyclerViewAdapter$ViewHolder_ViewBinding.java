/*
 * Binds the seven views of a live-talk row into IxleFenRecyclerViewAdapter.ViewHolder, so those
 * fields are set when the holder's constructor continues. unbind nulls them, and returns early if
 * it has already run.
 */
package com.ixlefen.meeting.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class IxleFenRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
    private IxleFenRecyclerViewAdapter.ViewHolder target;

    public IxleFenRecyclerViewAdapter$ViewHolder_ViewBinding(IxleFenRecyclerViewAdapter.ViewHolder target, View source) {
        this.target = target;
        // Each lookup finds the view by id under source and casts it. ButterKnife throws, quoting
        // the field text, when the id is missing or the view has another type.
        target.ivIcon = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'ivIcon'", ImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
        target.tvNickname = Utils.findRequiredViewAsType(source, org.appspot.apprtc.R.id.tvNickname, "field 'tvNickname'", TextView.class);
        target.tvDistanceTime = Utils.findRequiredViewAsType(source, R.id.tvDistanceTime, "field 'tvDistanceTime'", TextView.class);
        // The note and video buttons come from the btNote and btVideo ids and are typed as
        // ImageButton, matching the holder's fields.
        target.btSendNote = Utils.findRequiredViewAsType(source, R.id.btNote, "field 'btSendNote'", ImageButton.class);
        target.btSendVideo = Utils.findRequiredViewAsType(source, R.id.btVideo, "field 'btSendVideo'", ImageButton.class);
    }

    // Releases the bound views.
    @Override
    public void unbind() {
        IxleFenRecyclerViewAdapter.ViewHolder target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;
        target.ivIcon = null;
        target.tvTitle = null;
        target.ivFlag = null;
        target.tvNickname = null;
        target.tvDistanceTime = null;
        target.btSendNote = null;
        target.btSendVideo = null;
    }
}
