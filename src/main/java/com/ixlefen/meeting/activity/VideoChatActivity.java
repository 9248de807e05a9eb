package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 1:1 video call screen for the room in the extra "room_info". It shows the peer and the call
 * time; the video itself is the placeholder view videoView. Hang-up or back ends the call.
 */
public class VideoChatActivity extends BaseActivity {
    MyApplication app;
    VideoRoomInfo roomInfo;
    UserInfo peer;
    TextView tvTime;
    int elapsedSeconds = 0;
    /**
     * Shows the call time as mm:ss and ticks once a second until the screen is destroyed.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvTime.setText(String.format("%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
            elapsedSeconds++;
            timerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);

        app = (MyApplication) getApplicationContext();
        roomInfo = (VideoRoomInfo) getIntent().getSerializableExtra("room_info");
        // The room holds both sides; the peer is the one that is not me.
        peer = (roomInfo.caller.userId == app.myInfo.userId) ? roomInfo.callee : roomInfo.caller;

        ImageView ivProfileImage = (ImageView) findViewById(R.id.ivProfileImage);
        if (StringUtils.isEmpty(peer.photo)) {
            ivProfileImage.setImageResource((peer.gender == 0) ? R.drawable.user_male : R.drawable.user_female);
        } else {
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(peer.photo), ivProfileImage);
        }

        TextView tvNickname = (TextView) findViewById(org.appspot.apprtc.R.id.tvNickname);
        tvNickname.setText(peer.nickname);

        tvTime = (TextView) findViewById(R.id.tvTime);
        timerHandler.sendEmptyMessage(0);

        findViewById(R.id.btHangup).setOnClickListener(v -> hangUp());
    }

    @Override
    protected void onDestroy() {
        timerHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        hangUp();
    }

    public void hangUp() {
        endCall();
        finish();
    }

    /**
     * Tells the server the call is over. VideoCallRecvActivity leaves the busy status and the
     * receiving flag set for this screen, so both are cleared here.
     */
    protected void endCall() {
        app.net.setVideoCallStatus(this, app.myInfo.userId, 0, null);
        app.xmppClient.isReceivingCall = false;
    }
}
