package com.ixlefen.meeting.activity;

import android.os.Bundle;

import com.ixlefen.meeting.data.AppEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Video call screen for a random match (extra "room_info"). It is the 1:1 call screen, except that
 * hanging up leaves the random room, and it gives way to an accepted 1:1 call: on
 * StartRandomVideoEvent it ends itself and posts RandomVideoFinishedEvent.
 */
public class VideoRandomActivity extends VideoChatActivity {
    public static boolean isRunning = false;
    long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        startTime = System.currentTimeMillis();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        isRunning = false;
        super.onDestroy();
    }

    /**
     * Leaves the random room, reporting the call time in seconds and its start and end in ms.
     */
    @Override
    protected void endCall() {
        app.net.leaveRandomRoom(this, app.myInfo.userId, roomInfo.id, elapsedSeconds, startTime, System.currentTimeMillis(), null);
    }

    /**
     * VideoCallRecvActivity posts this when a 1:1 call is accepted during the random call, and
     * joins its room once RandomVideoFinishedEvent arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartRandomVideo(AppEvents.StartRandomVideoEvent event) {
        hangUp();
        EventBus.getDefault().post(new AppEvents.RandomVideoFinishedEvent());
    }
}
