/*
 * Runs call flows between the app, signed in as me, and a peer: a second account on a Smack
 * connection to the chat server who reaches the app server through Net calls made by the test. The
 * peer sends JSON chat messages with type, content and his user record through peerSends. The
 * app's replies land in peerInbox and are read in order with peerGets. Room state, points and
 * meetingStatus are checked directly in the server's Store, and timers are driven with idleFor on
 * the paused main looper. Each test must call signUp first, because the fields and the app's chat
 * connection are set up there.
 */
package com.ixlefen.meeting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.VideoCallRecvActivity;
import com.ixlefen.meeting.activity.VideoCallSendActiviy;
import com.ixlefen.meeting.activity.VideoChatActivity;
import com.ixlefen.meeting.activity.VideoRandomActivity;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.ChargeFragment;
import com.ixlefen.meeting.fragment.VideoNotifyListFragment;
import com.ixlefen.meeting.fragment.VideoRandomSearchFragment;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import appserver.AppServer;
import appserver.Store;

import static com.ixlefen.meeting.TestSupport.app;
import static com.ixlefen.meeting.TestSupport.click;
import static com.ixlefen.meeting.TestSupport.net;
import static com.ixlefen.meeting.TestSupport.shown;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Place a call, answer or refuse one, random match, the call list.
 * I am the app; the peer is a second signed-up user on a plain Smack connection through prosody,
 * who talks to the app server with Net calls of his own.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallsTest
{
    /**
     * Granted in signUp and denied in the card test so that the call button first asks for them.
     */
    private static final String[] CALL_PERMISSIONS =
            {Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO};

    private MyInfo me;
    private MyInfo peerAccount;
    private UserInfo peer;
    private XMPPTCPConnection peerConnection;
    /**
     * Concurrent because the Smack listener adds from its own thread while the test thread polls.
     */
    private final ConcurrentLinkedQueue<JSONObject> peerInbox = new ConcurrentLinkedQueue<>();

    @BeforeClass
    public static void startServer()
    {
        TestSupport.server();
    }

    /** Signs the peer and me up, both on the chat server, with the call permissions granted. */
    private void signUp(int myGender, int peerGender) throws Exception
    {
        // The peer signs up first because TestSupport.signUp makes the last account the app's
        // signed-in user, and that must be me.
        peerAccount = TestSupport.signUp("Peer", peerGender);
        me = TestSupport.signUp("Me", myGender);
        me.eventState = 1;
        peer = new UserInfo();
        // The peer as the app sees other users, rebuilt from his account's JSON; his userId and
        // nickname are what screens and messages are checked against.
        peer.fromJson(peerAccount.toJson());
        // Every body the peer receives must parse as JSON; a body that does not parse throws on
        // the listener thread.
        peerConnection = TestSupport.chatClient(peerAccount, body -> {
            try
            {
                peerInbox.add(new JSONObject(body));
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        // The app connects as well, and the wait keeps the peer's first message from arriving
        // before the app is online.
        app().xmppClient.connect();
        waitFor(() -> app().xmppClient.isConnected());
        shadowOf(app()).grantPermissions(CALL_PERMISSIONS);
        // Every media source reports 600000 ms and no preparation delay, so the call screens'
        // players can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Zeroed at each sign-up so no test inherits a cancel time; the 3 s rule after a cancel is
        // exercised in callIsRefusedCancelledOrTimesOut.
        MyApplication.callCancelTime = 0;
        // One application per process on a phone; here each test has its own, while the SDK keeps the first.
        Field facebookContext = com.facebook.FacebookSdk.class.getDeclaredField("applicationContext");
        facebookContext.setAccessible(true);
        facebookContext.set(null, app());
    }

    @After
    public void disconnect()
    {
        // Null when signUp failed before the chat client was created.
        if (peerConnection != null)
        {
            peerConnection.disconnect();
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    private void peerSends(String type, Object content) throws Exception
    {
        // Content is always sent as a string, e.g. room id 42 goes as "42", the same form in which
        // the app's replies are compared.
        JSONObject body = new JSONObject().put("type", type).put("content", String.valueOf(content)).put("user", peer.toJson());
        // Addressed to my bare JID on the chat.example domain as a chat message, the type the chat
        // client's listener filters for.
        Message message = new Message(JidCreate.entityBareFrom(me.userId + "@chat.example"), Message.Type.chat);
        message.setBody(body.toString());
        peerConnection.sendStanza(message);
    }

    /** The content of the next message the peer got; it must come from me with the type. */
    private String peerGets(String type) throws Exception
    {
        waitFor(() -> !peerInbox.isEmpty());
        // Taken oldest first, so every app message must be consumed in the order sent, or a later
        // peerGets sees the wrong type.
        JSONObject body = peerInbox.poll();
        assertEquals(type, body.getString("type"));
        assertEquals(me.userId, body.getJSONObject("user").getInt("userId"));
        return body.getString("content");
    }

    /** The peer asks the server for a call to me and rings me over XMPP; the room id. */
    private int peerCallsMe() throws Exception
    {
        // Creates the room on the server for the peer before ringing, so the id in video_request
        // names a real room the app can accept.
        VideoRoomInfo room = ((Net.RoomResponse) net(cb -> app().net.requestVideoCall(app(), peer.userId, peer.userId, me.userId, cb))).roomInfo;
        peerSends("video_request", room.id);
        return room.id;
    }

    private static Map<String, Object> stored(String table, int id)
    {
        return TestSupport.server().store().record(table, id);
    }

    private static void setPoints(int userId, int point)
    {
        // Sets the balance in the server's record; myInfo follows only for my own id, e.g.
        // setPoints(peer.userId, 1000) leaves my in-memory balance untouched.
        stored("users", userId).put("point", point);
        app().myInfo.point = userId == app().myInfo.userId ? point : app().myInfo.point;
    }

    /** The next activity started, which must be of the type. */
    private static Intent started(Class<?> type)
    {
        // Waits for the app to start something, then consumes it, so each call checks a fresh
        // start.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static MainActivity openMain()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains whatever MainActivity started on setup, so started() later sees only starts
        // caused by the test.
        while (shadowOf(app()).getNextStartedActivity() != null)
        {
            // the tutorial
        }
        return main;
    }

    private static View tabView(MainActivity main, int id)
    {
        // Looks inside the fragment currently in fm_container, i.e. the selected tab.
        return main.getSupportFragmentManager().findFragmentById(R.id.fm_container).getView().findViewById(id);
    }

    private static void idleFor(Duration duration)
    {
        // Advances the paused looper's clock and runs what falls due, so timeouts of tens of
        // seconds pass instantly.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private VideoCallSendActiviy callPeer()
    {
        // The same user_info extra the card's call button supplies; setup runs the activity to
        // resumed, so the room request starts at once.
        Intent intent = new Intent(app(), VideoCallSendActiviy.class).putExtra("user_info", peer);
        return Robolectric.buildActivity(VideoCallSendActiviy.class, intent).setup().get();
    }

    private ActivityController<VideoCallRecvActivity> ring(int roomId)
    {
        // The app starts the ring screen on the peer's video_request; it must name the peer and
        // carry the room id as a string extra.
        Intent intent = started(VideoCallRecvActivity.class);
        assertEquals(peer.userId, ((UserInfo) intent.getSerializableExtra("user")).userId);
        assertEquals(String.valueOf(roomId), intent.getStringExtra("room_id"));
        return Robolectric.buildActivity(VideoCallRecvActivity.class, intent).setup();
    }

    /** Whether a toast with the text was shown since the last look. */
    private static boolean toasted(String text)
    {
        boolean shown = ShadowToast.showedToast(text);
        // Reset after each look so a later check cannot be satisfied by the same toast.
        ShadowToast.reset();
        return shown;
    }

    private static String str(int id, Object... args)
    {
        return String.format(app().getString(id), args);
    }

    private static String text(android.app.Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ---- place a call ------------------------------------------------------------------------

    @Test
    public void callFromTheCardIsAcceptedIntoTheCallScreen() throws Exception
    {
        signUp(0, 1);
        // A man with 1000 points; denying the permissions first makes the first tap only ask for
        // them.
        setPoints(me.userId, 1000);
        MainActivity main = openMain();
        shadowOf(app()).denyPermissions(CALL_PERMISSIONS);
        main.showOtherProfileDialog(peer);
        shadowOf(Looper.getMainLooper()).idle();
        View card = shown(main, UserProfileDialog.class).getView();
        click(card.findViewById(R.id.btVideoCall));
        // The first tap starts only the permission request activity and nothing after it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(app()).grantPermissions(CALL_PERMISSIONS);
        click(card.findViewById(R.id.btVideoCall));
        Intent intent = started(VideoCallSendActiviy.class);
        assertEquals(peer.userId, ((UserInfo) intent.getSerializableExtra("user_info")).userId);

        // Back is refused while the room is being asked for.
        ActivityController<VideoCallSendActiviy> controller = Robolectric.buildActivity(VideoCallSendActiviy.class, intent).create();
        VideoCallSendActiviy send = controller.get();
        send.onBackPressed();
        assertTrue(toasted(str(R.string.msg_please_wait)));
        assertFalse(send.isFinishing());
        // Completing the lifecycle lets the call go ahead; the room request then reaches the peer
        // as video_request.
        controller.start().resume().visible();

        String roomId = peerGets("video_request");
        // Two seconds of looper time move the elapsed-time label to 01 or 02, depending on where
        // the one-second tick started.
        idleFor(Duration.ofSeconds(2));
        assertTrue(text(send, R.id.tvTime).matches("0[12]"));
        // The peer accepts on the server first and then tells me over chat; the send screen
        // finishes and the chat screen opens on the same room.
        assertTrue(net(cb -> app().net.acceptVideoCall(app(), peer.userId, Integer.parseInt(roomId), cb)) instanceof Net.RoomResponse);
        peerSends("video_accept", roomId);
        waitFor(send::isFinishing);
        Intent chat = started(VideoChatActivity.class);
        assertEquals(roomId, String.valueOf(((VideoRoomInfo) chat.getSerializableExtra("room_info")).id));
        VideoChatActivity call = Robolectric.buildActivity(VideoChatActivity.class, chat).setup().get();
        assertEquals(peer.nickname, text(call, R.id.tvNickname));
        // The caller, a man here, paid: 1000 - VIDEO_CALL_COST, e.g. 900 for a cost of 100;
        // meetingStatus is 1 during the call.
        assertEquals(1000 - AppServer.VIDEO_CALL_COST, Store.i(stored("users", me.userId), "point"));
        assertEquals(1, Store.i(stored("users", me.userId), "meetingStatus"));

        click(call.findViewById(R.id.btHangup));
        assertTrue(call.isFinishing());
        // Hanging up finishes at once, but the status reset reaches the server asynchronously,
        // hence the wait.
        waitFor(() -> Store.i(stored("users", me.userId), "meetingStatus") == 0);
    }

    @Test
    public void callIsRefusedCancelledOrTimesOut() throws Exception
    {
        // Me as a woman; the peer is a man with no points yet.
        signUp(1, 0);
        MainActivity main = openMain();

        // A man without points: a woman's request still goes out, and she is told he is busy.
        VideoCallSendActiviy send = callPeer();
        waitFor(send::isFinishing);
        assertTrue(toasted(str(R.string.video_16)));
        peerGets("video_request");
        // Gives the peer points for his call back below.
        setPoints(peer.userId, 1000);
        // He calls back at once: her unpaid room is no answer, his call is a new one and costs nothing yet.
        VideoRoomInfo back = ((Net.RoomResponse) net(cb -> app().net.requestVideoCall(app(), peer.userId, peer.userId, me.userId, cb))).roomInfo;
        // His room comes back unaccepted and his balance still 1000; cancelling it keeps it from
        // standing as an open call.
        assertFalse(back.accepted);
        assertEquals(1000, Store.i(stored("users", peer.userId), "point"));
        net(cb -> app().net.cancelVideoCall(app(), peer.userId, back.id, cb));

        send = callPeer();
        // Ids travel as strings and are parsed back for the store lookups.
        int roomId = Integer.parseInt(peerGets("video_request"));
        peerSends("video_refuse", "refuse");
        waitFor(send::isFinishing);
        assertTrue(toasted(str(R.string.video_05)));
        // The refused room is closed on the server asynchronously.
        waitFor(() -> "closed".equals(Store.s(stored("rooms", roomId), "state")));

        // Cancelled: the peer is told, the room closes, and a call within 3 s is ignored.
        VideoCallSendActiviy cancelled = callPeer();
        int cancelledRoom = Integer.parseInt(peerGets("video_request"));
        // The card is shown before Back is pressed so the tap right after the cancel falls within
        // 3 s of it.
        main.showOtherProfileDialog(peer);
        shadowOf(Looper.getMainLooper()).idle();
        click(cancelled.findViewById(R.id.btBack));
        assertTrue(cancelled.isFinishing());
        click(shown(main, UserProfileDialog.class).getView().findViewById(R.id.btVideoCall));
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A cancel carries empty content.
        assertEquals("", peerGets("video_cancel"));
        waitFor(() -> "closed".equals(Store.s(stored("rooms", cancelledRoom), "state")));

        // No answer: given up after the time limit plus five seconds.
        VideoCallSendActiviy unanswered = callPeer();
        int unansweredRoom = Integer.parseInt(peerGets("video_request"));
        // The two checks bracket limit + 5: with a 30 s limit, still open at 33 s and finished by
        // 40 s.
        idleFor(Duration.ofSeconds(me.videoTimeLimit + 3));
        assertFalse(unanswered.isFinishing());
        idleFor(Duration.ofSeconds(7));
        assertTrue(unanswered.isFinishing());
        assertTrue(toasted(str(R.string.video_05)));
        waitFor(() -> "closed".equals(Store.s(stored("rooms", unansweredRoom), "state")));
    }

    @Test
    public void manWithoutPointsIsSentToTheChargeTab() throws Exception
    {
        // Me as a man without points, the peer a woman.
        signUp(0, 1);
        MainActivity main = openMain();
        // The expected charge message, formatted with my account's videoCallCost.
        String cost = str(R.string.video_06, me.videoCallCost);

        // A random match: asked first, then sent.
        click(tabView(main, R.id.btRandom));
        click(shown(main, VideoRandomSearchFragment.class).getView().findViewById(R.id.btStart));
        // The pay prompt appears asynchronously, so the test waits for it to show.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(cost, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btOk));
        // Half a second after OK lets the switch to the Charge tab complete.
        idleFor(Duration.ofMillis(500));
        assertNull(shown(main, VideoRandomSearchFragment.class));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof ChargeFragment);

        // Answering a woman's call (her request goes out although the server says he cannot pay).
        click(main.findViewById(R.id.navigation_liveclub));
        int roomId = peerCallsMe();
        ActivityController<VideoCallRecvActivity> recv = ring(roomId);
        // For a man without points, the accept button reads video_15.
        assertEquals(str(R.string.video_15), text(recv.get(), R.id.btn_accept));
        click(recv.get().findViewById(R.id.btn_accept));
        // The app still sends video_accept, then finishes the ring screen and shows the cost
        // toast.
        peerGets("video_accept");
        waitFor(recv.get()::isFinishing);
        assertTrue(toasted(cost));
        idleFor(Duration.ofMillis(500));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof ChargeFragment);
        // Destroying the screen and cancelling the room leave a free state for the next call.
        recv.pause().stop().destroy();
        net(cb -> app().net.cancelVideoCall(app(), peer.userId, roomId, cb));

        // Calling.
        click(main.findViewById(R.id.navigation_liveclub));
        // Calling out ends the same way: cost toast, then the Charge tab.
        VideoCallSendActiviy send = callPeer();
        waitFor(send::isFinishing);
        assertTrue(toasted(cost));
        idleFor(Duration.ofMillis(500));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof ChargeFragment);
    }

    // ---- answer or refuse a call -------------------------------------------------------------

    @Test
    public void incomingCallIsAnsweredRefusedCancelledOrTimesOut() throws Exception
    {
        signUp(1, 0);
        // Me as a woman; the man calling me has the points to pay.
        setPoints(peer.userId, 1000);
        int roomId = peerCallsMe();
        ActivityController<VideoCallRecvActivity> recv = ring(roomId);
        assertEquals(str(R.string.video_01, peer.nickname), text(recv.get(), R.id.txt_nickname));
        // While it rings, the phone vibrates and the server marks me as busy with meetingStatus 1.
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        waitFor(() -> Store.i(stored("users", me.userId), "meetingStatus") == 1);
        click(recv.get().findViewById(R.id.btn_accept));
        assertEquals(String.valueOf(roomId), peerGets("video_accept"));
        Intent chat = started(VideoChatActivity.class);
        assertTrue(recv.get().isFinishing());
        assertEquals(roomId, ((VideoRoomInfo) chat.getSerializableExtra("room_info")).id);
        assertEquals(peer.userId, ((VideoRoomInfo) chat.getSerializableExtra("room_info")).caller.userId);
        // The caller, the man, pays, not me.
        assertEquals(1000 - AppServer.VIDEO_CALL_COST, Store.i(stored("users", peer.userId), "point"));
        recv.pause().stop().destroy();
        // Cancelling the accepted room lets the next ring start cleanly.
        net(cb -> app().net.cancelVideoCall(app(), peer.userId, roomId, cb));

        recv = ring(peerCallsMe());
        waitFor(() -> Store.i(stored("users", me.userId), "meetingStatus") == 1);
        click(recv.get().findViewById(R.id.btn_refuse));
        assertEquals("refuse", peerGets("video_refuse"));
        assertTrue(recv.get().isFinishing());
        recv.pause().stop().destroy();
        // After refusing, the chat client no longer reports an incoming call, and the server
        // status returns to 0.
        assertFalse(app().xmppClient.isReceivingCall);
        waitFor(() -> Store.i(stored("users", me.userId), "meetingStatus") == 0);

        ActivityController<VideoCallRecvActivity> cancelled = ring(peerCallsMe());
        waitFor(() -> Store.i(stored("users", me.userId), "meetingStatus") == 1);
        // The peer's cancel closes my ring screen.
        peerSends("video_cancel", "");
        waitFor(cancelled.get()::isFinishing);
        cancelled.pause().stop().destroy();
        waitFor(() -> Store.i(stored("users", me.userId), "meetingStatus") == 0);

        VideoCallRecvActivity unanswered = ring(peerCallsMe()).get();
        // The receive side gives up at the limit itself: with a 30 s limit, open at 28 s and
        // closed by 31 s.
        idleFor(Duration.ofSeconds(me.videoTimeLimit - 2));
        assertFalse(unanswered.isFinishing());
        idleFor(Duration.ofSeconds(3));
        assertTrue(unanswered.isFinishing());
        assertFalse(app().xmppClient.isReceivingCall);

        // Opened with no caller, the screen closes at once.
        Robolectric.buildActivity(VideoCallRecvActivity.class).setup().destroy();
    }

    // ---- random match ------------------------------------------------------------------------

    private static VideoRandomSearchFragment openSearch(MainActivity main)
    {
        click(tabView(main, R.id.btRandom));
        return (VideoRandomSearchFragment) shown(main, VideoRandomSearchFragment.class);
    }

    @Test
    public void randomMatchPairsTwoUsers() throws Exception
    {
        signUp(1, 0);
        setPoints(peer.userId, 1000);
        MainActivity main = openMain();
        // Searches earlier tests left waiting would be matched first: they are closed.
        synchronized (TestSupport.server().store())
        {
            for (Map<String, Object> stale : TestSupport.server().store().records("rooms"))
            {
                if ("waiting".equals(Store.s(stale, "state")))
                {
                    stale.put("state", "closed");
                }
            }
        }

        // The peer waits first: I join his room as the callee and ask him; once he turns me down.
        int refused = ((Net.RoomResponse) net(cb -> app().net.requestRandomRoom(app(), peer.userId, -1L, cb))).roomInfo.id;
        // My search finds the peer's waiting room and asks him with random_request; his
        // random_reject echoes the same id back.
        click(openSearch(main).getView().findViewById(R.id.btStart));
        peerSends("random_reject", peerGets("random_request"));
        // A rejection closes the search, shows random_video_06 and closes his room.
        waitFor(() -> shown(main, VideoRandomSearchFragment.class) == null);
        assertTrue(toasted(str(R.string.random_video_06)));
        waitFor(() -> "closed".equals(Store.s(stored("rooms", refused), "state")));

        int waiting = ((Net.RoomResponse) net(cb -> app().net.requestRandomRoom(app(), peer.userId, -1L, cb))).roomInfo.id;
        VideoRandomSearchFragment search = openSearch(main);
        click(search.getView().findViewById(R.id.btStart));
        // While searching, the start button reads random_cancel.
        assertEquals(str(R.string.random_cancel), ((Button) search.getView().findViewById(R.id.btStart)).getText().toString());
        assertEquals(String.valueOf(waiting), peerGets("random_request"));
        // His accept carries the waiting room id; the random screen opens with him as caller and
        // me as callee.
        peerSends("random_accept", waiting);
        Intent intent = started(VideoRandomActivity.class);
        VideoRoomInfo room = (VideoRoomInfo) intent.getSerializableExtra("room_info");
        assertEquals(peer.userId, room.caller.userId);
        assertEquals(me.userId, room.callee.userId);
        waitFor(() -> shown(main, VideoRandomSearchFragment.class) == null);
        ActivityController<VideoRandomActivity> random = Robolectric.buildActivity(VideoRandomActivity.class, intent).setup();
        assertEquals(peer.nickname, text(random.get(), R.id.tvNickname));

        // A call during the random video: accepting it ends the random video first.
        int callRoom = peerCallsMe();
        Intent ringing = started(VideoCallRecvActivity.class);
        // The ring screen is told a random video is running.
        assertTrue(ringing.getBooleanExtra("isInRandom", false));
        ActivityController<VideoCallRecvActivity> recv = Robolectric.buildActivity(VideoCallRecvActivity.class, ringing).setup();
        click(recv.get().findViewById(R.id.btn_accept));
        // Accepting finishes the random screen before the chat starts, and the random room is
        // closed.
        assertTrue(random.get().isFinishing());
        assertEquals(String.valueOf(callRoom), peerGets("video_accept"));
        started(VideoChatActivity.class);
        recv.pause().stop().destroy();
        waitFor(() -> "closed".equals(Store.s(stored("rooms", waiting), "state")));
        random.pause().stop().destroy();
        // isRunning is false once the random screen is destroyed.
        assertFalse(VideoRandomActivity.isRunning);

        // I wait first: the peer joins and asks; a request for another room is turned down.
        VideoRandomSearchFragment first = openSearch(main);
        click(first.getView().findViewById(R.id.btStart));
        // A request sent before my search holds its room would be turned down, so the test waits
        // for the room.
        waitFor(() -> hasRoom(first));
        VideoRoomInfo joined = ((Net.RoomResponse) net(cb -> app().net.requestRandomRoom(app(), peer.userId, -1L, cb))).roomInfo;
        assertEquals(me.userId, joined.caller.userId);
        peerSends("random_request", joined.id + 1000);
        assertEquals(String.valueOf(joined.id + 1000), peerGets("random_reject"));
        peerSends("random_request", joined.id);
        assertEquals(String.valueOf(joined.id), peerGets("random_accept"));
        assertEquals(joined.id, ((VideoRoomInfo) started(VideoRandomActivity.class).getSerializableExtra("room_info")).id);

        // Nobody comes: the search stops after the wait limit plus five seconds.
        VideoRandomSearchFragment alone = openSearch(main);
        View lonely = alone.getView();
        click(lonely.findViewById(R.id.btStart));
        waitFor(() -> hasRoom(alone));
        // Looked up before the timeout, while the room is still waiting.
        Map<String, Object> left = myWaitingRoom();
        // The checks bracket randomTimeout + 5: still searching at +3, stopped by +10 with the
        // toast and the start label back.
        idleFor(Duration.ofSeconds(me.randomTimeout + 3));
        assertEquals(str(R.string.random_cancel), ((Button) lonely.findViewById(R.id.btStart)).getText().toString());
        idleFor(Duration.ofSeconds(7));
        assertTrue(toasted(str(R.string.random_video_06)));
        assertEquals(str(R.string.random_start), ((Button) lonely.findViewById(R.id.btStart)).getText().toString());
        waitFor(() -> "closed".equals(Store.s(left, "state")));
        // A late request for the room I left is turned down.
        peerSends("random_request", Store.i(left, "id"));
        assertEquals(String.valueOf(Store.i(left, "id")), peerGets("random_reject"));
    }

    /** Whether the search got its room from the server (requests before that are turned down). */
    private static boolean hasRoom(VideoRandomSearchFragment search)
    {
        try
        {
            // roomInfo is private, so it is read by reflection; null means the search has no room
            // yet.
            Field room = VideoRandomSearchFragment.class.getDeclaredField("roomInfo");
            room.setAccessible(true);
            return room.get(search) != null;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> myWaitingRoom()
    {
        // Returns the first waiting room whose caller is me, or null when there is none.
        for (Map<String, Object> room : TestSupport.server().store().records("rooms"))
        {
            if ("waiting".equals(Store.s(room, "state")) && Store.i(room, "callerId") == me.userId)
            {
                return room;
            }
        }
        return null;
    }

    // ---- the call list -----------------------------------------------------------------------

    private static RecyclerView callList(MainActivity main)
    {
        RecyclerView list = shown(main, VideoNotifyListFragment.class).getView().findViewById(R.id.list);
        // A RecyclerView creates its rows only during layout, so without this getChildAt(0) would
        // be null.
        TestSupport.layout(list);
        return list;
    }

    @Test
    public void callListShowsRecentCallsAndTurnsTheBellOff() throws Exception
    {
        signUp(1, 0);
        setPoints(peer.userId, 1000);
        MainActivity main = openMain();
        ImageButton bell = (ImageButton) tabView(main, R.id.btNotifications);
        // The bell starts off and turns on when a call arrives.
        assertEquals(R.drawable.ic_bell_off, shadowOf(bell.getDrawable()).getCreatedFromResId());
        peerCallsMe();
        started(VideoCallRecvActivity.class);
        assertEquals(R.drawable.ic_bell_on, shadowOf(bell.getDrawable()).getCreatedFromResId());

        click(bell);
        RecyclerView list = callList(main);
        // One call gives one row: the nickname with the summary in parentheses and a visible new
        // badge; opening the list turns the bell off.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(peer.nickname + "(" + peer.getSummary(app()) + ")",
                ((TextView) row.findViewById(R.id.tvNickname)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvNewBadge).getVisibility());
        assertEquals(R.drawable.ic_bell_off, shadowOf(bell.getDrawable()).getCreatedFromResId());

        click(row);
        // Tapping the row opens the caller's profile card, whose nickname text starts with his
        // nickname and a line break.
        assertTrue(((TextView) shown(main, UserProfileDialog.class).getView().findViewById(R.id.tvNickname))
                .getText().toString().startsWith(peer.nickname + "\n"));

        // Seen once: no badge the next time.
        main.goBackFragment();
        shadowOf(Looper.getMainLooper()).idle();
        click(bell);
        // Once the row has been seen, the badge is gone on the next visit.
        assertEquals(View.GONE, callList(main).getChildAt(0).findViewById(R.id.tvNewBadge).getVisibility());
    }
}
