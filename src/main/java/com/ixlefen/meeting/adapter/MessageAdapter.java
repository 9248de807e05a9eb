/*
 * Renders a chat conversation as list rows, turning each MessageInfo in the caller's list into a
 * date separator, a right-hand bubble for the user's own messages, or a left-hand bubble with
 * avatar and translate button for the other side. The message type picks what a bubble shows:
 * images are loaded through ImageLoader from a URL built by AppUtils.getImageUrl, emoticons are
 * loaded straight from the content string, and everything else is shown as text. Taps on an image
 * or on the translate button are passed out through MessageActionListener, so the host screen
 * decides what happens next.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.AvatarLoadingListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * The caller's own list is stored, not copied, so getCount, getItem and getView always read
     * its current contents by position.
     */
    private ArrayList<MessageInfo> messages;
    /**
     * May be null; every click handler checks it before calling.
     */
    private MessageActionListener listener;

    /**
     * One loading listener is shared by all avatar, image and emoticon loads made by this adapter.
     */
    private ImageLoadingListener imageLoadingListener = new AvatarLoadingListener();

    public interface MessageActionListener {

        public void onImageClick(String imagePath);
        /**
         * Receives the MessageInfo object itself, and is called only for incoming text messages
         * whose translated flag is still false.
         */
        public void onTranslate(MessageInfo message);

    }

    public MessageAdapter(Context context, ArrayList<MessageInfo> messages, MessageActionListener listener) {
        this.context = context;
        // The inflater is fetched once here and reused by every getView call.
        inflater   = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {

        if(messages.get(position).type == MessageInfo.TYPE_TEXT) {

            if(!messages.get(position).isMine) {
                return 1;
            } else {
                return 0;
            }

        } else if(messages.get(position).type == MessageInfo.TYPE_EMOTICON) {

            return 2;

        } else {

            return 2;

        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value returned by getItemViewType, which uses exactly 0, 1 and 2.
        return 3;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it shifts whenever messages are inserted or removed
        // above a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MessageInfo message = this.messages.get(position);
        TextView messageView      = null;
        TextView dateView         = null;
        ImageView imageView       = null;
        ImageView emojiView       = null;
        ImageView avatarView      = null;

        // Date separator row
        if(message.type == MessageInfo.TYPE_DATE) {

            // Date rows show regDate as it is stored, while bubbles pass it through
            // AppUtils.formatDate; the early return skips all bubble setup.
            convertView  = inflater.inflate(R.layout.item_message_date, parent, false);
            dateView     = (TextView)convertView.findViewById(R.id.txt_date);

            dateView.setText(message.regDate);

            return convertView;
        }

        if(message.isMine) {

            // Own messages use the right-hand layout, which has no avatar and no translate button.
            convertView     = inflater.inflate(R.layout.item_message_right, parent, false);
            FrameLayout fl_message_content = (FrameLayout)convertView.findViewById(R.id.fl_message_content);
            messageView     = (TextView)convertView.findViewById(R.id.chatting_me_msg);
            imageView       = (ImageView)convertView.findViewById(R.id.iv_chatting_me_msg_image);
            dateView        = (TextView)convertView.findViewById(R.id.chatting_me_regDate);
            emojiView       = (ImageView)convertView.findViewById(R.id.iv_chatting_me_msg_emoji);

            if(message.type   == MessageInfo.TYPE_IMAGE) {

                fl_message_content.setVisibility(View.VISIBLE);
                emojiView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // For images, content holds a path that getImageUrl turns into a loadable URL, and
                // the text is cleared so the bubble shows only the picture.
                ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(message.content), imageView, imageLoadingListener);
                messageView.setText("");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(listener != null) {
                            // The listener receives the raw content path, not the URL built for
                            // display.
                            listener.onImageClick(message.content);
                        }
                    }
                });

            } else if(message.type == MessageInfo.TYPE_EMOTICON) {

                // Emoticons hide the whole bubble frame, and their content is handed to the loader
                // unchanged as the image URI.
                fl_message_content.setVisibility(View.GONE);
                emojiView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(message.content, emojiView, imageLoadingListener);

            } else {

                // Text and any unrecognized type end up here, showing content as plain text with
                // both image views hidden.
                fl_message_content.setVisibility(View.VISIBLE);
                emojiView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                messageView.setText(message.content);
            }

            dateView.setText(AppUtils.formatDate(context, message.regDate));

        } else {

            convertView      = inflater.inflate(R.layout.item_message_left, parent, false);
            FrameLayout fl_message_content = (FrameLayout)convertView.findViewById(R.id.fl_message_content);
            avatarView       = (ImageView)convertView.findViewById(R.id.chatting_target_avatar);
            messageView      = (TextView)convertView.findViewById(R.id.chatting_target_msg);
            imageView        = (ImageView)convertView.findViewById(R.id.iv_chatting_target_msg_image);
            dateView         = (TextView)convertView.findViewById(R.id.chatting_target_regDate);
            emojiView        = (ImageView)convertView.findViewById(R.id.iv_chatting_target_msg_emoji);
            ImageButton btTranslate = (ImageButton) convertView.findViewById(R.id.btTranslate);

            // A non-empty photo path is loaded as the avatar; otherwise gender 0 selects the male
            // drawable and any other value selects the female one.
            if(!StringUtils.isEmpty(message.user.photo)) {

                ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(message.user.photo), avatarView, imageLoadingListener);

            } else {
                avatarView.setImageResource((message.user.gender == 0) ? R.drawable.user_male : R.drawable.user_female);
            }

            if(message.type   == MessageInfo.TYPE_IMAGE) {

                fl_message_content.setVisibility(View.VISIBLE);
                emojiView.setVisibility(View.GONE);
                // Translation is offered only for text, so the button is hidden for images and
                // emoticons.
                btTranslate.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(message.content), imageView, imageLoadingListener);
                messageView.setText("");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(listener != null) {
                            listener.onImageClick(message.content);
                        }
                    }
                });

            } else if(message.type == MessageInfo.TYPE_EMOTICON) {

                fl_message_content.setVisibility(View.GONE);
                emojiView.setVisibility(View.VISIBLE);
                btTranslate.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(message.content, emojiView, imageLoadingListener);

            } else {

                fl_message_content.setVisibility(View.VISIBLE);
                emojiView.setVisibility(View.GONE);
                btTranslate.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                messageView.setText(message.content);

                btTranslate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Once message.translated is true, further taps do nothing, so one message
                        // is not sent for translation twice.
                        if(!message.translated && listener != null) {
                            listener.onTranslate(message);
                        }
                    }
                });
            }

            dateView.setText(AppUtils.formatDate(context, message.regDate));

        }

        return convertView;
    }

}
