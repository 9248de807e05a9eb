/*
 * Places an outgoing video call to the user passed as "user_info" and waits for the answer.
 * onCreate binds the views, registers this screen as the XMPP video-call listener, fills in the
 * target's details and asks the server for a room. The server's reply decides whether the screen
 * closes at once, opens VideoChatActivity directly, or sends an XMPP request and starts a
 * one-second wait timer. The wait ends when onRoomAccepted matches the room id, when a rejection
 * arrives, when the timer passes the limit, or when the user cancels.
 */
package com.ixlefen.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.xmpp.VideoCallListener;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class VideoCallSendActiviy extends BaseActivity implements VideoCallListener {
    MyApplication app;
    UserInfo targetUser;
    VideoRoomInfo roomInfo;
    @BindView(R.id.btBack)
    ImageButton m_btBack;
    @BindView(R.id.ivProfileImage)
    ImageView m_ivProfileImage;
    @BindView(org.appspot.apprtc.R.id.tvNickname)
    TextView m_tvNickname;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.pbLoading)
    ProgressBar pbLoading;
    /**
     * Seconds counted by timerHandler since the request was sent. It is reset to 0 when the timer
     * starts.
     */
    int elapsedSeconds = 0;
    /**
     * Each tick shows the count, increments it and reposts in 1000 ms. With a limit of 30, ticks
     * show 00 through 35, and the tick where the count is 36 (more than 30 + 5) cancels the room
     * and closes. A limit of 0 or less never times out.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if ((app.myInfo.videoTimeLimit > 0) && (elapsedSeconds > app.myInfo.videoTimeLimit + 5)) {
                Toast.makeText(VideoCallSendActiviy.this, R.string.video_05, Toast.LENGTH_LONG).show();
                cancelRoom();
                finish();
                return;
            }

            tvTime.setText(String.format("%02d", elapsedSeconds));
            elapsedSeconds++;
            timerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call_send);

        ButterKnife.bind(this);

        initData();
        initViews();
        requestCall();
    }

    @Override
    protected void onDestroy() {
        timerHandler.removeMessages(0);
        // Clears the listener so XMPP answers no longer reach this screen once it is destroyed.
        app.xmppClient.setVideoCallListener(null);
        super.onDestroy();
    }

    private void initData() {
        app = (MyApplication) getApplicationContext();
        targetUser = (UserInfo) getIntent().getSerializableExtra("user_info");
        // Registered before requestCall sends anything, so an answer to the new room is delivered
        // here.
        app.xmppClient.setVideoCallListener(this);
    }

    private void initViews() {

        // Back stays disabled and the spinner shows until the server replies. onBackPressed checks
        // the spinner for the same reason.
        m_btBack.setEnabled(false);
        tvTime.setText(String.format("%02d", elapsedSeconds));
        pbLoading.setVisibility(View.VISIBLE);

        if (StringUtils.isEmpty(targetUser.photo)) {
            m_ivProfileImage.setImageResource((targetUser.gender == 0) ? R.drawable.user_male : R.drawable.user_female);
        } else {
            ImageLoader.getInstance().displayImage(targetUser.photo, m_ivProfileImage);
            m_ivProfileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            m_ivProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> urlList = new ArrayList<>();
                    urlList.add(targetUser.photo);
                    openImageViewer(urlList, 0);
                }
            });
        }

        // A bold 17sp nickname, then an 11sp line of gender label, age and region separated by " /
        // ", then the intro, which is empty when null.
        m_tvNickname.setText(new SpanUtils()
                .append(targetUser.nickname).setBold().setFontSize(SizeUtils.sp2px(17))
                .append(String.format("\n%s / %d / %s\n", getString((targetUser.gender == 0) ? R.string.common_sex_male : R.string.common_sex_female), targetUser.age, targetUser.region)).setFontSize(SizeUtils.sp2px(11))
                .append(targetUser.intro != null ? targetUser.intro : "").setFontSize(SizeUtils.sp2px(11))
                .create());
    }

    @OnClick(R.id.btBack)
    public void onCancel() {
        // Records the cancel time in the shared static field before notifying the callee and the
        // server.
        MyApplication.callCancelTime = System.currentTimeMillis();
        app.xmppClient.sendVideoCancel(targetUser, "");
        cancelRoom();
        finish();
    }

    private void requestCall() {
        app.net.requestVideoCall(this, app.myInfo.userId, app.myInfo.userId, targetUser.userId, new Net.NetCallback() {
            @Override
            public void onFailure(int nRet, String error) {
                m_btBack.setEnabled(true);
                pbLoading.setVisibility(View.GONE);

                Toast.makeText(VideoCallSendActiviy.this, error, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onSuccess(Net.NetResponse netResponse) {
                Net.RoomResponse response = (Net.RoomResponse) netResponse;

                // Status 0 means no wait follows. Own gender 0 shows the cost message with the
                // cost's magnitude and posts VideoCallEndedEvent. Own gender 1 still sends the
                // XMPP request with the room id, shows a notice and closes. Any other gender
                // simply returns, leaving back disabled.
                if (response.roomInfo.status == 0) {
                    if (app.myInfo.gender == 0) {
                        Toast.makeText(VideoCallSendActiviy.this,
                                String.format(getString(R.string.video_06),
                                        Math.abs(app.myInfo.videoCallCost)), Toast.LENGTH_LONG).show();
                        finish();
                        EventBus.getDefault().post(new AppEvents.VideoCallEndedEvent());
                    }
                    else if (app.myInfo.gender == 1) {
                        app.xmppClient.sendVideoRequest(targetUser, String.valueOf(response.roomInfo.id));
                        Toast.makeText(VideoCallSendActiviy.this, getString(R.string.video_16), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    return;
                }

                m_btBack.setEnabled(true);
                pbLoading.setVisibility(View.GONE);
                roomInfo = response.roomInfo;
                roomInfo.caller = app.myInfo;
                roomInfo.callee = targetUser;

                // An already accepted room opens the chat at once. Otherwise the callee gets the
                // request, the timer starts from 0 and a message is recorded in the chat room.
                if (roomInfo.accepted) {
                    Intent intent = new Intent(VideoCallSendActiviy.this, VideoChatActivity.class);
                    intent.putExtra("room_info", roomInfo);
                    startActivity(intent);
                    finish();
                }
                else {
                    app.xmppClient.sendVideoRequest(targetUser, String.valueOf(roomInfo.id));

                    elapsedSeconds = 0;
                    timerHandler.sendEmptyMessage(0);

                    app.chatManager.addChatRoom(targetUser);
                    app.chatManager.addMessage(targetUser, MessageInfo.TYPE_TEXT, true, getString(R.string.video_03), 0);
                }
            }
        });
    }

    private void cancelRoom() {
        if (roomInfo == null) {
            return;
        }

        // No callback is passed, so the result is not observed.
        app.net.cancelVideoCall(this, app.myInfo.userId, roomInfo.id, null);
    }

    @Override
    public void onRoomAccepted(UserInfo user, String roomNo) {
        // If this device is taking an incoming call meanwhile, the outgoing screen just closes.
        if (app.xmppClient.isReceivingCall) { finish(); return; }
        if (roomInfo == null) { return; }
        // Accepts for other rooms, or arriving before the server reply, are ignored. The id is
        // compared as its decimal string, ignoring case.
        if (roomNo.compareToIgnoreCase(String.valueOf(roomInfo.id)) != 0) { return; }

        timerHandler.removeMessages(0);

        Intent intent = new Intent(this, VideoChatActivity.class);
        intent.putExtra("room_info", roomInfo);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRoomRejected(UserInfo user, String roomNo) {
        Toast.makeText(VideoCallSendActiviy.this, R.string.video_05, Toast.LENGTH_LONG).show();
        cancelRoom();
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the server request is pending, back only shows a wait message. Afterwards it
        // behaves like the cancel button.
        if (pbLoading.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, R.string.msg_please_wait, Toast.LENGTH_SHORT).show();
            return;
        }

        onCancel();
    }

    public void openImageViewer(ArrayList<String> urlList, int position) {
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", urlList);
        intent.putExtra("selected_id", position);
        startActivity(intent);
    }
}
