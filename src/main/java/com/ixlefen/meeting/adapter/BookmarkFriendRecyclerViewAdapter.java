/*
 * Shows a list of RecentMessageInfo entries as rows with the user's avatar, flag, nickname, online
 * and busy markers, plus note and video buttons. onCreateViewHolder inflates a row and stores the
 * parent's context. onBindViewHolder then reads that context to resolve resources and fills the
 * row from the entry's lastMessage.user. Row taps and the two buttons are forwarded to an optional
 * OnFriendActionListener, along with the entry bound to that row.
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

import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.AvatarLoadingListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Lists bookmarked friends.
 */
public class BookmarkFriendRecyclerViewAdapter extends RecyclerView.Adapter<BookmarkFriendRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference as passed in; getItemCount and onBindViewHolder read the caller's list
     * directly.
     */
    private final List<RecentMessageInfo> items;
    private final OnFriendActionListener listener;
    /**
     * Set in onCreateViewHolder and used by every bind, which works because RecyclerView creates a
     * holder before binding it.
     */
    private Context context;
    private ImageLoadingListener imageLoadingListener = new AvatarLoadingListener();

    public BookmarkFriendRecyclerViewAdapter(List<RecentMessageInfo> items, OnFriendActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_bookmark_friend, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click listeners read whatever entry the row holds at click
        // time, not the one from an earlier bind.
        holder.message = items.get(position);
        UserInfo user = holder.message.lastMessage.user;

        // load avatar image
        if (!StringUtils.isEmpty(user.photo)) {
            // The placeholder goes in first so a recycled row does not keep showing the previous
            // user's avatar while the new one loads.
            holder.ivProfileImage.setImageResource(R.drawable.user_empty);
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(user.photo), holder.ivProfileImage, imageLoadingListener);
        } else {
            // gender 0 gets the male placeholder and any other value the female one; the nickname
            // colour below uses the same rule.
            holder.ivProfileImage.setImageResource(user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
        }
        try {
            // countryCode is used as a drawable resource name in this package. A NotFoundException
            // from the lookup is printed, and the rest of the row is still filled.
            holder.ivFlag.setImageResource(context.getResources().getIdentifier(user.countryCode, "drawable", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        holder.tvNickname.setText(user.nickname + "(" + user.getSummary(context) + ")");
        holder.tvNickname.setTextColor(user.gender == 0 ? context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color));
        // INVISIBLE rather than GONE keeps the icon's space in the row. Below, any non-zero
        // meetingStatus shows the busy icon.
        holder.ivOnline.setVisibility(user.online ? View.VISIBLE : View.INVISIBLE);
        holder.ivBusy.setVisibility(user.meetingStatus != 0 ? View.VISIBLE : View.INVISIBLE);

        // New listeners replace the old ones on every bind. Each one checks for a null listener,
        // which the constructor accepts.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.message);
                }
            }
        });
        holder.tvSendNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSendNoteClick(holder.message);
                }
            }
        });
        holder.tvSendVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSendVideoClick(holder.message);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Each callback receives the RecentMessageInfo of the row that was touched.
     */
    public interface OnFriendActionListener {
        void onItemClick(RecentMessageInfo message);
        void onSendNoteClick(RecentMessageInfo message);
        void onSendVideoClick(RecentMessageInfo message);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public RecentMessageInfo message;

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
        @BindView(R.id.btNote)
        TextView tvSendNote;
        @BindView(R.id.btVideo)
        TextView tvSendVideo;

        public ViewHolder(View view) {
            super(view);
            root = view;
            ButterKnife.bind(this, itemView);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
