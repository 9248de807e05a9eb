/*
 * Shows live users in a RecyclerView, each row with an avatar, a busy marker, a two-colour name
 * line and a country flag, and passes row taps to a UserInfoListener. onCreateViewHolder inflates
 * a row through inflateViewHolder, which also stores the parent's Context. onBindViewHolder then
 * calls bindItem, which reads that Context for colours, resources and the summary text, so a row
 * must be created before any bind. One avatar loading listener instance serves all rows.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SpanUtils;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.listener.UserInfoListener;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.AvatarLoadingListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Adapter that shows live users in a RecyclerView.
 */
public class LiveUserAdapter extends RecyclerView.Adapter {

    private final List<UserInfo> users;

    /**
     * May be null, in which case row taps do nothing.
     */
    private final UserInfoListener listener;

    private Context context;

    private int lastPosition = -1;

    // Avatar image loading listener.
    private ImageLoadingListener imageLoadingListener = new AvatarLoadingListener();

    public LiveUserAdapter(List<UserInfo> items, UserInfoListener listener) {
        users = items;
        this.listener = listener;
    }

    public LiveUserViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_live_user,
                parent, false);

        return new LiveUserViewHolder(view);
    }

    public void bindItem(final LiveUserViewHolder holder, int position) {
        MyApplication application = (MyApplication) context.getApplicationContext();

        // Reassigned on every bind; the click handler below reads holder.user at tap time, so it
        // reports the user the row shows at that moment.
        holder.user = users.get(position);

        if (!StringUtils.isEmpty(holder.user.photo)) {
            // The placeholder is set before loading, so a recycled row does not keep showing the
            // previous user's photo while the new one loads.
            holder.iconView.setImageResource(R.drawable.user_empty);
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(holder.user.photo), holder.iconView, imageLoadingListener);
        } else {
            // With no photo, gender 0 picks the male default and any other value picks the female
            // one.
            holder.iconView.setImageResource(holder.user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
        }

        // Any non-zero meetingStatus marks the user as busy.
        holder.busyView.setVisibility(holder.user.meetingStatus != 0 ? View.VISIBLE : View.GONE);

        // Two bold spans: the nickname in the gender colour, then the summary in parentheses in
        // white. Nickname "Mia" with summary X reads "Mia(X)", with only "Mia" coloured.
        holder.nameView.setText(new SpanUtils()
                .append(holder.user.nickname)
                .setForegroundColor(holder.user.gender == 0 ? context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color))
                .setBold()
                .append("(" + holder.user.getSummary(context) + ")")
                .setForegroundColor(Color.WHITE)
                .setBold()
                .create());

        // set flag
        try {
            // The country code is used as a drawable resource name in this package. A
            // Resources.NotFoundException from the lookup is printed, and binding goes on.
            holder.flagView.setImageResource(context.getResources().getIdentifier(holder.user.countryCode, "drawable", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // set click listener
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onUserClick(holder.user);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns LiveUserViewHolder.
        bindItem((LiveUserViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Holds the row's views, found once by id in the constructor, and the user last bound to the
     * row.
     */
    public class LiveUserViewHolder extends RecyclerView.ViewHolder {
        public final View root;

        public final ImageView iconView;

        public final ImageView busyView;

        public final TextView nameView;

        public final ImageView badgeView;

        public final ImageView flagView;

        public UserInfo user;

        public LiveUserViewHolder(View view) {
            super(view);
            root = view;
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            busyView = (ImageView) view.findViewById(R.id.viBusy);
            badgeView = (ImageView) view.findViewById(R.id.ivBadge);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            flagView = (ImageView) view.findViewById(R.id.ivFlag);
        }

        @Override
        public String toString() {
            // Adds the current name text in quotes to the default description.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
}
