/*
 * Drives the chat screens end to end against a running XMPP server and the app's server. Before
 * each test, two accounts are signed up. One is the app's own user; the other is held by the test
 * on its own Smack connection, whose received message bodies collect in beaInbox. Tests send from
 * either side and then check the chat list rows, the messages stored in app().chatManager, unread
 * counts, toasts, dialogs and notifications. Helpers wrap the repeated steps: connecting the app,
 * sending and receiving JSON bodies, opening a chat, typing, reading rows and picking dropdown
 * items. Most checks poll with waitFor because messages arrive on other threads.
 */
package com.ixlefen.meeting;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixlefen.meeting.activity.BookmarkActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.FriendActionDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fcm.MyFirebaseMessagingService;
import com.ixlefen.meeting.fragment.MessageListFragment;
import com.ixlefen.meeting.fragment.MomentFriendsFragment;
import com.miniram.friendlay.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.ixlefen.meeting.TestSupport.app;
import static com.ixlefen.meeting.TestSupport.screenText;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat over XMPP. The app's signed-in user
 * Ann talks through prosody with Bea, a second signed-up user on a plain Smack connection that
 * speaks XmppClient's format (chat messages with a JSON body: type, content, user).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
    @BeforeClass
    public static void startServer()
    {
        // Called once before any test, so the server exists before accounts are signed up.
        TestSupport.server();
    }

    private MyInfo ann;
    private MyInfo beaAccount;
    private UserInfo bea;
    private XMPPTCPConnection beaConnection;
    /**
     * A concurrent queue, because the Smack listener adds bodies from its own thread while the
     * test polls them from the test thread.
     */
    private final ConcurrentLinkedQueue<String> beaInbox = new ConcurrentLinkedQueue<>();

    @Before
    public void signUpBoth() throws Exception
    {
        // Each test gets two freshly signed-up accounts, so state on the server does not carry
        // between tests.
        beaAccount = TestSupport.signUp("Bea", 1);
        ann = TestSupport.signUp("Ann", 0);
        bea = new UserInfo();
        // Copies Bea's account into a UserInfo through its JSON form, the type the chat screens
        // take in their user_info extra.
        bea.fromJson(beaAccount.toJson());

        // Bea's connection passes each body it receives to beaInbox.add.
        beaConnection = TestSupport.chatClient(beaAccount, beaInbox::add);
    }

    @After
    public void disconnect()
    {
        // @Before opens a new connection for every test, so each one is closed again here.
        beaConnection.disconnect();
    }

    private void connectAnn()
    {
        app().xmppClient.connect();
        // connect returns before the session is up, so the test waits for isConnected before
        // sending anything.
        waitFor(() -> app().xmppClient.isConnected());
    }

    /** Bea sends a message in XmppClient's format, asking for a delivery receipt; its stanza id. */
    private String beaSends(String type, String content) throws Exception
    {
        // Addressed to Ann's bare JID, her user id at the chat.example domain, as a chat-type
        // message.
        Message message = new Message(JidCreate.entityBareFrom(ann.userId + "@chat.example"), Message.Type.chat);
        // Bea's user JSON goes in the body, because the app reads the sender from the body rather
        // than from the JID.
        message.setBody(new JSONObject().put("type", type).put("content", content).put("user", bea.toJson()).toString());
        // The receipt request makes Ann's client answer with a delivery receipt. The block test
        // relies on this to know a message arrived even when the app drops it.
        DeliveryReceiptRequest.addTo(message);
        beaConnection.sendStanza(message);
        // The stanza id is returned so a test can match it against the ids of incoming receipts.
        return message.getStanzaId();
    }

    /** The next message Bea got; checks it comes from Ann with the type. */
    private String beaReceives(String type) throws Exception
    {
        waitFor(() -> !beaInbox.isEmpty());
        // poll takes the oldest body, so successive calls consume Bea's messages in arrival order.
        JSONObject body = new JSONObject(beaInbox.poll());
        assertEquals(type, body.getString("type"));
        // The sender's userId inside the body is compared as an int with Ann's id.
        assertEquals(ann.userId, body.getJSONObject("user").getInt("userId"));
        return body.getString("content");
    }

    private static ActivityController<MessageItemActivity> chatScreen(UserInfo user)
    {
        Intent intent = new Intent(app(), MessageItemActivity.class).putExtra("user_info", user);
        // setup runs create through resume, so the chat is on screen and marks arriving messages
        // as read.
        return Robolectric.buildActivity(MessageItemActivity.class, intent).setup();
    }

    private static MessageItemActivity openChat(UserInfo user)
    {
        return chatScreen(user).get();
    }

    private static void type(Activity activity, String text)
    {
        ((EditText) activity.findViewById(R.id.etMsg)).setText(text);
        activity.findViewById(R.id.btSend).performClick();
    }

    /** The chat rows (date rows left out) as "me:" / "you:" plus type and content. */
    private static String rows(MessageItemActivity chat)
    {
        ListView list = chat.findViewById(R.id.lvNoteList);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            MessageInfo row = (MessageInfo) list.getAdapter().getItem(i);
            // Date rows are skipped. A text from Ann gives "me:0:hello Bea", and an image from Bea
            // gives "you:1:" followed by its URL.
            if (row.type != MessageInfo.TYPE_DATE)
                out.append(row.isMine ? "me:" : "you:").append(row.type).append(':').append(row.content).append('\n');
        }
        return out.toString();
    }

    private static String toast()
    {
        // Returns null after ShadowToast.reset until another toast is shown, which is how tests
        // check that no toast appeared.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String str(int id)
    {
        return app().getString(id);
    }

    /** Picks the item of the chat's dropdown; returns the item's label as the menu showed it. */
    private static String dropdown(MessageItemActivity chat, int item)
    {
        // The dropdown button sits in the action bar's custom view, not in the content layout.
        chat.getSupportActionBar().getCustomView().findViewById(R.id.btDropdown).performClick();
        waitFor(() -> chat.findViewById(item) != null);
        // The label is read before the click because the same item toggles; the add-friend label
        // becomes remove-friend afterwards.
        String label = ((TextView) chat.findViewById(item)).getText().toString();
        chat.findViewById(item).performClick();
        // Waiting for the item to disappear makes sure the menu has closed before the next step
        // opens another.
        waitFor(() -> chat.findViewById(item) == null);
        return label;
    }

    private static ShadowNotificationManager notifications()
    {
        // The shadow of the system notification manager lists every notification the app has
        // posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void textGoesBothWaysThroughProsody() throws Exception
    {
        connectAnn();
        MessageItemActivity chat = openChat(bea);
        // The chat title shows Bea's nickname followed by " (".
        assertTrue(screenText(chat).contains(bea.nickname + " ("));

        type(chat, "hello Bea");
        assertEquals("hello Bea", beaReceives("text"));
        // A successful send clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.etMsg)).getText().toString());

        beaSends("text", "hi Ann");
        waitFor(() -> rows(chat).contains("you:0:hi Ann"));
        // Ann's own text and Bea's reply appear in order, both as type 0.
        assertEquals("me:0:hello Bea\nyou:0:hi Ann\n", rows(chat));
        waitFor(() -> screenText(chat).contains("hi Ann"));

        // Both are stored; Bea's is read at once because her chat is open, so no alert.
        assertEquals(2, app().chatManager.getMessages(bea).size());
        // Bea's message counts as read because her chat was open when it arrived.
        assertEquals(0, app().chatManager.getUnreadCount());
        assertEquals(0, notifications().size());

        // Reopened, the chat shows the stored history.
        chat.finish();
        // A freshly opened chat rebuilds the same rows from the stored history.
        assertEquals("me:0:hello Bea\nyou:0:hi Ann\n", rows(openChat(bea)));
    }

    @Test
    public void historyIsGroupedByDayAndOpensAtTheFirstUnread()
    {
        // 20 read messages from Ann on one day, then 40 unread messages from Bea on the next day.
        for (int i = 0; i < 20; i++)
            app().chatManager.addMessage(new MessageInfo(bea, MessageInfo.TYPE_TEXT, true, "mine " + i, "2024-05-05 10:00:00",
                    MessageInfo.MessageStatus.MessageStatus_Read));
        for (int i = 0; i < 40; i++)
            app().chatManager.addMessage(new MessageInfo(bea, MessageInfo.TYPE_TEXT, false, "yours " + i, "2024-05-06 09:00:00",
                    MessageInfo.MessageStatus.MessageStatus_Unread));

        MessageItemActivity chat = openChat(bea);
        ListView list = chat.findViewById(R.id.lvNoteList);
        // 60 messages plus one date row per day gives 62: index 0 is the first date row, 1 to 20
        // are Ann's, 21 is the second date row and 22 to 61 are Bea's.
        assertEquals(62, list.getAdapter().getCount());
        assertEquals("2024-05-05", ((MessageInfo) list.getAdapter().getItem(0)).regDate);
        assertEquals("2024-05-06", ((MessageInfo) list.getAdapter().getItem(21)).regDate);
        assertEquals(MessageInfo.TYPE_DATE, ((MessageInfo) list.getAdapter().getItem(21)).type);
        // The list scrolls to position 22, the first unread row, just after the second date row.
        waitFor(() -> list.getFirstVisiblePosition() == 22);
        // Opening the chat marks every unread message as read.
        assertEquals(0, app().chatManager.getUnreadCount());
    }

    @Test
    public void harmlessMistakesShowTheirToasts()
    {
        // Not connected: the text stays for another try.
        MessageItemActivity chat = openChat(bea);
        type(chat, "");
        // An empty text is refused with a toast before any connection check.
        assertEquals(str(R.string.msg_input_chat_message), toast());
        type(chat, "are you there?");
        // The app was never connected, so sending shows the connect-failed toast, keeps the text
        // and stores nothing.
        assertEquals(str(R.string.msg_xmpp_connect_failed), toast());
        assertEquals("are you there?", ((EditText) chat.findViewById(R.id.etMsg)).getText().toString());
        assertEquals(0, app().chatManager.getMessages(bea).size());

        // User id 0 (the admin) takes no text and no photo.
        MessageItemActivity adminChat = openChat(new UserInfo());
        // Resets the toast record, so the next check sees only the toast from the admin chat.
        ShadowToast.reset();
        // new UserInfo() is the admin chat here, as user id 0.
        type(adminChat, "hello");
        assertEquals(str(R.string.msg_input_chat_admin), toast());
        ShadowToast.reset();
        adminChat.findViewById(R.id.btMore).performClick();
        // For user id 0 the more button shows the admin toast instead of the photo menu, so no
        // alert dialog ever opens.
        assertEquals(str(R.string.msg_input_chat_admin), toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void photoAndEmoticonGoBothWays() throws Exception
    {
        connectAnn();
        // The controller is kept so the test can later pause, stop and destroy the chat and check
        // the cleanup.
        ActivityController<MessageItemActivity> chatScreen = chatScreen(bea);
        MessageItemActivity chat = chatScreen.get();
        ShadowActivity screen = shadowOf(chat);

        // Photo: gallery, crop, upload to the app server, then its URL over XMPP.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.findViewById(R.id.btMore).performClick();
        // The more button opens a list dialog; item 1 starts the gallery pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(app().getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            // Writes a 40 by 30 JPEG into the cache directory to serve as the picked photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning the file's URI as the pick result makes the chat start the cropper for result.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        // The cropper is only created. Its result code and intent are then fed back to the chat as
        // the crop result.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        screen.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The path of the cropped file, taken from the crop result, has to exist until the chat is
        // destroyed.
        File cropped = new File(CropImage.getActivityResult(shadowOf(cropper).getResultIntent()).getUri().getPath());
        assertTrue(cropped.exists());
        String photoUrl = beaReceives("image");
        // The photo is uploaded to the app server first, and only its URL, under the server's
        // files/3/ path, goes over XMPP as type image.
        assertTrue(photoUrl, photoUrl.startsWith(TestSupport.server().getBaseUrl() + "files/3/"));
        waitFor(() -> rows(chat).contains("me:1:" + photoUrl));

        // Emoticon: the panel pages the server's list; a tap previews it, Send sends it.
        waitFor(() -> ((android.support.v4.view.ViewPager) chat.findViewById(R.id.container)).getAdapter() != null);
        // The emoticon pager gets its adapter only after the server's list has loaded, so the
        // panel is opened after that.
        chat.findViewById(R.id.btEmoticon).performClick();
        waitFor(() -> chat.findViewById(R.id.imageView2) != null);
        chat.findViewById(R.id.imageView2).performClick();
        // Tapping an emoticon shows a preview instead of sending it.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rlEmoticonView).getVisibility());
        chat.findViewById(R.id.btSend).performClick();
        String emoticonUrl = beaReceives("emoticon");
        // Send sends the previewed emoticon's URL, which ends in /emoticons/ followed by a number
        // and .png, and hides the preview.
        assertTrue(emoticonUrl, emoticonUrl.matches(".*/emoticons/\\d+\\.png"));
        assertEquals(View.GONE, chat.findViewById(R.id.rlEmoticonView).getVisibility());
        // Back closes the panel first.
        chat.onBackPressed();
        // With the panel open, back closes the panel and leaves the chat running.
        assertEquals(View.GONE, chat.findViewById(R.id.llEmoticon).getVisibility());
        assertFalse(chat.isFinishing());

        // Bea answers with a photo and then an emoticon.
        beaSends("image", photoUrl);
        // Each wait keys on the row type, 1 for Bea's image and 2 for her emoticon.
        waitFor(() -> rows(chat).contains("you:1:"));
        beaSends("emoticon", emoticonUrl);
        waitFor(() -> rows(chat).contains("you:2:"));
        // Ann's two rows come first, then Bea's two, in the order they arrived.
        assertEquals("me:1:" + photoUrl + "\nme:2:" + emoticonUrl + "\nyou:1:" + photoUrl + "\nyou:2:" + emoticonUrl + "\n",
                rows(chat));
        assertEquals(4, app().chatManager.getMessages(bea).size());

        // Closing the chat removes the picked file.
        chatScreen.pause().stop().destroy();
        // Destroying the chat deletes the cropped file it made.
        assertFalse(cropped.exists());
    }

    @Test
    public void friendAndBlockTogglesHold() throws Exception
    {
        connectAnn();
        MessageItemActivity chat = openChat(bea);

        assertEquals(str(R.string.chat_menu_add_friend), dropdown(chat, R.id.btAddFriend));
        // Adding a friend shows a toast and stores Bea as a friend.
        assertEquals(str(R.string.message_item_friend_add_toast), toast());
        assertTrue(app().chatManager.isFriend(bea));
        ShadowToast.reset();
        assertEquals(str(R.string.chat_menu_remove_friend), dropdown(chat, R.id.btAddFriend));
        // Removing a friend through the same item shows no toast.
        assertNull(toast());
        assertFalse(app().chatManager.isFriend(bea));

        // The profile card's friend button toggles too, with a toast each way.
        chat.findViewById(R.id.btVideoCall).performClick();
        // The video-call button opens Bea's profile card as a fragment, which the test waits for.
        waitFor(() -> !chat.getSupportFragmentManager().getFragments().isEmpty());
        View card = chat.getSupportFragmentManager().getFragments().get(0).getView();
        card.findViewById(R.id.btAddFriend).performClick();
        // On the profile card, both adding and removing a friend show a toast, each with its own
        // text.
        assertEquals(str(R.string.dialog_profile_04), toast());
        assertTrue(app().chatManager.isFriend(bea));
        // Runs the main thread's pending tasks between the two clicks, so the first toggle has
        // settled before the second.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        card.findViewById(R.id.btAddFriend).performClick();
        assertEquals(str(R.string.dialog_profile_03), toast());
        assertFalse(app().chatManager.isFriend(bea));
        ((DialogFragment) chat.getSupportFragmentManager().getFragments().get(0)).dismiss();

        assertEquals(str(R.string.chat_menu_block), dropdown(chat, R.id.btUserBlock));
        assertEquals(str(R.string.message_item_block_add_toast), toast());
        // Blocking shows a toast and stores Bea as blocked.
        assertTrue(app().chatManager.isBlocked(bea));

        // A blocked user's message is dropped; Ann's client has answered its receipt request by
        // the time Bea sees the receipt.
        ConcurrentLinkedQueue<String> receipts = new ConcurrentLinkedQueue<>();
        // Collects the stanza ids of the receipts Bea receives.
        DeliveryReceiptManager.getInstanceFor(beaConnection).addReceiptReceivedListener((from, to, id, receipt) -> receipts.add(id));
        String blocked = beaSends("text", "let me in");
        // The receipt for the blocked message shows that Ann's client received it; the final rows
        // check shows it was never stored or shown.
        waitFor(() -> receipts.contains(blocked));

        ShadowToast.reset();
        assertEquals(str(R.string.chat_menu_unblock), dropdown(chat, R.id.btUserBlock));
        // Unblocking shows no toast.
        assertNull(toast());
        assertFalse(app().chatManager.isBlocked(bea));
        beaSends("text", "thanks");
        waitFor(() -> rows(chat).contains("thanks"));
        // Only the message sent after the unblock appears; the blocked one is not replayed.
        assertEquals("you:0:thanks\n", rows(chat));
    }

    @Test
    public void translateIsNotImplementedAndDeleteEmptiesTheConversation() throws Exception
    {
        connectAnn();
        MessageItemActivity chat = openChat(bea);
        beaSends("text", "guten Tag");
        // The chat must show Bea's message before the delete, so there is something to remove.
        waitFor(() -> screenText(chat).contains("guten Tag"));

        chat.findViewById(R.id.btTranslate).performClick();
        assertEquals(str(R.string.common_not_implemented_yet), toast());

        dropdown(chat, R.id.btMsgDelete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming the delete dialog clears the rows, the stored messages and the conversation
        // from the recent list.
        confirm.findViewById(R.id.btOk).performClick();
        assertEquals("", rows(chat));
        assertTrue(app().chatManager.getMessages(bea).isEmpty());
        // getRecentMessages(0, 50) is the first page of recent conversations, which no longer
        // holds this one.
        assertTrue(app().chatManager.getRecentMessages(0, 50).isEmpty());
    }

    @Test
    public void bookmarksListConversationsAndSendNotes() throws Exception
    {
        connectAnn();
        beaSends("text", "hello from Bea");
        // The unread count reaching 1 shows the message has been stored before the bookmarks
        // screen opens.
        waitFor(() -> app().chatManager.getUnreadCount() == 1);

        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        waitFor(() -> screenText(bookmarks).contains(bea.nickname));

        // The row's note button: an empty note is refused, a note goes to Bea and is stored.
        bookmarks.findViewById(R.id.btNote).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        // The row's note button opens a FriendActionDialog.
        assertTrue(note instanceof FriendActionDialog);
        note.findViewById(R.id.btSend).performClick();
        // An empty note is refused with the same toast as an empty chat text.
        assertEquals(str(R.string.msg_input_chat_message), toast());
        ((EditText) note.findViewById(R.id.etNote)).setText("see you at 8");
        note.findViewById(R.id.btSend).performClick();
        assertEquals("see you at 8", beaReceives("text"));
        assertEquals(str(R.string.chat_note_sent), toast());
        // A sent note shows a toast and closes the dialog.
        assertFalse(note.isShowing());
        // Index 1, because index 0 is Bea's earlier message.
        assertEquals("see you at 8", app().chatManager.getMessages(bea).get(1).content);

        // Its chat button opens the chat; the row's video button opens the profile card.
        bookmarks.findViewById(R.id.btNote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btChat).performClick();
        // The dialog's chat button starts MessageItemActivity with Bea's UserInfo in the user_info
        // extra.
        Intent next = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(MessageItemActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bea.userId, ((UserInfo) next.getSerializableExtra("user_info")).userId);
        bookmarks.findViewById(R.id.btVideo).performClick();
        Fragment friendsTab = bookmarks.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> friendsTab.getChildFragmentManager().getFragments().size() == 1);
        // The row's video button opens the profile dialog as a child fragment of the tab in the
        // container.
        assertTrue(friendsTab.getChildFragmentManager().getFragments().get(0) instanceof UserProfileDialog);

        // Each scroll to the end loads the next 50 conversations, past the second page too.
        for (int i = 1; i <= 120; i++)
        {
            UserInfo user = new UserInfo();
            user.userId = bea.userId + i;
            // 120 more chat rooms with ids after Bea's, making 121 conversations in all.
            app().chatManager.addChatRoom(user);
        }
        // A new BookmarkActivity, so it loads the list from the first page again.
        RecyclerView paged = Robolectric.buildActivity(BookmarkActivity.class).setup().get().findViewById(R.id.list);
        for (int page = 0; page < 2; page++)
        {
            TestSupport.layout(paged);
            // Each pass lays the list out and scrolls far past the end, which loads the next 50.
            // Starting from the first 50, two passes give 100 and then all 121.
            paged.scrollBy(0, 1000000);
        }
        assertEquals(121, paged.getAdapter().getItemCount());

        // A note from inside the chat shows there at once; the dialog offers no chat button there.
        MessageItemActivity chat = openChat(bea);
        dropdown(chat, R.id.btMsgSend);
        Dialog inChat = ShadowDialog.getLatestDialog();
        // Opened from inside the chat, the note dialog hides its chat button.
        assertEquals(View.GONE, inChat.findViewById(R.id.btChat).getVisibility());
        ((EditText) inChat.findViewById(R.id.etNote)).setText("or at 9");
        inChat.findViewById(R.id.btSend).performClick();
        assertEquals("or at 9", beaReceives("text"));
        // The note sent from the dialog shows at once as the chat's last row.
        assertTrue(rows(chat).endsWith("me:0:or at 9\n"));

        // A note to user id 0 is refused.
        FriendActionDialog adminNote = new FriendActionDialog(bookmarks, new UserInfo());
        adminNote.show();
        ((EditText) adminNote.findViewById(R.id.etNote)).setText("hi");
        adminNote.findViewById(R.id.btSend).performClick();
        // A note to user id 0 gets the same admin toast as a chat text.
        assertEquals(str(R.string.msg_input_chat_admin), toast());

        // The moment tab shows the moments of moment friends.
        String title = "Beach day " + bea.userId;
        // Bea creates the moment with her own token; the title includes her user id, so it matches
        // only this run's moment.
        app().net.createMoment(app(), beaAccount.token, 0, title, "", "sunny", null);
        // Waits until the server's moments records hold the new title before opening the tab.
        waitFor(() -> TestSupport.server().store().records("moments").stream().anyMatch(m -> title.equals(m.get("title"))));
        app().chatManager.addFriend(bea);
        // Bea is added as a friend and then updated with true before the moment tab opens.
        app().chatManager.updateFriend(bea, true);
        bookmarks.findViewById(R.id.btMomentFriends).performClick();
        waitFor(() -> screenText(bookmarks).contains(title));
        assertTrue(bookmarks.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MomentFriendsFragment);
    }

    @Test
    public void messagesTabAndBadgeFollowUnreadMessages() throws Exception
    {
        // No connectAnn here: MainActivity connects the app on its own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> app().xmppClient.isConnected());
        TextView badge = main.findViewById(R.id.tvUnreadCount);
        // With no unread messages, the badge is invisible rather than showing 0.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        beaSends("text", "one");
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
        // The second message is an image, and it raises the badge to 2.
        beaSends("image", TestSupport.server().getBaseUrl() + "emoticons/0.png");
        waitFor(() -> "2".contentEquals(badge.getText()));
        // Two messages still leave a single notification, titled with Bea's nickname and using
        // message_list_01 as its text.
        assertEquals(1, notifications().size());
        Notification alert = notifications().getAllNotifications().get(0);
        assertEquals(str(R.string.message_list_01), shadowOf(alert).getContentText().toString());
        assertTrue(shadowOf(alert).getContentTitle().toString().startsWith(bea.nickname));

        // The Messages tab lists the conversation with its unread count and preview.
        main.findViewById(R.id.navigation_message).performClick();
        // The tab click swaps the fragment in the container to the message list.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof MessageListFragment);
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.fm_container).getView().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("2", ((TextView) row.findViewById(R.id.tvUnreadCount)).getText().toString());
        // The row shows its own unread count, 2, and a preview that starts with message_list_01.
        assertTrue(((TextView) row.findViewById(R.id.tvLastMsg)).getText().toString().startsWith(str(R.string.message_list_01)));

        // A tap opens the chat, which reads the messages; a message there raises no alert.
        row.performClick();
        // Tapping the row starts the chat with Bea's UserInfo in user_info.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(bea.userId, ((UserInfo) next.getSerializableExtra("user_info")).userId);
        ActivityController<MessageItemActivity> chat = Robolectric.buildActivity(MessageItemActivity.class, next).setup();
        // Opening the chat reads both messages, so the unread count drops to 0.
        assertEquals(0, app().chatManager.getUnreadCount());
        beaSends("text", "three");
        waitFor(() -> rows(chat.get()).contains("three"));
        // A message arriving while the chat is open leaves the notification as it was.
        assertEquals(str(R.string.message_list_01), shadowOf(notifications().getAllNotifications().get(0)).getContentText().toString());
        chat.pause().stop().destroy();
        waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        // Once the chat is gone, the badge returns to invisible and the row's count to GONE.
        waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.tvUnreadCount)).getVisibility() == View.GONE);

        // 100 unread or more: the badge shows "+99" and the row "99+".
        for (int i = 0; i < 100; i++)
            app().chatManager.addMessage(bea, MessageInfo.TYPE_TEXT, false, "spam " + i, 0);
        EventBus.getDefault().post(new AppEvents.MsgBoxUpdateEvent(null));
        waitFor(() -> "+99".contentEquals(badge.getText()));
        // At 100 or more unread, the badge shows "+99" and the row shows "99+".
        waitFor(() -> "99+".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tvUnreadCount)).getText()));
    }

    @Test
    public void conversationRowsShowStatusInOrderAndFavourites()
    {
        // meetingStatus wins; a woman needs isAvailable, a man also more than 2000 points; then online.
        int[][] states = { { 1, 1, 1, 1, 0 }, { 0, 1, 1, 1, 0 }, { 0, 0, 1, 1, 2000 }, { 0, 0, 0, 0, 0 } };
        int[] expected = { R.string.message_list_03, R.string.message_list_04, R.string.message_list_05, R.string.message_list_06 };
        for (int i = 0; i < states.length; i++)
        {
            UserInfo user = new UserInfo();
            user.userId = 100 + i;
            user.nickname = "U" + i;
            user.meetingStatus = states[i][0];
            user.gender = states[i][1];
            user.isAvailable = states[i][2] == 1;
            user.online = states[i][3] == 1;
            user.point = states[i][4];
            app().chatManager.addChatRoom(user);
            // Only U3 is a friend, so only its name ends with a heart.
            if (i == 3)
                app().chatManager.addFriend(user);
        }

        // The type 1 extra opens MainActivity on the Messages tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("type", 1)).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof MessageListFragment);
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.fm_container).getView().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 4);
        for (int i = 0; i < 4; i++)
        {
            // Newest first; a conversation without messages shows no preview.
            View row = list.getChildAt(3 - i);
            String name = ((TextView) row.findViewById(org.appspot.apprtc.R.id.tvNickname)).getText().toString();
            assertTrue(name, name.startsWith("U" + i + "(") && name.endsWith(" \u2665") == (i == 3));
            assertEquals(str(expected[i]), ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
            // These chat rooms were only added and hold no messages, so the preview is empty.
            assertEquals("", ((TextView) row.findViewById(R.id.tvLastMsg)).getText().toString());
        }
    }

    private static RemoteMessage push(String type, String data)
    {
        Map<String, String> fields = new HashMap<>();
        // Fields of a push from the server_message topic; the service reads the type, title,
        // message and optional data from them.
        fields.put("from", "/topics/server_message");
        fields.put("type", type);
        fields.put("title", "Friendlay");
        fields.put("message", "You have a message");
        if (data != null)
            fields.put("data", data);
        return new RemoteMessage(fields);
    }

    @Test
    public void pushesStoreChatMessagesAndReconnect() throws Exception
    {
        // The service is set up directly, and pushes are fed to its onMessageReceived.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        assertFalse(app().xmppClient.isConnected());
        // A type "100" push with no data makes the app connect to XMPP.
        service.onMessageReceived(push("100", null));
        waitFor(() -> app().xmppClient.isConnected());

        // Tapping a type 1 notice opens the Messages tab, which then shows the pushed message.
        Intent notice = new Intent(app(), MainActivity.class).putExtra("type", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, notice).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof MessageListFragment);
        TextView badge = main.findViewById(R.id.tvUnreadCount);
        // The data carries the sender's user JSON under user_info and the text under message.
        String data = new JSONObject().put("user_info", bea.toJson()).put("message", "from the server").toString();
        // A type "2" push stores the text as an unread message from Bea, raises the badge to 1 and
        // posts one notification.
        service.onMessageReceived(push("2", data));
        assertEquals(1, app().chatManager.getUnreadCount());
        waitFor(() -> "1".contentEquals(badge.getText()));
        assertEquals(1, notifications().size());
        waitFor(() -> screenText(main).contains("from the server"));

        // Malformed pushes are dropped.
        service.onMessageReceived(push("abc", data));
        // A non-numeric type and data that is not JSON are both dropped, so only one message stays
        // stored.
        service.onMessageReceived(push("2", "{not json"));
        assertEquals(1, app().chatManager.getMessages(bea).size());

        // With Bea's chat open the pushed message shows there, already read.
        MessageItemActivity chat = openChat(bea);
        service.onMessageReceived(push("9", data));
        // A type "9" push also stores the message. With Bea's chat open it appears there at once,
        // after the first pushed copy.
        assertEquals("you:0:from the server\nyou:0:from the server\n", rows(chat));
        // It is stored already read, so the unread count goes back to 0.
        assertEquals(0, app().chatManager.getUnreadCount());
    }
}
