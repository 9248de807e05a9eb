/*
 * Shows a list of TalkInfo posts, each with an optional first image, a title, the poster's flag
 * and nickname, distance and time, and note and video buttons. onCreateViewHolder inflates the row
 * and keeps the parent's context. onBindViewHolder then uses that context together with
 * MyApplication's myInfo to colour announcements and to tell the user's own posts from others. The
 * holder keeps the bound TalkInfo, and taps are forwarded to an optional TalkActionListener.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.TalkInfo;
import com.ixlefen.meeting.listener.TalkActionListener;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.AvatarLoadingListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Lists live talk posts.
 */
public class IxleFenRecyclerViewAdapter extends RecyclerView.Adapter<IxleFenRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference as passed in; getItemCount and each bind read the caller's list directly.
     */
    private final List<TalkInfo> items;
    private final TalkActionListener listener;
    private Context context;
    private int selectedIndex = -1;
    private ImageLoadingListener imageLoadingListener = new AvatarLoadingListener();

    public IxleFenRecyclerViewAdapter(List<TalkInfo> items, TalkActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_live_talk, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.talk = items.get(position);
        // The application context must be a MyApplication. Its myInfo gives the distance to each
        // poster and the userId that is compared with the poster's below.
        MyApplication myApplication = (MyApplication) context.getApplicationContext();

        // talks numbered up to 10 are shown as announcements
        if (holder.talk.talkNo <= 10) {
            // Both branches set a colour because rows are recycled. For example, talkNo 7 gets
            // talk_announce and talkNo 11 goes transparent.
            holder.root.setBackgroundColor(context.getResources().getColor(R.color.talk_announce));
        } else {
            holder.root.setBackgroundColor(context.getResources().getColor(R.color.Transparent));
        }

        // Only a non-empty first image is shown. The placeholder is set before the asynchronous
        // load, and a tap on the image calls onTalkClick with this post. Otherwise the icon is
        // GONE, so its old click listener cannot fire.
        if (holder.talk.images.length > 0 && !StringUtils.isEmpty(holder.talk.images[0])) {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(R.drawable.empty);
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(holder.talk.images[0]),
                    holder.ivIcon, imageLoadingListener);
            holder.ivIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTalkClick(holder.talk);
                    }
                }
            });
        } else {
            holder.ivIcon.setVisibility(View.GONE);
        }
        holder.tvTitle.setText(holder.talk.title);
        try {
            // The poster's countryCode is resolved as a drawable name. A NotFoundException is
            // printed, and the row is still filled.
            holder.ivFlag.setImageResource(context.getResources().getIdentifier(holder.talk.user.countryCode, "drawable", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        holder.tvNickname.setText(holder.talk.user.nickname + "(" + holder.talk.user.getSummary(context) + ")");
        holder.tvNickname.setTextColor(holder.talk.user.gender == 0 ? context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color));

        // The distance text and the formatted time are joined by a single space into one label.
        String distance = myApplication.myInfo.getDistance(holder.talk.user);
        String time = " " + AppUtils.formatTime(context, holder.talk.time);
        holder.tvDistanceTime.setText(distance + time);

        // A post whose poster has the same userId as myInfo hides the note button. Any other
        // poster shows it and passes that poster to onNoteClick.
        if (myApplication.myInfo.userId == holder.talk.user.userId) {
            holder.btSendNote.setVisibility(View.GONE);
        } else {
            holder.btSendNote.setVisibility(View.VISIBLE);
            holder.btSendNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNoteClick(holder.talk.user);
                    }
                }
            });
        }
        // On one's own post the video button stays enabled, shows msg_back on a gray circle, and
        // passes the TalkInfo to onVideoClick. Other posts pass the poster's UserInfo to
        // onVideoClick instead.
        if (myApplication.myInfo.userId == holder.talk.user.userId) {
            holder.btSendVideo.setEnabled(true);
            holder.btSendVideo.setImageResource(R.drawable.msg_back);
            holder.btSendVideo.setBackgroundResource(R.drawable.circle_gray_border);
            holder.btSendVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVideoClick(holder.talk);
                    }
                }
            });
        } else {
            holder.btSendVideo.setVisibility(View.VISIBLE);
            // Enabled only when meetingStatus is 0. Clearing the image leaves just the background:
            // btn_talk_video when free, btn_talk_video_ing when busy.
            holder.btSendVideo.setEnabled(holder.talk.user.meetingStatus == 0 ? true : false);
            holder.btSendVideo.setImageResource(0);
            holder.btSendVideo.setBackgroundResource(holder.talk.user.meetingStatus == 0 ? R.drawable.btn_talk_video : R.drawable.btn_talk_video_ing);
            holder.btSendVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVideoClick(holder.talk.user);
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's views, filled by ButterKnife.bind in the constructor, along with root and
     * the TalkInfo most recently bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivIcon)
        ImageView ivIcon;
        @BindView(R.id.tvTitle)
        TextView tvTitle;
        @BindView(R.id.ivFlag)
        ImageView ivFlag;
        @BindView(org.appspot.apprtc.R.id.tvNickname)
        TextView tvNickname;
        @BindView(R.id.tvDistanceTime)
        TextView tvDistanceTime;
        @BindView(R.id.btNote)
        ImageButton btSendNote;
        @BindView(R.id.btVideo)
        ImageButton btSendVideo;
        public final View root;
        public TalkInfo talk;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            root = view;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
