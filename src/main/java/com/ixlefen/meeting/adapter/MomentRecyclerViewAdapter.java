/*
 * Shows moments in a RecyclerView, each with its author's avatar, name, distance and age, the
 * first image, like and reply counts, and a row of action buttons. onCreateViewHolder inflates a
 * row and stores the parent's Context. onBindViewHolder calls bindItem, which fills the row and
 * sets its click handlers, reading the signed-in user from MyApplication.myInfo and friend state
 * from its chatManager. A moment whose level reaches the viewer's level limit is shown locked,
 * with a placeholder title and image, and bindItem returns early. Rows are recycled, so handlers
 * are replaced on each bind, and taps go to a MomentListener that may be null.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.listener.MomentListener;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.AvatarLoadingListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.NumberFormat;
import java.util.List;

/**
 * Adapter that shows moments in a RecyclerView.
 */
public class MomentRecyclerViewAdapter extends RecyclerView.Adapter {

    private final List<MomentInfo> moments;
    /**
     * May be null; each click handler checks it before calling.
     */
    private final MomentListener listener;

    /**
     * Set in inflateViewHolder and read by bindItem and by the click handlers, so a row must be
     * created before it is bound.
     */
    private Context context;

    private int lastPosition = -1;

    // Listener used when loading moment images.
    private ImageLoadingListener imageLoadingListener = new AvatarLoadingListener();

