/*
 * Shows recent calls in a RecyclerView, one row per RecentVCallInfo, with the user's avatar, flag
 * and name, a new badge with the elapsed time, and online and busy markers. The Context comes in
 * through the constructor, and one click listener from the caller is set on each row view when it
 * is inflated. onBindViewHolder passes the entry at the position to the holder's bind, which reads
 * the user from callInfo. The holder is an inner class, so bind uses the adapter's context and
 * shared loading listener.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixlefen.meeting.data.RecentVCallInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VCallInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.AvatarLoadingListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.utils.TimeFormatUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;

public class VideoNotifyListAdapter extends RecyclerView.Adapter {
    /**
     * Used for inflation, resource lookups, colours and the summary text.
     */
    Context context;

    // Click listener set on every item view.
    View.OnClickListener clickListener;

    /**
     * Held by reference, so the item count follows the caller's list.
     */
    ArrayList<RecentVCallInfo> calls;

    ImageLoadingListener imageLoadingListener = new AvatarLoadingListener();

    public VideoNotifyListAdapter(Context context, ArrayList<RecentVCallInfo> calls, View.OnClickListener listener) {
        this.context = context;
        this.calls = calls;
        clickListener = listener;
    }

    public UserViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_video_notify, parent, false);

        // Attached once per row view at creation, not per bind; the listener receives only the
        // tapped row view, and no entry is attached to it here.
        rootView.setOnClickListener(clickListener);

        return new UserViewHolder(rootView);
    }

    public void bindItem(UserViewHolder holder, int position) {
        RecentVCallInfo call = calls.get(position);
        holder.bind(call);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns UserViewHolder.
        bindItem((UserViewHolder) holder, position);
    }


    @Override
    public int getItemCount() {
        return calls.size();
    }


    /**
     * This is an inner class so bind can use the adapter's context and imageLoadingListener.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivProfileImage)
        public ImageView ivProfileImage;
        @BindView(R.id.ivBusy)
        public ImageView ivBusy;
        @BindView(R.id.ivFlag)
        public ImageView ivFlag;
        @BindView(org.appspot.apprtc.R.id.tvNickname)
        public TextView tvNickname;
        @BindView(R.id.ivOnline)
        public ImageView ivOnline;
        @BindView(R.id.tvDate)
        public TextView tvDate;
        @BindView(R.id.tvNewBadge)
        public TextView tvNewBadge;

        public UserViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(RecentVCallInfo info) {
            final UserInfo user = info.callInfo.user;

            if (!StringUtils.isEmpty(user.photo)) {
                // The placeholder is set before loading, so a recycled row does not show the
                // previous photo; with no photo, gender 0 picks the male default.
                ivProfileImage.setImageResource(R.drawable.user_empty);
                ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(user.photo), ivProfileImage, imageLoadingListener);
            } else {
                ivProfileImage.setImageResource(user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
            }

            // set flag
            try {
                // The country code is used as a drawable name; a Resources.NotFoundException is
                // printed, and binding continues.
                ivFlag.setImageResource(context.getResources().getIdentifier(user.countryCode, "drawable", context.getPackageName()));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            // set nickname.
            tvNickname.setText(user.nickname + "(" + user.getSummary(context) + ")");

            tvNickname.setTextColor(user.gender == 0 ? context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color));

            // The badge is visible only when the call's status is unread.
            tvNewBadge.setVisibility(info.callInfo.status == VCallInfo.VCallStatus.VCallStatus_Unread ? View.VISIBLE : View.GONE);

            // Shows the time elapsed between the call's date and now, computed at bind time.
            tvDate.setText(TimeFormatUtils.getElapsedTime(info.callInfo.date, new Date()));
            // The date follows the badge: it is visible only for unread calls and gone otherwise,
            // although its text is set on every bind.
            tvDate.setVisibility(tvNewBadge.getVisibility());

            // INVISIBLE keeps the marker's space, so the row layout does not shift.
            ivOnline.setVisibility(user.online ? View.VISIBLE : View.INVISIBLE);
            // Any non-zero meetingStatus shows the busy marker.
            ivBusy.setVisibility(user.meetingStatus != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
