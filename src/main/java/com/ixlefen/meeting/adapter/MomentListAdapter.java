/*
 * Shows one moment and its comments as a single list: row 0 is a detail header built from the
 * MomentInfo, and each later row is one CommentInfo from the supplied list. getView sends position
 * 0 to bindMomentHeader, which inflates a fresh header into the momentView field. Other positions
 * inflate a fresh comment row, and neither path reuses convertView. Both paths compare the
 * author's userId with the signed-in user in MyApplication.myInfo to decide which buttons appear,
 * and each click is forwarded to the MomentActionListener, so a null listener leaves the clicks
 * with no effect. Moment pictures go through loadMomentImage, which picks Ion or Universal Image
 * Loader for each URL.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.TimeUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.CommentInfo;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.AvatarLoadingListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.utils.TimeFormatUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MomentListAdapter extends BaseAdapter {
    private Context context;
    private MyApplication app;
    private LayoutInflater inflater;
    /**
     * Holds the header built by the latest bindMomentHeader call; it is replaced each time
     * position 0 is bound.
     */
    private View momentView;
    private MomentInfo moment;
    /**
     * Kept by reference from the constructor and read on every getCount and getView call, so the
     * caller's list is what the rows show.
     */
    private List<CommentInfo> comments;
    private MomentActionListener listener;
    private ImageLoadingListener imageLoadingListener = new AvatarLoadingListener();

    /**
     * The application context is cast to MyApplication, so the adapter needs that application
     * class; its myInfo and chatManager are read at bind time rather than stored here.
     */
    public MomentListAdapter(Context context, MomentInfo moment, ArrayList<CommentInfo> comments, MomentActionListener listener) {
        this.app = (MyApplication) context.getApplicationContext();
        this.context = context;
        this.moment = moment;
        this.comments = comments;
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Callbacks for the header and comment-row controls; the adapter only reports the tapped item
     * and leaves the action itself to the implementer.
     */
    public interface MomentActionListener {
        public void onUserProfileClick(MomentInfo moment);
        public void onMyCommentClick(CommentInfo comment);
        /**
         * photoIndex is the 0-based index into moment.images of the tapped picture.
         */
        public void onMomentImageClick(MomentInfo moment, int photoIndex);
        public void onSendNoteClick(UserInfo userInfo);
        public void onUserIconClick(String profileImage);
        public void onDeleteMomentClick(MomentInfo moment);
        public void onEditMomentClick(MomentInfo moment);
        public void onLikeClick(MomentInfo moment);
        public void onUnlikeClick(MomentInfo moment);
        public void onReportClick(MomentInfo moment);
        public void onGiftClick(MomentInfo moment);
        public void onFriendClick(MomentInfo moment);
    }

    /**
     * Inflates a new header with no parent and fills it from moment and its author, storing the
     * result in momentView for getView to return. It requires moment.user, moment.images and
     * app.myInfo to be non-null.
     */
    private void bindMomentHeader() {
        momentView = inflater.inflate(R.layout.item_moment_view, null, false);

        final UserInfo user = moment.user;
        View vwProfile = momentView.findViewById(R.id.llUserProfile);
        vwProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener == null) return;

                listener.onUserProfileClick(moment);
            }
        });
        ImageView avatar = (ImageView) momentView.findViewById(R.id.ivUserIcon);
        // An empty photo falls back to a placeholder: gender 0 takes the male drawable and any
        // other value the female one. Only a real photo gets a click handler that reports the
        // photo to onUserIconClick.
        if(StringUtils.isEmpty(user.photo)){
            avatar.setImageResource(user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
        }else{
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(user.photo), avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onUserIconClick(user.photo);
                }
            });
        }

        TextView tvNickname = (TextView) momentView.findViewById(org.appspot.apprtc.R.id.tvNickname);
        // Renders as the nickname followed by the age in parentheses, e.g. nick(25).
        String nickname = user.nickname + "(" + user.getAge(context) + ")";
        tvNickname.setText(nickname);
        tvNickname.setTextColor(user.gender == 0 ? context.getResources().getColor(R.color.male_color) :
                context.getResources().getColor(R.color.female_color));

        String distance = app.myInfo.getDistance(user);
        final Date curDate = new Date();
        Date createdDate = TimeUtils.string2Date(moment.createdAt);
        // The leading space separates the elapsed time from the distance text, since the two
        // strings are joined with no other separator.
        String date = " " + TimeFormatUtils.getElapsedTime(createdDate, curDate);
        TextView tvDistanceTime = (TextView) momentView.findViewById(R.id.tvDistanceTime);
        tvDistanceTime.setText(distance + date);

        final ImageView ivFlag = (ImageView) momentView.findViewById(R.id.ivFlag);
        try{
            // The flag is looked up as a drawable whose resource name equals the country code; a
            // NotFoundException is printed and binding carries on with the rest of the header.
            int flag = context.getResources().getIdentifier(moment.user.countryCode, "drawable", context.getPackageName());
            ivFlag.setImageResource(flag);
        } catch (Resources.NotFoundException e){
            e.printStackTrace();
        }

        TextView tvTitle = (TextView) momentView.findViewById(R.id.tvTitle);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // moment.category indexes the moment_category array directly, so a value outside the array
        // raises ArrayIndexOutOfBoundsException.
        String category = context.getResources().getStringArray(R.array.moment_category)[moment.category];
        // For category C and title T the text becomes [C] T followed by two spaces, and the whole
        // span is colored with main_text_color.
        SpannableString spannableString = new SpannableString("[" + category + "] " + moment.title + "  ");
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.main_text_color)),
                0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);
        tvTitle.setText(builder);

        TextView tvContent = (TextView) momentView.findViewById(R.id.tvContent);
        tvContent.setText(moment.content);

        // Own moments get delete/edit buttons, others get like/report/friend/gift
        final ImageButton btLike = (ImageButton) momentView.findViewById(R.id.btLike);
        OnClickListener likeListener = null;
        if(moment.user.userId == app.myInfo.userId) {
            btLike.setImageResource(R.drawable.btn_delete_moment);
            likeListener = new OnClickListener() {
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onDeleteMomentClick(moment);
                }
            };
        }else{
            // For another user's moment the button toggles: a liked moment shows btn_like_on and
            // reports onUnlikeClick, otherwise it shows btn_like_off and reports onLikeClick. The
            // icon only changes when the header is bound again from an updated moment.
            if(moment.isLiked) {
                btLike.setImageResource(R.drawable.btn_like_on);
                likeListener = new OnClickListener() {
                    public void onClick(View v) {
                        if(listener == null) return;

                        listener.onUnlikeClick(moment);
                    }
                };
            } else {
                btLike.setImageResource(R.drawable.btn_like_off);
                likeListener = new OnClickListener() {
                    public void onClick(View v) {
                        if(listener == null) return;

                        listener.onLikeClick(moment);
                    }
                };
            }
        }
        btLike.setOnClickListener(likeListener);

        final ImageButton btReport = (ImageButton) momentView.findViewById(R.id.btReport);
        if(moment.user.userId == app.myInfo.userId) {
            // GONE takes the button out of the layout so the remaining buttons close the gap.
            btReport.setVisibility(View.GONE);
        }else{
            btReport.setVisibility(View.VISIBLE);
            btReport.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onReportClick(moment);
                }
            });
        }

        final ImageButton btFriend = (ImageButton) momentView.findViewById(R.id.btFriend);
        OnClickListener friendListener = null;
        if(moment.user.userId == app.myInfo.userId){
            btFriend.setImageResource(R.drawable.btn_edit_moment);
            friendListener = new OnClickListener() {
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onEditMomentClick(moment);
                }
            };
        }else{
            // The icon follows the current friend state from chatManager, but both states report
            // the same onFriendClick, leaving add or remove to the listener.
            btFriend.setImageResource(app.chatManager.isFriend(moment.user) ? R.drawable.ic_remove_friend : R.drawable.ic_add_friend);
            friendListener = new OnClickListener() {
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onFriendClick(moment);
                }
            };
        }
        btFriend.setOnClickListener(friendListener);

        final ImageButton btGift = (ImageButton) momentView.findViewById(R.id.btGift);
        if(moment.user.userId == app.myInfo.userId){
            btGift.setVisibility(View.GONE);
        } else {
            btGift.setVisibility(View.VISIBLE);
            btGift.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onGiftClick(moment);
                }
            });
        }

        TextView tvLikes = (TextView) momentView.findViewById(R.id.tvLikes);
        // Counts use the default locale's number format, so 12345 shows as 12,345 under a US
        // locale.
        tvLikes.setText(NumberFormat.getNumberInstance().format(moment.likeCount));

        TextView tvReplies = (TextView) momentView.findViewById(R.id.tvReplies);
        tvReplies.setText(NumberFormat.getNumberInstance().format(moment.replyCount));

        TextView tvReportCount = (TextView) momentView.findViewById(R.id.tvReportCount);
        tvReportCount.setText(NumberFormat.getNumberInstance().format(moment.reportCount));

        // The cells are kept in order so index j matches moment.images[j] and the photoIndex
        // passed to onMomentImageClick.
        List<View> vMomentImages = new ArrayList<View>();
        vMomentImages.add(momentView.findViewById(R.id.rlMoment01));
        vMomentImages.add(momentView.findViewById(R.id.rlMoment02));
        vMomentImages.add(momentView.findViewById(R.id.rlMoment03));
        vMomentImages.add(momentView.findViewById(R.id.rlMoment04));
        vMomentImages.add(momentView.findViewById(R.id.rlMoment05));
        vMomentImages.add(momentView.findViewById(R.id.rlMoment06));

        // A single image uses the large view; several images fill one or two rows of three
        RelativeLayout rl_images_00 = (RelativeLayout) momentView.findViewById(R.id.rlMoment00);
        // An empty array hides every picture view; images must be non-null, because its length is
        // read here.
        if(moment.images.length == 0) {
            rl_images_00.setVisibility(View.GONE);
            for(int j=0; j<vMomentImages.size(); j++){
                vMomentImages.get(j).setVisibility(View.GONE);
            }
        } else if(moment.images.length == 1){
            rl_images_00.setVisibility(View.VISIBLE);
            loadMomentImage(moment.images[0], rl_images_00);
            rl_images_00.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onMomentImageClick(moment, 0);
                }
            });
            momentView.findViewById(R.id.llMomentImages).setVisibility(View.GONE);
            for(int j=0; j<vMomentImages.size(); j++){
                vMomentImages.get(j).setVisibility(View.GONE);
            }
        } else if(moment.images.length <= 3) {
            rl_images_00.setVisibility(View.GONE);
            momentView.findViewById(R.id.llMomentImages).setVisibility(View.VISIBLE);
            // Only the first row of three is used. For example, with two images cells 0 and 1
            // load, cell 2 is INVISIBLE so it keeps its space in the row, and cells 3 to 5 are
            // GONE.
            for(int j=0; j<3; j++){
                if(j < moment.images.length) {
                    vMomentImages.get(j).setVisibility(View.VISIBLE);
                    loadMomentImage(moment.images[j], vMomentImages.get(j));
                    // j changes on each pass and cannot be captured by the anonymous listener, so
                    // each handler gets its own final copy of the index.
                    final int position = j;
                    vMomentImages.get(j).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if(listener == null) return;

                            listener.onMomentImageClick(moment, position);
                        }
                    });
                } else {
                    vMomentImages.get(j).setVisibility(View.INVISIBLE);
                }
            }
            for(int j=3; j<vMomentImages.size(); j++){
                vMomentImages.get(j).setVisibility(View.GONE);
            }

        } else {
            rl_images_00.setVisibility(View.GONE);
            momentView.findViewById(R.id.llMomentImages).setVisibility(View.VISIBLE);
            // Four or more images use both rows. With five images, cells 0 to 4 load and cell 5 is
            // INVISIBLE; past six images only the first six are shown, because the loop stops at
            // the six cells.
            for(int j=0; j<vMomentImages.size(); j++){
                if(j < moment.images.length) {
                    vMomentImages.get(j).setVisibility(View.VISIBLE);
                    loadMomentImage(moment.images[j], vMomentImages.get(j));
                    final int position = j;
                    vMomentImages.get(j).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if(listener == null) return;

                            listener.onMomentImageClick(moment, position);
                        }
                    });
                } else {
                    vMomentImages.get(j).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Loads one picture into the imageView inside a cell and shows that cell's pbLoading spinner
     * until the load ends. AppUtils.shouldLoadWithIon picks the loader for the URL. On either path
     * the spinner is hidden whether the load succeeds or fails, and with Universal Image Loader
     * also when it is cancelled.
     */
    private void loadMomentImage(String imageUrl, View item){
        ImageView ivPhoto = (ImageView) item.findViewById(R.id.imageView);
        final ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.VISIBLE);

        if(!AppUtils.shouldLoadWithIon(imageUrl)) {
            ImageLoader.getInstance().displayImage(imageUrl, ivPhoto, new ImageLoadingListener() {
                public void onLoadingStarted(String imageUri, View view) {
                }

                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }

                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }

            });
        }else{
            // Ion shows the empty drawable while loading. The callback runs with a non-null
            // exception on failure, and the spinner is hidden in both cases.
            Ion.with(ivPhoto).placeholder(R.drawable.empty).load(imageUrl).setCallback(new FutureCallback<ImageView>() {
                public void onCompleted(Exception e, ImageView imageView) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Adds one row for the moment header, so an empty comment list still gives a count of 1.
     */
    public int getCount() {
        return comments.size() + 1;
    }

    /**
     * Position 0 is the header and has no CommentInfo, so it returns null; position p maps to the
     * comment at index p - 1.
     */
    public Object getItem(int position) {
        if(position > 0)
            return comments.get(position - 1);
        else
            return null;
    }

    /**
     * The row position is used as the id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Position 0 is the moment itself, the rest are its comments
        if(position == 0) {
            bindMomentHeader();
            return momentView;
        }
        // Each comment row is inflated new. Passing parent with attach set to false gives the row
        // its layout params without adding it to the list.
        View itemView = inflater.inflate(R.layout.item_moment_comment, parent, false);

        // Position 1 maps to the first comment, matching getItem.
        final CommentInfo comment = comments.get(position - 1);
        final UserInfo user = comment.user;

        ImageView avatar = (ImageView) itemView.findViewById(R.id.ivUserIcon);
        TextView tvNickname = (TextView) itemView.findViewById(org.appspot.apprtc.R.id.tvNickname);
        ImageView ivFlag = (ImageView) itemView.findViewById(R.id.ivFlag);
        ImageView ivGift = (ImageView) itemView.findViewById(R.id.ivGiftPoint);
        TextView tvComment = (TextView) itemView.findViewById(R.id.tvComment);
        TextView tvDate = (TextView) itemView.findViewById(R.id.tvDate);

        // The avatar follows the same rule as the header: a placeholder chosen by gender, and a
        // click handler only when a photo exists.
        if(StringUtils.isEmpty(user.photo)){
            avatar.setImageResource(user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
        }else{
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(user.photo), avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onUserIconClick(user.photo);
                }
            });
        }

        String nickname = user.nickname + "(" + user.getAge(context) + ")";
        tvNickname.setText(nickname);
        tvNickname.setTextColor(user.gender == 0 ? context.getResources().getColor(R.color.male_color) :
                context.getResources().getColor(R.color.female_color));

        try{
            int flag = context.getResources().getIdentifier(user.countryCode, "drawable", context.getPackageName());
            ivFlag.setImageResource(flag);
        } catch (Resources.NotFoundException e){
            e.printStackTrace();
        }

        tvComment.setText(comment.content);
        tvDate.setText(AppUtils.formatDate(context, comment.regDate));

        // Gift comments start with the point amount; show the matching gift icon
        ivGift.setVisibility(View.GONE);
        // The marker must end the content, and the text before its first occurrence is parsed as
        // the point value. For example, 300 followed by the marker gives markerIndex 3, point 300,
        // index 1 and the gift_300 icon. A non-numeric prefix yields point -1, and any amount
        // other than 100, 300, 500 or 1000 leaves the icon hidden.
        if(comment.content.endsWith(context.getString(R.string.moment_sent_gift_point))){
            int markerIndex = comment.content.indexOf(context.getString(R.string.moment_sent_gift_point));
            // markerIndex 0 means the content starts with the marker and has no amount before it,
            // so no icon is shown.
            if(markerIndex > 0) {
                int point;
                try {
                    point = Integer.parseInt(comment.content.substring(0, markerIndex));
                } catch (NumberFormatException e) {
                    point = -1;
                }
                // giftIds and giftPoints are parallel arrays; the index of the matching amount in
                // giftPoints picks the drawable at the same position.
                int[] giftIds = new int[]{R.drawable.gift_100, R.drawable.gift_300, R.drawable.gift_500, R.drawable.gift_1000};
                final int[] giftPoints = new int[]{100, 300, 500, 1000};
                int index = -1;
                for(int i = 0; i < giftPoints.length; i++){
                    if(point == giftPoints[i]){
                        index = i;
                        break;
                    }
                }
                if(index > -1) {
                    ivGift.setImageResource(giftIds[index]);
                    ivGift.setVisibility(View.VISIBLE);
                }
            }
        }

        ImageButton btNote = (ImageButton) itemView.findViewById(R.id.btNote);
        // The author's own comment gets btn_msg_back and reports the comment to onMyCommentClick.
        // A comment by anyone else gets btn_talk_msg and reports that commenter to
        // onSendNoteClick.
        if(user.userId == app.myInfo.userId){
            btNote.setImageResource(R.drawable.btn_msg_back);
            btNote.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onMyCommentClick(comment);
                }
            });
        }else{
            btNote.setImageResource(R.drawable.btn_talk_msg);
            btNote.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(listener == null) return;

                    listener.onSendNoteClick(user);
                }
            });
        }

        return itemView;
    }
}
