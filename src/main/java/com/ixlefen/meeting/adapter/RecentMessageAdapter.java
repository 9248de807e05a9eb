/*
 * Lists recent conversations in a RecyclerView, one row for each RecentMessageInfo, built from the
 * user attached to the conversation's last message. Each row shows that user's avatar, a flag
 * drawable named after the country code, the nickname with age and a favourite mark taken from the
 * application's chatManager, a preview of the last message with its time, an unread badge and a
 * status line. Tapping a row passes its RecentMessageInfo to RecentMessageClickListener.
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

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.AvatarLoadingListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class RecentMessageAdapter extends RecyclerView.Adapter {

    private final List<RecentMessageInfo> messages;
    private final RecentMessageClickListener listener;
    /**
     * Set in createItemViewHolder; bindItemView depends on it, which holds because RecyclerView
     * creates a holder before binding it.
     */
    private Context context;
    private ImageLoadingListener imageLoadingListener = new AvatarLoadingListener();

    public interface RecentMessageClickListener {
        public void onRecentMessageClicked(RecentMessageInfo recentMessage);
    }

    public class RecentMessageViewHolder extends RecyclerView.ViewHolder {

        public final View container;
        public final TextView unreadCountView;
        public final ImageView avatarView;
        public final ImageView flagView;
        public final TextView nicknameView;
        public final TextView lastMessageView;
        public final TextView statusView;
        /**
         * Reassigned on each bind, and the click handler reads it at tap time, so a recycled row
         * reports its current conversation.
         */
        public RecentMessageInfo message;

        public RecentMessageViewHolder(View itemView) {
            super(itemView);

            container = itemView;

            unreadCountView = (TextView)itemView.findViewById(R.id.tvUnreadCount);
            avatarView = (ImageView)itemView.findViewById(R.id.ivUserIcon);
            flagView = (ImageView) itemView.findViewById(R.id.ivFlag);
            nicknameView = (TextView)itemView.findViewById(org.appspot.apprtc.R.id.tvNickname);
            lastMessageView = (TextView)itemView.findViewById(R.id.tvLastMsg);
            statusView = (TextView)itemView.findViewById(R.id.tvStatus);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public RecentMessageAdapter(List<RecentMessageInfo> messages, RecentMessageClickListener listener) {
        this.messages = messages;
        this.listener = listener;
    }

    public RecentMessageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_message_list, parent, false);
        return new RecentMessageViewHolder(v);
    }

    public void bindItemView(RecentMessageViewHolder holder, int position) {
        // The application context must be a MyApplication, because its chatManager decides the
        // favourite mark.
        MyApplication application = (MyApplication)context.getApplicationContext();

        holder.message = messages.get(position);
        // All row details come from the last message's user, so each entry needs lastMessage and
        // its user to be present.
        UserInfo userInfo = holder.message.lastMessage.user;

        if(!StringUtils.isEmpty(userInfo.photo)) {

            // The placeholder is set before the async load so a recycled row does not show the
            // previous user's avatar while the new one loads.
            holder.avatarView.setImageResource(R.drawable.user_empty);
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(userInfo.photo), holder.avatarView, imageLoadingListener);

        } else {

            holder.avatarView.setImageResource((userInfo.gender == 0) ? R.drawable.user_male : R.drawable.user_female);

        }

        try {
            // The drawable is looked up by a name equal to the country code, so adding a flag
            // means adding a drawable whose name matches the code.
            int flagIconId = context.getResources().getIdentifier(userInfo.countryCode, "drawable", context.getPackageName());
            holder.flagView.setImageResource(flagIconId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // For example, nickname "Sam", age 25, marked as a favourite, gives "Sam(25) ♥"; without
        // the favourite mark the suffix is left out.
        holder.nicknameView.setText(userInfo.nickname + "(" + userInfo.getAge(context) + ")" + ((application.chatManager.isFavorite(userInfo)) ? " ♥" : ""));
        holder.nicknameView.setTextColor(context.getResources().getColor((userInfo.gender == 0) ? R.color.male_color : R.color.female_color));

        // An id above 0 means there is a real last message to preview; otherwise the preview line
        // is left blank.
        if(holder.message.lastMessage.id > 0) {
            String message = "";

            if(holder.message.lastMessage.type == MessageInfo.TYPE_IMAGE) {

                // Image and emoticon messages show a fixed string resource instead of their
                // content, which holds a path or an image reference.
                message = context.getString(R.string.message_list_01);

            } else if(holder.message.lastMessage.type == MessageInfo.TYPE_EMOTICON) {

                message = context.getString(R.string.message_list_02);

            } else {

                message = holder.message.lastMessage.content;

            }

            // Three spaces separate the preview from the time, and setFontSize styles only the
            // last appended span, so just the time is drawn at 12sp.
            message += "   ";

            holder.lastMessageView.setText(new SpanUtils().append(message).append(AppUtils.formatDate(context, holder.message.lastMessage.regDate)).setFontSize(SizeUtils.sp2px(12)).create());
        } else {

            holder.lastMessageView.setText("");
        }

        // The badge is hidden at 0, shows the count for values up to 99, and shows "99+" above
        // that; for example, 7 shows "7" and 150 shows "99+".
        if(holder.message.unreadCount == 0) {

            holder.unreadCountView.setVisibility(View.GONE);

        } else {

            if(holder.message.unreadCount > 99) {

                holder.unreadCountView.setVisibility(View.VISIBLE);
                holder.unreadCountView.setText("99+");

            } else {

                holder.unreadCountView.setVisibility(View.VISIBLE);
                holder.unreadCountView.setText(String.valueOf(holder.message.unreadCount));

            }
        }

        // The first matching rule wins. Because && binds tighter than ||, a user with gender 1
        // counts as available whenever isAvailable is true, while gender 0 also needs more than
        // 2000 points; for example, gender 0, available, with 1500 points falls through to the
        // online check.
        if(userInfo.meetingStatus == 1) {

            holder.statusView.setText(context.getString(R.string.message_list_03));

        } else if(userInfo.gender == 1 && userInfo.isAvailable || userInfo.gender == 0 && userInfo.isAvailable && userInfo.point > 2000) {

            holder.statusView.setText(context.getString(R.string.message_list_04));

        } else if(userInfo.online) {

            holder.statusView.setText(context.getString(R.string.message_list_05));

        } else {
            holder.statusView.setText(context.getString(R.string.message_list_06));

        }

        // A new click listener is attached on each bind; it reads holder.message when tapped
        // rather than keeping the position.
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onRecentMessageClicked(holder.message);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((RecentMessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

}
