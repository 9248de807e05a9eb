/*
 * Keeps one Smack connection for the signed-in user and turns app actions into JSON chat messages
 * and incoming ones back into app events. connect() queues connectNow() on a single background
 * thread, which builds a fresh connection, hooks up the chat and delivery-receipt listeners,
 * publishes it in the volatile field and then connects and logs in; the send methods read that
 * field from any thread. Incoming stanzas are parsed on Smack's thread by onMessage and then
 * dispatched on the main thread by handleMessage, which stores chat messages, starts the
 * incoming-call screen, broadcasts cancellations or calls the single call and match listeners.
 * chatPartner, set by setActiveChat, decides in receiveChat whether a message is stored as read
 * and whether a notification appears.
 */
package com.ixlefen.meeting.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.VideoCallRecvActivity;
import com.ixlefen.meeting.activity.VideoRandomActivity;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.miniram.friendlay.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * XMPP chat and call-signalling client (Smack). It signs in as the signed-in user: the account
 * "<userId>@<domain>" with MyInfo.chatPassword. The server is reached at the address in the system
 * property "xmpp.address" (default 127.0.0.1) and the given port.
 *
 * Every message is a chat message whose body is a JSON object:
 * {"type": "text|image|emoticon|clear|video_request|video_accept|video_refuse|video_cancel|
 * random_request|random_accept|random_reject", "content": the text, URL, room id or reason,
 * "user": the sender's UserInfo.toJson()}.
 *
 * Incoming messages are handled on the main thread, where all listeners are called.
 */
public class XmppClient
{
    private static final String TAG = "XmppClient";

    static final String TYPE_TEXT = "text";
    static final String TYPE_IMAGE = "image";
    static final String TYPE_EMOTICON = "emoticon";
    static final String TYPE_CLEAR = "clear";
    static final String TYPE_VIDEO_REQUEST = "video_request";
    static final String TYPE_VIDEO_ACCEPT = "video_accept";
    static final String TYPE_VIDEO_REFUSE = "video_refuse";
    static final String TYPE_VIDEO_CANCEL = "video_cancel";
    static final String TYPE_RANDOM_REQUEST = "random_request";
    static final String TYPE_RANDOM_ACCEPT = "random_accept";
    static final String TYPE_RANDOM_REJECT = "random_reject";

    private final Context context;
    private final String domain;
    private final int port;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Connecting is network work, so it runs here, one attempt at a time.
    private final ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so that callers on other threads see the connection set by the connect thread; each
     * reader copies it into a local before use.
     */
    private volatile XMPPTCPConnection connection = null;

    /**
     * Both lists hold each listener at most once, and every notification loops over a copy, so a
     * listener may add or remove listeners from inside its callback.
     */
    private final ArrayList<XmppChatListener> chatListeners = new ArrayList<>();
    private final ArrayList<XmppMessageListener> messageListeners = new ArrayList<>();
    /**
     * One listener of each kind; setting one replaces the last, and while it is null those answers
     * are dropped.
     */
    private VideoCallListener videoCallListener = null;
    private RandomMatchListener randomMatchListener = null;

    /**
     * The user whose chat screen is open, or null; only compared by userId when a message arrives.
     */
    private UserInfo chatPartner = null;

    // Set while the incoming-call screen is open.
    public boolean isReceivingCall = false;

    public XmppClient(Context context, String domain, int port)
    {
        this.context = context;
        this.domain = domain;
        this.port = port;
    }

    private MyApplication app()
    {
        return (MyApplication) context.getApplicationContext();
    }

    // =========================================================================
    // Connection

    public boolean isConnected()
    {
        // Reading the field once keeps the null check and isAuthenticated on the same object even
        // if connectNow swaps it meanwhile.
        XMPPTCPConnection conn = connection;
        return conn != null && conn.isAuthenticated();
    }

    /**
     * Connects and signs in on a background thread; does nothing when already signed in or when
     * no user is signed in to the app.
     */
    public void connect()
    {
        // The single-thread executor queues calls in order, so a second connect() waits for the
        // first and then returns at the isConnected check if that one signed in.
        connectExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                connectNow();
            }
        });
    }

    private void connectNow()
    {
        MyInfo myInfo = app().myInfo;
        if (isConnected() || myInfo == null || !myInfo.isLoggedIn())
            return;

        try
        {
            // A connection left from a failed or dropped attempt is shut down before a new one
            // replaces it.
            if (connection != null)
                connection.disconnect();

            // The user name is the decimal userId and the resource "android", so the full address
            // is like "42@<domain>/android".
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(domain)
                    .setHostAddress(InetAddress.getByName(System.getProperty("xmpp.address", "127.0.0.1")))
                    .setPort(port)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setUsernameAndPassword(String.valueOf(myInfo.userId), myInfo.chatPassword)
                    .setResource("android")
                    .build();
            XMPPTCPConnection conn = new XMPPTCPConnection(config);
            // The filter passes only chat-type messages, which is why the cast to Message holds;
            // the callback runs on a Smack thread, not the main thread.
            conn.addAsyncStanzaListener(new StanzaListener()
            {
                @Override
                public void processStanza(Stanza stanza)
                {
                    onMessage((Message) stanza);
                }
            }, MessageTypeFilter.CHAT);

            // Delivery receipts (XEP-0184): answer every request, ask for one on every message.
            DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(conn);
            receipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
            receipts.autoAddDeliveryReceiptRequests();
            receipts.addReceiptReceivedListener(new ReceiptReceivedListener()
            {
                @Override
                public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt)
                {
                    // fromJid is the account that confirmed delivery, i.e. the receiver of our
                    // message.
                    onDelivered(fromJid, receiptId);
                }
            });

            // Published before connecting, yet isConnected stays false until login succeeds
            // because it checks isAuthenticated; on failure the object stays here and the next
            // connectNow disconnects it.
            connection = conn;
            conn.connect();
            conn.login();
        }
        catch (Exception e)
        {
            // Failures are only logged; nothing retries, so connect() must be called again.
            Log.w(TAG, "connect failed", e);
        }
    }

    /**
     * Sends our presence: busy shows as "do not disturb", status is an optional status text.
     */
    public void updatePresence(boolean busy, String status)
    {
        // Without a signed-in connection the presence change is dropped, not kept for later.
        if (!isConnected())
            return;

        try
        {
            connection.sendStanza(new Presence(Presence.Type.available, status, 0, busy ? Presence.Mode.dnd : Presence.Mode.available));
        }
        catch (Exception e)
        {
            Log.w(TAG, "presence not sent", e);
        }
    }

    // =========================================================================
    // Listeners and the open chat

    public void addChatListener(XmppChatListener listener)
    {
        // Adding a listener that is already registered does nothing.
        if (!chatListeners.contains(listener))
            chatListeners.add(listener);
    }

    public void removeChatListener(XmppChatListener listener)
    {
        chatListeners.remove(listener);
    }

    public void addMessageListener(XmppMessageListener listener)
    {
        if (!messageListeners.contains(listener))
            messageListeners.add(listener);
    }

    public void removeMessageListener(XmppMessageListener listener)
    {
        messageListeners.remove(listener);
    }

    public void setVideoCallListener(VideoCallListener listener)
    {
        videoCallListener = listener;
    }

    public void setRandomMatchListener(RandomMatchListener listener)
    {
        randomMatchListener = listener;
    }

    /**
     * The chat screen with user opens (active) or closes. Opening marks the partner's messages
     * read; both report the change to the chat listeners.
     */
    public void setActiveChat(boolean active, UserInfo user)
    {
        // On open the reported user is the new partner, on close the previous one; closing when no
        // chat was open leaves changed null, so nothing is reported.
        UserInfo changed = active ? user : chatPartner;
        chatPartner = active ? user : null;

        if (changed == null)
            return;
        // Only opening marks messages read; closing just reports the change.
        if (active)
            app().chatManager.markRead(user);
        for (XmppChatListener listener : new ArrayList<>(chatListeners))
            listener.onChatMessageUpdated(changed, String.valueOf(changed.userId));
    }

    public boolean isInChat()
    {
        return chatPartner != null;
    }

    public UserInfo getChatPartner()
    {
        return chatPartner;
    }

    // =========================================================================
    // Sending

    public boolean sendText(UserInfo user, String text)
    {
        // Text, image and emoticon sends go through sendChat and tell the chat listeners; the call
        // and match messages below use send directly and tell no one, and several drop its result.
        return sendChat(user, TYPE_TEXT, text);
    }

    public boolean sendImage(UserInfo user, String url)
    {
        return sendChat(user, TYPE_IMAGE, url);
    }

    public boolean sendEmoticon(UserInfo user, String url)
    {
        return sendChat(user, TYPE_EMOTICON, url);
    }

    public void sendVideoRequest(UserInfo user, String roomId)
    {
        send(user, TYPE_VIDEO_REQUEST, roomId);
    }

    public boolean sendVideoAccept(UserInfo user, String roomId)
    {
        return send(user, TYPE_VIDEO_ACCEPT, roomId);
    }

    public void sendVideoRefuse(UserInfo user, String reason)
    {
        send(user, TYPE_VIDEO_REFUSE, reason);
    }

    public void sendVideoCancel(UserInfo user, String reason)
    {
        send(user, TYPE_VIDEO_CANCEL, reason);
    }

    public void requestRandomMatch(UserInfo user, String room)
    {
        send(user, TYPE_RANDOM_REQUEST, room);
    }

    public void acceptRandomMatch(UserInfo user, String room)
    {
        send(user, TYPE_RANDOM_ACCEPT, room);
    }

    public void rejectRandomMatch(UserInfo user, String room)
    {
        send(user, TYPE_RANDOM_REJECT, room);
    }

    /**
     * The listeners hear only of messages that send queued; the callback is posted to the main
     * thread because senders may be on any thread.
     */
    private boolean sendChat(final UserInfo user, String type, final String content)
    {
        if (!send(user, type, content))
            return false;

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (XmppChatListener listener : new ArrayList<>(chatListeners))
                    listener.onChatMessageSent(user, content);
            }
        });
        return true;
    }

    /**
     * False when not signed in to the chat server or the message could not be queued.
     */
    private boolean send(UserInfo user, String type, String content)
    {
        // Read once so the checked connection is the one used to send.
        XMPPTCPConnection conn = connection;
        if (conn == null || !conn.isAuthenticated())
            return false;

        try
        {
            // Only the UserInfo part of MyInfo goes out, never its token or password.
            UserInfo me = new UserInfo();
            // If myInfo is null the call throws, which the catch below turns into a logged false.
            me.fromJson(app().myInfo.toJson());

            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("content", content);
            body.put("user", me.toJson());

            // Addressed to the bare account "<userId>@<domain>", e.g. "42@<domain>", with no
            // resource.
            Message message = new Message(JidCreate.entityBareFrom(user.userId + "@" + domain), Message.Type.chat);
            message.setBody(body.toString());
            conn.sendStanza(message);
            return true;
        }
        catch (Exception e)
        {
            Log.w(TAG, "message not sent", e);
            return false;
        }
    }

    // =========================================================================
    // Receiving

    private void onMessage(Message message)
    {
        // Messages without a body carry no JSON and are ignored.
        if (message.getBody() == null)
            return;

        try
        {
            // A missing "type" or "user", or a body that is not JSON, throws JSONException and the
            // message is dropped with a log; a missing "content" becomes "" through optString.
            JSONObject body = new JSONObject(message.getBody());
            final String type = body.getString("type");
            final String content = body.optString("content");
            final UserInfo sender = new UserInfo();
            sender.fromJson(body.getJSONObject("user"));

            // Parsing stays on the Smack thread; only the dispatch moves to the main thread, where
            // listeners and activity starts run.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    handleMessage(type, sender, content);
                }
            });
        }
        catch (JSONException e)
        {
            Log.w(TAG, "malformed message from " + message.getFrom(), e);
        }
    }

    private void handleMessage(String type, UserInfo sender, String content)
    {
        // Types not listed here fall through the switch and are ignored.
        switch (type)
        {
            case TYPE_TEXT:
                receiveChat(sender, MessageInfo.TYPE_TEXT, content);
                break;

            case TYPE_IMAGE:
                receiveChat(sender, MessageInfo.TYPE_IMAGE, content);
                break;

            case TYPE_EMOTICON:
                receiveChat(sender, MessageInfo.TYPE_EMOTICON, content);
                break;

            case TYPE_CLEAR:
                // The stored conversation with the sender is deleted before message listeners hear
                // of it; content is passed on as received.
                app().chatManager.deleteMessages(sender);
                for (XmppMessageListener listener : new ArrayList<>(messageListeners))
                    listener.onChatCleared(sender, content);
                break;

            case TYPE_VIDEO_REQUEST:
            {
                // The call is recorded before the incoming-call screen opens; the screen gets the
                // caller, the room id from content and whether the random video screen is running.
                app().chatManager.addVideoCall(sender);
                Intent intent = new Intent(context, VideoCallRecvActivity.class);
                intent.putExtra("user", sender);
                intent.putExtra("room_id", content);
                intent.putExtra("isInRandom", VideoRandomActivity.isRunning);
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            }

            case TYPE_VIDEO_CANCEL:
            {
                // A cancelled call is announced by broadcast carrying the caller's userId as
                // "from_uid", so whichever screen shows that call can close.
                Intent intent = new Intent("ixlefen.VideoRequestCanceled");
                intent.putExtra("from_uid", sender.userId);
                context.sendBroadcast(intent);
                break;
            }

            case TYPE_VIDEO_ACCEPT:
                // Call answers reach only the current VideoCallListener; with none set they are
                // lost.
                if (videoCallListener != null)
                    videoCallListener.onRoomAccepted(sender, content);
                break;

            case TYPE_VIDEO_REFUSE:
                if (videoCallListener != null)
                    videoCallListener.onRoomRejected(sender, content);
                break;

            case TYPE_RANDOM_REQUEST:
                if (randomMatchListener != null)
                    randomMatchListener.onRandomMatchRequested(sender, content);
                break;

            case TYPE_RANDOM_ACCEPT:
                if (randomMatchListener != null)
                    randomMatchListener.onRandomMatchAccepted(sender, content);
                break;

            case TYPE_RANDOM_REJECT:
                if (randomMatchListener != null)
                    randomMatchListener.onRandomMatchRejected(sender, content);
                break;
        }
    }

    /**
     * Stores a chat message from sender (read at once when its chat is open), tells the listeners
     * and, when its chat is not open, shows a notification. Messages from blocked users are
     * dropped.
     */
    private void receiveChat(UserInfo sender, int type, String content)
    {
        MyApplication app = app();
        // Blocked senders are checked first, so nothing of theirs is stored, reported or notified.
        if (app.chatManager.isBlocked(sender))
            return;

        // Example: with the chat of user 42 open, a message from 42 is stored as read and raises
        // no notification, while one from user 7 is stored unread and notified.
        boolean open = chatPartner != null && chatPartner.userId == sender.userId;
        app.chatManager.addUser(sender);
        app.chatManager.addMessage(new MessageInfo(sender, type, false, content, AppUtils.getCurrentDateTime(),
                open ? MessageInfo.MessageStatus.MessageStatus_Read : MessageInfo.MessageStatus.MessageStatus_Unread));

        // Message listeners get the callback for the message's kind; chat listeners below get one
        // generic callback for every kind.
        for (XmppMessageListener listener : new ArrayList<>(messageListeners))
        {
            if (type == MessageInfo.TYPE_IMAGE)
                listener.onImageReceived(sender, content);
            else if (type == MessageInfo.TYPE_EMOTICON)
                listener.onEmoticonReceived(sender, content);
            else
                listener.onTextReceived(sender, content);
        }
        for (XmppChatListener listener : new ArrayList<>(chatListeners))
            listener.onChatMessageReceived(sender, content);

        // For images and emoticons the preview is a string resource rather than the URL in
        // content.
        if (!open)
        {
            String preview = content;
            if (type == MessageInfo.TYPE_IMAGE)
                preview = context.getString(R.string.message_list_01);
            else if (type == MessageInfo.TYPE_EMOTICON)
                preview = context.getString(R.string.message_list_02);
            app.showChatNotification(sender, preview);
        }
    }

    private void onDelivered(Jid fromJid, final String receiptId)
    {
        // Receipts from an address without a local part are ignored.
        if (fromJid.getLocalpartOrNull() == null)
            return;

        final int userId;
        try
        {
            // The local part must be a decimal userId, e.g. "42" from "42@<domain>"; any other
            // local part drops the receipt.
            userId = Integer.parseInt(fromJid.getLocalpartOrNull().toString());
        }
        catch (NumberFormatException e)
        {
            return;
        }

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The user is looked up in the chat store on the main thread and passed to the
                // listeners as returned.
                UserInfo receiver = app().chatManager.getUser(userId);
                for (XmppChatListener listener : new ArrayList<>(chatListeners))
                    listener.onChatMessageDelivered(receiver, receiptId);
            }
        });
    }
}
