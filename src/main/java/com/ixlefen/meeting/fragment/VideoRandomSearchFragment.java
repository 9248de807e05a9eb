/*
 * Runs the random video-match search screen. The start button checks camera and audio permissions,
 * asks the server for a random room, and then either waits as caller for the callee's XMPP request
 * or, as callee, sends the match request to the caller. While the caller waits, a one-second
 * handler timer counts up on screen and ends the search after randomTimeout plus five seconds. The
 * XMPP callbacks compare the room id against roomInfo: a match for the current room opens
 * VideoRandomActivity and leaves this screen, and any other room is rejected or ignored. roomInfo
 * is the state shared by all these paths, and stopRandomSearch resets the UI, leaves the room and
 * clears it.
 */
package com.ixlefen.meeting.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.VideoRandomActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.xmpp.RandomMatchListener;
import com.miniram.friendlay.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class VideoRandomSearchFragment extends Fragment
        implements RandomMatchListener, EasyPermissions.PermissionCallbacks {

    /**
     * Filled in by ButterKnife.bind in onCreateView; unbinding sets both views back to null.
     */
    @BindView(R.id.tvTime)
    TextView m_tvTime;
    @BindView(R.id.btStart)
    Button m_btStart;

    MyApplication app;


    /**
     * All three permissions must be granted before a search starts; checkPermissions asks for them
     * together under requestCode.
     */
    private static final String[] permissions = {
        Manifest.permission.CAMERA,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.RECORD_AUDIO
    };
    private final int requestCode = 1;

    public VideoRandomSearchFragment() {
        // Required empty public constructor
    }


    public static VideoRandomSearchFragment newInstance() {
        return new VideoRandomSearchFragment();
    }


    // ==============================================================
    // Random search
    // ==============================================================
    VideoRoomInfo roomInfo;


    // ==============================================================
    // Timer
    // ==============================================================
    int elapsedSeconds = 0;
    /**
     * Each message 0 is one tick. The tick either ends the search on timeout, or shows the count,
     * adds one and schedules the next tick a second later. Example: with randomTimeout 30 the
     * screen shows 00 through 35, and the tick where elapsedSeconds is 36 (36 > 35) stops the
     * search. A timeout of 0 or less never ends the search here. Removing message 0 breaks the
     * chain.
     */
    Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (app.myInfo.randomTimeout > 0 &&
                    elapsedSeconds > app.myInfo.randomTimeout + 5) {
                Toast.makeText(getActivity(), R.string.random_video_06,
                        Toast.LENGTH_LONG).show();
                stopRandomSearch();
            } else {
                m_tvTime.setText(String.format("%02d", elapsedSeconds));
                elapsedSeconds ++;
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    };


    // ==============================================================
    // XMPP listener
    // ==============================================================
    private void bindXmppListener() {
        // Sets app again from the Facebook SDK's application context, then registers this fragment
        // for random-match callbacks until onDestroy clears the registration.
        app = (MyApplication) com.facebook.FacebookSdk.getApplicationContext();
        app.xmppClient.setRandomMatchListener(this);
    }


    // ==============================================================
    // Callbacks
    // ==============================================================
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }


    /**
     * Caller side: the callee requests the match after being given the room. A request for no
     * room, or a room whose id does not match roomInfo.id as text (ignoring case), is rejected.
     */
    @Override
    public void onRandomMatchRequested(UserInfo sender, String room) {
        // I'm caller
        if (roomInfo == null ||
                room.compareToIgnoreCase(String.valueOf(roomInfo.id)) != 0) {
            app.xmppClient.rejectRandomMatch(sender, room);
            return;
        }

        roomInfo.callee = sender;
        // Stops the wait timer so a timeout cannot fire after the match is made.
        timerHandler.removeMessages(0);

        // Accept the match
        app.xmppClient.acceptRandomMatch(sender, room);

        // Add to messages
        app.chatManager.addUser(sender);
        // Adds a text entry from the matched user to the chat manager's history.
        app.chatManager.addMessage(sender, MessageInfo.TYPE_TEXT, true,
                getString(R.string.random_video_01), 0);

        // Open room
        Intent intent = new Intent(getActivity(), VideoRandomActivity.class);
        // At this point roomInfo has caller set from onSuccess and callee set from this callback.
        intent.putExtra("room_info", roomInfo);
        startActivity(intent);
        ((MainActivity)getActivity()).goBackFragment();
    }


    /**
     * Callee side: the caller accepts the request that onSuccess sent. The room check and
     * rejection work as in onRandomMatchRequested.
     */
    @Override
    public void onRandomMatchAccepted(UserInfo sender, String room) {
        if (roomInfo == null ||
                room.compareToIgnoreCase(String.valueOf(roomInfo.id)) != 0) {
            app.xmppClient.rejectRandomMatch(sender, room);
            return;
        }

        // Replaces the caller from the server response with the XMPP sender's info before roomInfo
        // is passed on.
        roomInfo.caller = sender;
        timerHandler.removeMessages(0);

        // Add to messages
        app.chatManager.addUser(sender);
        app.chatManager.addMessage(sender, MessageInfo.TYPE_TEXT, true,
                getString(R.string.random_video_01), 0);

        // Open room
        Intent intent = new Intent(getActivity(), VideoRandomActivity.class);
        intent.putExtra("room_info", roomInfo);
        startActivity(intent);
        ((MainActivity)getActivity()).goBackFragment();
    }


    /**
     * A rejection for another room is ignored without a reply. For the current room the search
     * stops, the same toast as a timeout appears, and the screen is left.
     */
    @Override
    public void onRandomMatchRejected(UserInfo caller, String room) {
        if (roomInfo == null ||
                room.compareToIgnoreCase(String.valueOf(roomInfo.id)) != 0) {
            return;
        }

        // Runs before goBackFragment, so the server is told to leave the room and roomInfo is
        // cleared first.
        stopRandomSearch();

        Toast.makeText(getActivity(), R.string.random_video_06,
                Toast.LENGTH_LONG).show();
        ((MainActivity)getActivity()).goBackFragment();
    }


    // ==============================================================
    // General
    // ==============================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_video_random_search, container, false);
        ButterKnife.bind(this, view);
        // The first assignment of app; bindXmppListener sets it again just below.
        app = (MyApplication)getActivity().getApplicationContext();

        // Initialize toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setupCustomActionBar(toolbar, true);

        bindXmppListener();
        // Shows "00" before any search starts.
        updateTimeText();

        return view;
    }


    @Override
    public void onDestroy() {
        // Stops the timer and clears the XMPP listener, so no further ticks or match callbacks
        // reach this destroyed fragment.
        timerHandler.removeMessages(0);
        app.xmppClient.setRandomMatchListener(null);
        super.onDestroy();
    }


    // ===============================================================
    // Start control
    // ===============================================================
    @OnClick(R.id.btStart)
    void onStartRandom(Button btStart) {
        // The button's label is also its state. The start label begins a search, and any other
        // label (the cancel label during a search) stops it, so this comparison depends on those
        // string resources.
        if (btStart.getText().toString().equals(getResources().
                getString(R.string.random_start))) {
            checkPermissions();
        } else {
            stopRandomSearch();
        }
    }

    private void updateTimeText() {
        m_tvTime.setText(String.format("%02d", elapsedSeconds));
    }

    /**
     * Runs on a start click and again through EasyPermissions once the user grants this request,
     * so the search starts right after permission is given.
     */
    @AfterPermissionGranted(requestCode)
    private void checkPermissions() {
        if (EasyPermissions.hasPermissions(getActivity(), permissions)) {
            // Switches the label to cancel, so the next click goes to stopRandomSearch.
            m_btStart.setText(getResources().getString(R.string.random_cancel));
            m_tvTime.setVisibility(View.VISIBLE);
            startRandomSearch();
        } else {
            EasyPermissions.requestPermissions(this,
                    null, requestCode, permissions);
        }
    }


    private void startRandomSearch() {
        // Asynchronous; the server chooses the room and this user's role, and the callback below
        // acts on that choice.
        app.net.requestRandomRoom(getActivity(),
                app.myInfo.userId, -1L, new Net.NetCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        // Code -4 shows a confirmation dialog with the video call's cost. Both
                        // answers stop the search and leave the screen, and only the confirming
                        // answer also posts VideoCallEndedEvent.
                        if (code == -4) {
                            // Show confirmation dialog
                            MessageDialog.show(getActivity(),
                                    getString(R.string.common_confirm_title),
                                    String.format(getString(R.string.video_06),
                                            Math.abs(app.myInfo.videoCallCost)),
                                    getString(R.string.common_confirm_yes),
                                    getString(R.string.common_confirm_no),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            stopRandomSearch();
                                            ((MainActivity)getActivity()).goBackFragment();
                                            EventBus.getDefault().post(
                                                    new AppEvents.VideoCallEndedEvent());
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            stopRandomSearch();
                                            ((MainActivity)getActivity()).goBackFragment();
                                        }
                                    }
                            );
                        } else {
                            // Any other failure code only shows the server's message.
                            Toast.makeText(getActivity(), message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(Net.NetResponse response) {
                        // Am I the caller or the callee?
                        Net.RoomResponse roomResponse = (Net.RoomResponse) response;
                        // Set before the role check, so XMPP callbacks for this room id are
                        // accepted from here on.
                        roomInfo = roomResponse.roomInfo;
                        // The role comes from comparing this user's id with the room's caller and
                        // callee ids. If neither matches, roomInfo stays set and neither the timer
                        // nor a request is started.
                        if (roomResponse.roomInfo.caller.userId == app.myInfo.userId) {
                            // I'm caller
                            roomInfo.caller = app.myInfo;

                            // Wait for response from callee
                            elapsedSeconds = 0;
                            // Starts the tick chain; the first tick runs at once and shows 00.
                            timerHandler.sendEmptyMessage(0);
                        } else if (roomResponse.roomInfo.callee.userId == app.myInfo.userId) {
                            // The callee starts no timer; it sends the request and then waits for
                            // onRandomMatchAccepted or onRandomMatchRejected.
                            roomInfo.callee = app.myInfo;

                            // Respond to caller
                            app.xmppClient.requestRandomMatch(roomInfo.caller,
                                    String.valueOf(roomInfo.id));
                        }
                    }
                });
    }


    /**
     * Safe to call whether or not a room was ever assigned. The UI is always reset, and the server
     * is only told to leave when roomInfo is set. The room is then dropped, so a late request for
     * it is turned down.
     */
    private void stopRandomSearch() {
        // The UI reset comes before the null check, so a cancel with no room assigned still
        // restores the start label and hides the timer.
        m_btStart.setText(getResources().getString(R.string.random_start));
        m_tvTime.setText("00");
        m_tvTime.setVisibility(View.INVISIBLE);
        timerHandler.removeMessages(0);

        if (roomInfo == null) {
            return;
        }

        // The leave request's result is not used.
        app.net.leaveRandomRoom(getActivity(),
                app.myInfo.userId, roomInfo.id, 0, 0L, 0L,
                new Net.NetCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                    }

                    @Override
                    public void onSuccess(Net.NetResponse response) {
                    }
                });
        roomInfo = null;
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Passes the result to EasyPermissions, which calls the permission callbacks above and, on
        // grant, checkPermissions again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
