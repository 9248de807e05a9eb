/*
 * Shows an incoming video call. It rings and vibrates, shows the caller, and ends on accept,
 * refuse, timeout or a cancel broadcast from the same caller. Accept goes through
 * checkPermissions, which either joins at once or, while VideoRandomActivity is running, posts
 * StartRandomVideoEvent and waits for RandomVideoFinishedEvent before joinRoom. joinRoom sends the
 * XMPP accept, then the server accept, and on success opens VideoChatActivity with the room.
 * roomJoined and app.xmppClient.isReceivingCall are shared with onDestroy, which resets the call
 * status to 0 and clears the flag unless a room was joined.
 */
package com.ixlefen.meeting.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class VideoCallRecvActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    public static boolean isActive = false;
    /**
     * Checked together on accept. All three must be granted before any join.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO
    };
    private final int permissionRequestCode = 1;
    VideoRoomInfo roomInfo;
    Vibrator vibrator;
    private MyApplication app = null;
    UserInfo peer = null;
    String roomId = "";
    private boolean inRandomMode = false;
    /**
     * Set only on a successful server accept. When true, onDestroy leaves the call status and
     * receiving flag untouched.
     */
    private boolean roomJoined = false;
    /**
     * Finishes only when from_uid matches the shown caller, and a missing extra reads as 0.
     * Cancels from other users leave this screen open.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ixlefen.VideoRequestCanceled")) {
                int user_id = intent.getIntExtra("from_uid", 0);
                if (user_id == peer.userId) {
                    finish();
                }
            }
        }
    };
    MediaPlayer ringtonePlayer = null;
    /**
     * Vibrates for 1000 ms, then reposts itself 1500 ms later, giving a 500 ms pause per cycle. It
     * loops until stopRinging removes message 0.
     */
    private Handler vibrateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            vibrator.vibrate(1000);
            vibrateHandler.sendEmptyMessageDelayed(0, 1500);
        }
    };
    /**
     * Fires once, after the time limit scheduled in showCallerInfo, and clears the receiving flag
     * before closing.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            app.xmppClient.isReceivingCall = false;
            finish();
        }
    };

    /**
     * Back is ignored, so the screen leaves only by accept, refuse, timeout or a matching cancel.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isInRandom extra selects both the layout and the caller display used in
        // showCallerInfo.
        if ((getIntent() != null) && (getIntent().getBooleanExtra("isInRandom", false)))
            inRandomMode = true;

        int layoutId = inRandomMode ? R.layout.activity_video_call_recv_in_random : R.layout.activity_video_call_recv;
        setContentView(layoutId);

        app = (MyApplication) getApplicationContext();
        roomJoined = false;
        // Reports status 1 for the own user. onDestroy reports 0 again unless a room was joined.
        app.net.setVideoCallStatus(this, app.myInfo.userId, 1, null);
        // Registered before the peer check, so the unregister in onDestroy also has a receiver on
        // the early-finish path.
        registerReceiver(cancelReceiver, new IntentFilter("ixlefen.VideoRequestCanceled"));
        app.xmppClient.isReceivingCall = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD          // 잠금 무시하기
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED    // 액티비티를 화면 위로 올리기
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON      // 화면 활성화하기
        );

        Intent intent = getIntent();
        peer = (UserInfo) intent.getSerializableExtra("user");
        roomId = intent.getStringExtra("room_id");

        // Without a caller nothing rings and no timeout is scheduled, but onDestroy still runs its
        // cleanup.
        if (peer == null) {
            finish();
            return;
        }

        ringtonePlayer = new MediaPlayer();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        showCallerInfo();

        if (app.myInfo.soundEnabled)
            startRinging();

        if (app.myInfo.vibrateEnabled)
            vibrateHandler.sendEmptyMessage(0);
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        if (inRandomMode) EventBus.getDefault().unregister(this);
        // After a refused, failed or timed-out call, the status and flag are reset here. After a
        // joined room they are left as they are.
        if (!roomJoined) {
            app.net.setVideoCallStatus(this, app.myInfo.userId, 0, null);
            app.xmppClient.isReceivingCall = false;
        }
        unregisterReceiver(cancelReceiver);
        // Removes a pending timeout so it cannot fire after the screen is gone.
        timeoutHandler.removeMessages(0);
        stopRinging();
        super.onDestroy();
    }

    private void showCallerInfo() {
        if (inRandomMode) {
            Animation ani = AnimationUtils.loadAnimation(this, R.anim.video_recv_popup_ani_in_random);
            findViewById(R.id.ll_popup).startAnimation(ani);

            // The country code is used as a drawable name. getIdentifier returns 0 when no such
            // drawable exists.
            if (!StringUtils.isEmpty(peer.countryCode)) {
                ImageView ivFlag = (ImageView) findViewById(R.id.ivFlag);
                try {
                    int resId = getResources().getIdentifier(peer.countryCode, "drawable", getPackageName());
                    ivFlag.setImageResource(resId);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            TextView txt_nickname = (TextView) findViewById(R.id.txt_nickname);
            txt_nickname.setText(peer.nickname);
            // Gender 0 picks male_color, and any other value picks female_color.
            txt_nickname.setTextColor(getResources().getColor(peer.gender == 0 ? R.color.male_color : R.color.female_color));
        }
        else {
            Animation ani = AnimationUtils.loadAnimation(this, R.anim.video_recv_popup_ani);
            findViewById(R.id.ll_popup).startAnimation(ani);

            TextView tvTimeLimit = (TextView) findViewById(R.id.tvTimeLimit);
            tvTimeLimit.setText(String.format(getString(R.string.video_02), app.myInfo.videoTimeLimit));

            TextView tvDesc = (TextView) findViewById(org.appspot.apprtc.R.id.tvDesc);
            tvDesc.setVisibility(app.myInfo.gender == 0 ? View.GONE : View.VISIBLE);
            TextView txt_nickname = (TextView) findViewById(R.id.txt_nickname);
            txt_nickname.setText(String.format(getString(R.string.video_01), peer.nickname));
        }

        ImageView iv_profile_image = (ImageView) findViewById(R.id.iv_profile_image);

        // Falls back to a default picture chosen by gender when no photo URL is set.
        if (StringUtils.isEmpty(peer.photo)) {
            int imgId = (peer.gender == 0) ? R.drawable.user_male : R.drawable.user_female;
            iv_profile_image.setImageResource(imgId);
        }
        else {
            ImageLoader.getInstance().displayImage(peer.photo, iv_profile_image);
        }

        Button btnAccept = (Button) findViewById(R.id.btn_accept);
        if (app.myInfo.gender == 0) btnAccept.setText(R.string.video_15);

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissions();
            }
        });

        findViewById(R.id.btn_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuseCall();
            }
        });

        // close the screen when the time limit passes
        if (app.myInfo.videoTimeLimit > 0) {
            // Converts seconds to milliseconds: a limit of 30 schedules the close 30,000 ms later.
            // A limit of 0 or less schedules no timeout.
            int timeout = app.myInfo.videoTimeLimit * 1000;
            timeoutHandler.sendEmptyMessageDelayed(0, timeout);
        }
    }

    @AfterPermissionGranted(permissionRequestCode)
    private void checkPermissions() {
        // While VideoRandomActivity runs, registering lets onRandomVideoFinished call joinRoom
        // once that session ends, so the join waits for the event. With permissions missing, a
        // request with code 1 is made and this method runs again after the grant.
        if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
            if (VideoRandomActivity.isRunning) {
                EventBus.getDefault().register(this);
                EventBus.getDefault().post(new AppEvents.StartRandomVideoEvent());
            }
            else joinRoom();
        } else EasyPermissions.requestPermissions(this, null, permissionRequestCode, requiredPermissions);
    }

    private void joinRoom() {
        // Cancelled first so the time limit cannot close the screen while the server is answering.
        timeoutHandler.removeMessages(0);

        // If the XMPP accept cannot be sent, the server is never asked and the screen closes.
        // roomJoined stays false, so onDestroy resets the status.
        if (!app.xmppClient.sendVideoAccept(peer, roomId)) {
            Toast.makeText(this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // roomId must be a decimal integer string, otherwise parseInt throws
        // NumberFormatException.
        app.net.acceptVideoCall(this, app.myInfo.userId, Integer.parseInt(roomId), new Net.NetCallback() {
            @Override
            public void onFailure(int nRet, String error) {
                app.xmppClient.isReceivingCall = false;
                // Result -4 with own gender 0 shows the cost message with the cost's magnitude (a
                // videoCallCost of -50 shows 50) and posts VideoCallEndedEvent. Any other failure
                // shows the server's error text.
                if ((nRet == -4) && (app.myInfo.gender == 0)) {
                    Toast.makeText(VideoCallRecvActivity.this,
                            String.format(getString(R.string.video_06),
                                    Math.abs(app.myInfo.videoCallCost)), Toast.LENGTH_LONG).show();
                    finish();
                    EventBus.getDefault().post(new AppEvents.VideoCallEndedEvent());
                    return;
                }
                Toast.makeText(VideoCallRecvActivity.this, error, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onSuccess(Net.NetResponse netResponse) {
                Net.RoomResponse response = (Net.RoomResponse) netResponse;
                roomInfo = response.roomInfo;
                // On this side the own user is the callee, and the peer from the intent is the
                // caller.
                roomInfo.caller = peer;
                roomInfo.callee = app.myInfo;

                app.chatManager.addChatRoom(peer);
                app.chatManager.addMessage(peer, MessageInfo.TYPE_TEXT, false, getString(R.string.video_03), 0);
                // Set before finish so onDestroy keeps the status and isReceivingCall as they are.
                roomJoined = true;

                Intent intent = new Intent(VideoCallRecvActivity.this, VideoChatActivity.class);
                intent.putExtra("room_info", roomInfo);
                startActivity(intent);
                finish();
            }
        });
    }

    private void refuseCall() {
        app.xmppClient.sendVideoRefuse(peer, "refuse");

        timeoutHandler.removeMessages(0);
        app.xmppClient.isReceivingCall = false;
        finish();
    }

    public void startRinging() {
        try {
            // Releases the player made in onCreate before creating one from the raw ringtone.
            // Exceptions during setup are swallowed, so start is attempted either way.
            ringtonePlayer.release();
            ringtonePlayer = MediaPlayer.create(this, R.raw.phonebell);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
        } catch (Exception e) {
        }

        ringtonePlayer.start();
    }

    public void stopRinging() {
        // Stops playback only if it is running and releases the player, and also ends both the
        // current vibration and the scheduled repeat. A screen closed for want of a caller has
        // neither player nor vibrator.
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
            ringtonePlayer.release();
        }
        if (vibrator != null) vibrator.cancel();
        vibrateHandler.removeMessages(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRandomVideoFinished(AppEvents.RandomVideoFinishedEvent event) {
        joinRoom();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results so EasyPermissions can call the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * A denial does nothing, so the call keeps ringing until it is refused, times out or is
     * cancelled.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
