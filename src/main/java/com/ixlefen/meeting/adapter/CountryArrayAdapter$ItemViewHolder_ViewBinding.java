/*
 * Binds the flag image and name text of a country row into CountryArrayAdapter.ItemViewHolder, and
 * throws if either id is absent. unbind nulls both fields, and returns early if it has already
 * run.
 */
package com.ixlefen.meeting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class CountryArrayAdapter$ItemViewHolder_ViewBinding implements Unbinder {
    private CountryArrayAdapter.ItemViewHolder target;

    public CountryArrayAdapter$ItemViewHolder_ViewBinding(CountryArrayAdapter.ItemViewHolder target, View source) {
        this.target = target;
        target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    }

    // Releases the bound views.
    @Override
    public void unbind() {
        CountryArrayAdapter.ItemViewHolder target = this.target;
        if (target == null) {
            return;
        }
        // Nulling target before the fields makes a repeated unbind a no-op.
        this.target = null;
        target.ivFlag = null;
        target.tvName = null;
    }
}