    public MomentRecyclerViewAdapter(List<MomentInfo> items, MomentListener listener) {
        moments = items;
        this.listener = listener;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_moment,
                parent, false);
        return new ViewHolder(view);
    }

    public void bindItem(final ViewHolder holder, int position) {

        // Replaced on every bind; the handlers below read holder.moment at tap time, so they act
        // on the moment the row currently shows.
        holder.moment = moments.get(position);

        // Captured as final so the avatar click handler reports the author from this bind.
        final UserInfo user = holder.moment.user;

        // set user icon.
        if (!StringUtils.isEmpty(user.photo)) {
            holder.ivUserIcon.setImageResource(R.drawable.user_empty);
            // No loading listener is passed for the avatar, unlike the moment image further down.
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(user.photo), holder.ivUserIcon);

            holder.ivUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onUserClick(user);
                    }
                }
            });
        } else {
            holder.ivUserIcon.setImageResource(user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
            // Removes a handler left from a previous author, so a default avatar is not clickable.
            holder.ivUserIcon.setOnClickListener(null);
        }

        // Plain text here; the whole line takes the gender colour on the next statement.
        holder.tvNickname.setText(user.nickname + "(" + user.getSummary(context) + ")");


        holder.tvNickname.setTextColor(user.gender == 0 ? context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color));


        MyApplication application = (MyApplication) context.getApplicationContext();

        // The author's distance from the signed-in user, then a space and the time since
        // createdAt, joined into one line.
        String distance = application.myInfo.getDistance(user);
        String period = " " + AppUtils.getTimeAgo(context, holder.moment.createdAt);
        holder.tvDistanceTime.setText(distance + period);

        // set flag
        try {
            // The country code is used as a drawable name in this package; a
            // Resources.NotFoundException is printed, and binding goes on.
            holder.ivFlag.setImageResource(context.getResources().getIdentifier(holder.moment.user.countryCode, "drawable", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // set likes and replys
        holder.tvReplies.setText(NumberFormat.getNumberInstance().format(holder.moment.replyCount));
        // Formatted with the locale's grouping, so 12345 likes show as "12,345" in a US-style
        // locale.
        holder.tvLikes.setText(NumberFormat.getNumberInstance().format(holder.moment.likeCount));

        // set count of images
        if (holder.moment.images != null && holder.moment.images.length > 1) {
            holder.tvImageCount.setVisibility(View.VISIBLE);
            // Counts images beyond the first, which is the one displayed: with 4 images the badge
            // reads "+3", and with one or no image it is hidden.
            holder.tvImageCount.setText(String.format("+%d", holder.moment.images.length - 1));
        } else {
            holder.tvImageCount.setVisibility(View.GONE);
        }

        // Locking applies only when the viewer's levelLimit is positive. With a limit of 3,
        // moments of level 3 or higher are locked and level 2 is shown; a limit of 0 locks
        // nothing.
        if (application.myInfo.levelLimit > 0 && holder.moment.level >= application.myInfo.levelLimit) {
            holder.tvTitle.setText(R.string.moment_01);
            holder.ivMomentIcon.setImageResource(R.drawable.empty);
            holder.ivMomentIcon.setVisibility(View.VISIBLE);
            holder.ivGifTag.setVisibility(View.INVISIBLE);
            // A recycled row may hold another moment's delete and edit: the locked row has neither.
            holder.btNote.setImageResource(R.drawable.btn_talk_msg);
            holder.btNote.setOnClickListener(null);
            holder.btVideoCall.setImageResource(R.drawable.btn_talk_video);
            holder.btVideoCall.setOnClickListener(null);

            // Tapping a locked row only shows a toast; the listener is not told.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, R.string.moment_02, Toast.LENGTH_SHORT).show();
                }
            });
            // Returns before the title, moment image, open, delete or edit, friend and report
            // setup below.
            return;
        }

        // mediaType 0 shows ivGifTag. INVISIBLE keeps the tag's space in the layout.
        holder.ivGifTag.setVisibility(holder.moment.mediaType == 0 ? View.VISIBLE : View.INVISIBLE);

        // set title
        holder.tvTitle.setText(String.format("%s", holder.moment.title));

        // Only the first image is shown; when there is none, GONE collapses the image area.
        if (holder.moment.images != null && holder.moment.images.length > 0) {
            holder.ivMomentIcon.setVisibility(View.VISIBLE);
            holder.ivMomentIcon.setImageResource(R.drawable.empty);
            // Only the first image is loaded, with imageLoadingListener as the loading listener.
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(holder.moment.images[0]), holder.ivMomentIcon, this.imageLoadingListener);
        } else {
            holder.ivMomentIcon.setVisibility(View.GONE);
        }

        // Tapping the row opens the moment through the listener, replacing any locked-row toast
        // handler from an earlier bind.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMomentClick(holder.moment);
                }
            }
        });

        // For the viewer's own moment, where the author id equals myInfo.userId, btNote becomes a
        // delete button; for other authors it sends them a message.
        if (application.myInfo.userId == holder.moment.user.userId) {
            holder.btNote.setImageResource(R.drawable.btn_msg_delete);
            holder.btNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onMomentDelete(holder.moment);
                    }
                }
            });
        } else {
            holder.btNote.setImageResource(R.drawable.btn_talk_msg);
            holder.btNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSendMessage(holder.moment.user);
                    }
                }
            });
        }

        // The same ownership test turns btVideoCall into an edit button for own moments and a
        // video call to the author otherwise.
        if (application.myInfo.userId == holder.moment.user.userId) {
            holder.btVideoCall.setImageResource(R.drawable.btn_edit_moment);
            holder.btVideoCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onMomentEdit(holder.moment);
                    }
                }
            });
        } else {
            holder.btVideoCall.setImageResource(R.drawable.btn_talk_video);
            holder.btVideoCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onVideoCall(holder.moment.user);
                    }
                }
            });
        }

        if (application.myInfo.userId == holder.moment.user.userId) {
            // hide add to friend button
            holder.btAddFriend.setVisibility(View.INVISIBLE);
        } else {
            // Friend state is read at bind time only to pick the icon.
            boolean isFriend = application.chatManager.isFriend(holder.moment.user);
            holder.btAddFriend.setVisibility(View.VISIBLE);
            holder.btAddFriend.setImageResource(isFriend ? R.drawable.ic_remove_friend : R.drawable.ic_add_friend);
            holder.btAddFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks friend state again at tap time instead of using the bind-time value,
                    // so each tap toggles from the current state.
                    if (application.chatManager.isFriend(holder.moment.user)) {
                        application.chatManager.removeFriend(holder.moment.user);

                        Toast.makeText(context, R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();
                    } else {
                        application.chatManager.addFriend(holder.moment.user);
                        application.chatManager.updateFriend(holder.moment.user, true);

                        Toast.makeText(context, R.string.dialog_profile_04, Toast.LENGTH_SHORT).show();
                    }

                    // The icon is refreshed from chatManager after the change, so it matches the
                    // new friend state.
                    holder.btAddFriend.setImageResource(application.chatManager.isFriend(holder.moment.user) ? R.drawable.ic_remove_friend : R.drawable.ic_add_friend);
                }
            });
        }


        // Report is available on every unlocked row, the viewer's own moments included.
        holder.btReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onReport(holder.moment.user);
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
        bindItem((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    /**
     * Its view fields are filled by ButterKnife through the matching ViewBinding class. root is
     * the row view, and moment is the one last bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.btAddFriend)
        public ImageButton btAddFriend;
        @BindView(R.id.btNote)
        public ImageButton btNote;
        @BindView(R.id.btVideoCall)
        public ImageButton btVideoCall;
        @BindView(R.id.btReport)
        public ImageButton btReport;
        @BindView(R.id.ivMoementIcon)
        public ImageView ivMomentIcon;
        @BindView(R.id.ivUserIcon)
        public ImageView ivUserIcon;
        @BindView(R.id.tvDistanceTime)
        public TextView tvDistanceTime;
        @BindView(R.id.ivGifTag)
        public ImageView ivGifTag;
        @BindView(R.id.tvImageCount)
        public TextView tvImageCount;
        @BindView(R.id.tvTitle)
        public TextView tvTitle;
        @BindView(org.appspot.apprtc.R.id.tvNickname)
        public TextView tvNickname;
        @BindView(R.id.ivFlag)
        public ImageView ivFlag;
        @BindView(R.id.llLike)
        public LinearLayout llLike;
        @BindView(R.id.llReply)
        public LinearLayout llReply;
        @BindView(R.id.tvLikes)
        public TextView tvLikes;
        @BindView(R.id.tvReplies)
        public TextView tvReplies;

        public final View root;

        public MomentInfo moment;

        public ViewHolder(View view) {
            super(view);
            // Must run before any bind, since bindItem uses these fields directly.
            ButterKnife.bind(this, view);
            root = view;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
