/*
 * Drives MainActivity against the shared app server from TestSupport to check how points are
 * earned and shown: Google Play purchases on the Charge tab, the Facebook page like and share
 * rewards, the KakaoTalk invite, and pushes handled by MyFirebaseMessagingService. Each test signs
 * a fresh user up through main() and reads the balance both from the server's Store and from the
 * screen. waitFor runs the main looper until Net's asynchronous answers have arrived. Toasts are
 * the main visible result, so ShadowToast is reset before steps whose toast count is checked.
 */
package com.ixlefen.meeting;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.messaging.RemoteMessage;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.dialog.FacebookDialog;
import com.ixlefen.meeting.fcm.MyFirebaseMessagingService;
import com.ixlefen.meeting.fragment.ChargeFragment;
import com.ixlefen.meeting.fragment.MessageListFragment;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import appserver.AppServer;
import appserver.Store;

import static com.ixlefen.meeting.TestSupport.app;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Points and sharing: the Charge tab, Google Play purchases, Facebook, KakaoTalk and push notices. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest
{
    /**
     * Starts the shared server before any test builds an activity, so the system properties that
     * point the app at it are already set; TestSupport.server() creates it only once per JVM, so
     * every class reuses the same store.
     */
    @BeforeClass
    public static void startServer()
    {
        TestSupport.server();
    }

    /** MainActivity of a new signed-in user, without the tutorial and the event prompt. */
    private static ActivityController<MainActivity> main()
    {
        // Signs up a fresh account for each test; TestSupport adds a nanoTime suffix to the e-mail
        // address, so repeated sign-ups never collide.
        TestSupport.signUp("Penny", 0);
        // Stores the largest possible day_after in each preference file; commit() writes
        // synchronously, so the values are in place before MainActivity is created below.
        app().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putLong("day_after", Long.MAX_VALUE).commit();
        app().getSharedPreferences("profile_event_dialog", Context.MODE_PRIVATE).edit().putLong("day_after", Long.MAX_VALUE).commit();
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With a condition that is already true, waitFor idles the main looper exactly once,
        // flushing the tasks the activity posted during setup.
        waitFor(() -> true);
        return controller;
    }

    /**
     * Taps the Charge item and returns the view of the fragment that takes over the container; the
     * wait is needed because the fragment transaction runs on a later looper pass.
     */
    private static View chargeTab(MainActivity main)
    {
        main.findViewById(R.id.navigation_charge).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof ChargeFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.fm_container).getView();
    }

    private static int serverPoint()
    {
        Store store = TestSupport.server().store();
        // Holds the store's monitor, the same one randomMatchPairsTwoUsers holds while walking the
        // rooms, so this read never interleaves with such a walk.
        synchronized (store)
        {
            return Store.i(store.user(app().myInfo.userId), "point");
        }
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    private static void waitForToast(String text)
    {
        try
        {
            // String.valueOf turns "no toast yet" into the text "null", so the comparison never
            // throws while polling.
            waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        }
        catch (AssertionError e)
        {
            // On timeout the check is repeated as assertEquals, so the failure shows the expected
            // and the latest toast text rather than only "timed out".
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    private static String points(int point)
    {
        // Uses the default locale's grouping so comparisons with the labels match, e.g. 12345
        // becomes "12,345" under an English default locale.
        return NumberFormat.getNumberInstance().format(point);
    }

    @Test
    public void chargeTabPurchaseIsVerifiedCreditedOnceAndBillingFailuresAreShown()
    {
        MainActivity main = main().get();
        View charge = chargeTab(main);
        int before = serverPoint();
        // The Charge tab shows the server balance; without the ko qualifier the AdSync and Tnk
        // rows stay invisible.
        assertEquals(points(before), text(charge.findViewById(R.id.tvMyPoint)));
        assertEquals(View.INVISIBLE, charge.findViewById(R.id.llItemAdSync).getVisibility());
        assertEquals(View.INVISIBLE, charge.findViewById(R.id.llItemTnk).getVisibility());

        // Google Play is absent: the row only says billing is unavailable
        charge.findViewById(R.id.llItem3).performClick();
        assertEquals(main.getString(R.string.charge_iap_unavailable), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Billing error 1 shows nothing, while 6 shows the purchase-failed toast; the reset above
        // makes the zero count mean nothing new appeared.
        main.onBillingError(1, null);
        assertEquals(0, ShadowToast.shownToastCount());
        main.onBillingError(6, null);
        assertEquals(main.getString(R.string.charge_iap_purchase_failed), ShadowToast.getTextOfLatestToast());

        // the billing handler delivers a purchase of point_03: verified by the server, then credited
        String order = "GPA.test-" + System.nanoTime();
        // nanoTime keeps the order id unique within the run, so the server, whose store lives for
        // the whole JVM, has not credited this order before.
        TransactionDetails details = new TransactionDetails(new PurchaseInfo("{\"orderId\":\"" + order
                + "\",\"productId\":\"point_03\",\"purchaseToken\":\"tok\",\"purchaseTime\":1}", "sig"));
        // Hands the purchase to the activity the way the billing handler would; the server then
        // verifies and credits it.
        main.onProductPurchased("point_03", details);
        // The expected credit comes from the server's own pack table: if point_03 were 1000 and
        // before 0, the toast, server, myInfo and tvMyPoint would all have to show 1000.
        int pack = AppServer.POINT_PACKS.get("point_03");
        waitForToast(String.format(main.getString(R.string.charge_06), points(pack)));
        assertEquals(before + pack, serverPoint());
        assertEquals(before + pack, app().myInfo.point);
        assertEquals(points(before + pack), text(charge.findViewById(R.id.tvMyPoint)));

        // the same order verified again (an unconsumed purchase at start-up) credits nothing
        main.onProductPurchased("point_03", details);
        // The repeated order is answered with zero points: the toast is formatted with points(0),
        // and the server balance stays at before + pack.
        waitForToast(String.format(main.getString(R.string.charge_06), points(0)));
        assertEquals(before + pack, serverPoint());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanChargeTabOpensAdSync()
    {
        // With the ko qualifier, the AdSync row is visible, and tapping it opens an AlertDialog
        // titled charge_05; the single looper pass lets the posted dialog show first.
        View charge = chargeTab(main().get());
        View adSync = charge.findViewById(R.id.llItemAdSync);
        assertEquals(View.VISIBLE, adSync.getVisibility());
        adSync.performClick();
        waitFor(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(charge.getContext().getString(R.string.charge_05), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void facebookPageLikeAndUnlikeAreCreditedWhenTheDialogCloses()
    {
        MainActivity main = main().get();
        View charge = chargeTab(main);
        int before = serverPoint();
        // Reset so toasts from opening the screen cannot count against the zero-toast check after
        // a plain dismiss.
        ShadowToast.reset();

        // closing without a like or unlike sends nothing
        page(charge).dismiss();
        waitFor(() -> true);
        assertEquals(0, ShadowToast.shownToastCount());

        // The first intercepted request is a page fan URL; dismissing the dialog then credits
        // FACEBOOK_LIKE_POINT on the server and in myInfo, and facebook_01 is formatted with that
        // amount.
        like(charge, "https://m.facebook.com/a/profile.php?fan&id=123456789012345");
        waitForToast(String.format(main.getString(R.string.facebook_01), AppServer.FACEBOOK_LIKE_POINT));
        assertEquals(before + AppServer.FACEBOOK_LIKE_POINT, serverPoint());
        assertEquals(before + AppServer.FACEBOOK_LIKE_POINT, app().myInfo.point);

        // The second request is an unlike: its toast carries the negative amount, and the balance
        // falls back, e.g. before 0, plus 100, minus 100, gives 0.
        like(charge, "https://m.facebook.com/a/like.php?ul=1&perm&ifab&ft_ent_identifier=123456789012345");
        waitForToast(String.format(main.getString(R.string.facebook_02), -AppServer.FACEBOOK_LIKE_POINT));
        assertEquals(before, serverPoint());
    }

    /** The Facebook page dialog opened from the Charge tab, once it is on screen. */
    private static FacebookDialog page(View charge)
    {
        charge.findViewById(R.id.llItemFbLike).performClick();
        waitFor(() -> true);
        FacebookDialog dialog = (FacebookDialog) ShadowDialog.getLatestDialog();
        // The decor view must be attached, so the dialog really reached the screen before the
        // caller touches its WebView.
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        return dialog;
    }

    /** Opens the page, lets it request url, and closes the dialog. */
    private static void like(View charge, String url)
    {
        FacebookDialog dialog = page(charge);
        WebView page = dialog.findViewById(R.id.wv_content);
        // The dialog must first have loaded the page carrying the same numeric id as the URLs the
        // tests feed in.
        assertEquals("https://m.facebook.com/123456789012345", shadowOf(page).getLastLoadedUrl());
        // Calls the client's interception hook directly, as if the page had requested the URL,
        // because Robolectric's WebView loads no content.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url);
        // Dismissing the dialog is what triggers the credit or debit checked by the caller.
        dialog.dismiss();
    }

    @Test
    public void facebookShareCreditsOncePerDayThenOpensTheShareSheet()
    {
        MainActivity main = main().get();
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET);
        int before = serverPoint();
        main.findViewById(R.id.nav_facebook).performClick();
        // Waits for both the server credit and the started share activity, in whichever order they
        // arrive; e.g. before 0 and a 50-point share needs a server balance of 50 and a started
        // activity.
        waitFor(() -> serverPoint() == before + AppServer.FACEBOOK_SHARE_POINT
                && shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("P : " + points(before + AppServer.FACEBOOK_SHARE_POINT), text(main.findViewById(R.id.tvPoint)));
        // getNextStartedActivity consumes the share intent, so the assertNull after the second tap
        // sees only what that tap started.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        // The shared link travels in the method-args bundle under params, key link.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.videochat", share
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));

        main.findViewById(R.id.nav_facebook).performClick();
        // A second tap the same day only toasts; the balance and the queue of started activities
        // stay unchanged.
        waitForToast("You have already received today's share points.");
        assertEquals(before + AppServer.FACEBOOK_SHARE_POINT, serverPoint());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void kakaoInviteFailsWithoutKakaoTalkAndCarriesTheReferrerWithIt()
    {
        MainActivity main = main().get();
        main.findViewById(R.id.nav_share).performClick();
        // With no activity handling the kakaolink scheme, the invite fails with this combined
        // Korean and English message.
        assertEquals("카카오톡 공유에 실패하였습니다.KakaoTalk is not installed.", ShadowToast.getTextOfLatestToast());

        // Registers a VIEW activity for the kakaolink scheme; the DEFAULT category is needed
        // because implicit intents passed to startActivity only match filters that declare it.
        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Link");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("kakaolink");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(talk);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(talk, filter);
        main.findViewById(R.id.nav_share).performClick();
        Uri link = shadowOf(main).getNextStartedActivity().getData();
        // The started intent's data is the kakaolink URI; template_args carry the referrer
        // kakaolink#<userId># percent-encoded, %23 being '#'.
        assertEquals(main.getString(R.string.kakao_share_template_id), link.getQueryParameter("template_id"));
        assertTrue(link.getQueryParameter("template_args").contains(
                "referrer=kakaolink%23" + app().myInfo.userId + "%23"));
    }

    private static void push(Context context, String type, String title, String data)
    {
        // Builds a data-only message: type selects the handling, message is derived from the title
        // (title "Notice" gives "Notice text"), and data is left out when null.
        Map<String, String> message = new HashMap<>();
        message.put("type", type);
        message.put("title", title);
        message.put("message", title + " text");
        if (data != null)
        {
            message.put("data", data);
        }
        // setupService creates the service through its lifecycle; onMessageReceived then runs
        // directly on the test thread.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void pushNoticesOpenTheAppAndTypeOneTheMessagesTab() throws Exception
    {
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // An unknown type posts no notification at all.
        push(main, "abc", "Dropped", null);
        assertEquals(0, shadowOf(manager).size());

        push(main, "1", "New message", null);
        Notification notice = shadowOf(manager).getNotification(1);
        assertEquals("New message", shadowOf(notice).getContentTitle().toString());
        // Sending the content intent records a start of MainActivity; the intent is then given
        // both to the running activity and to a new one, and both must switch to the messages tab.
        notice.contentIntent.send();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // newIntent covers a screen that is already open; the separate build below covers a cold
        // start from the notice.
        controller.newIntent(open);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof MessageListFragment);
        MainActivity started = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor(() -> started.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof MessageListFragment);

        push(main, "10", "Notice", null);
        // Type 10 reuses notification id 1, so it replaces the message notice; its intent carries
        // the type as an int extra.
        notice = shadowOf(manager).getNotification(1);
        assertEquals("Notice", shadowOf(notice).getContentTitle().toString());
        assertEquals(10, shadowOf(notice.contentIntent).getSavedIntent().getIntExtra("type", -1));
    }

    @Test
    public void pushUpdatesPointsAndPhotoAndLandsInTheInbox()
    {
        MainActivity main = main().get();
        // Every payload below carries this record as user_info.
        String sender = "{\"userId\":0,\"nickname\":\"Admin\"}";

        // Type 8 with new_point sets the balance outright in memory, in the saved MyInfo and on
        // tvPoint, and adds one unread item.
        push(main, "8", "Points", "{\"user_info\":" + sender + ",\"message\":\"You got points\",\"new_point\":7777}");
        assertEquals(7777, app().myInfo.point);
        assertEquals(7777, MyInfo.load(app()).point);
        assertEquals("P : " + points(7777), text(main.findViewById(R.id.tvPoint)));
        assertEquals("1", text(main.findViewById(R.id.tvUnreadCount)));

        String photo = TestSupport.server().getBaseUrl() + "files/reviewed.jpg";
        // Type 6 with profile_image saves the photo and starts loading it into the profile image,
        // whose loading URI begins with the URL; unread rises to 2.
        push(main, "6", "Photo", "{\"user_info\":" + sender + ",\"message\":\"Photo approved\",\"profile_image\":\"" + photo + "\"}");
        assertEquals(photo, MyInfo.load(app()).photo);
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) main.findViewById(R.id.iv_profile_image)).startsWith(photo));
        assertEquals("2", text(main.findViewById(R.id.tvUnreadCount)));

        // a malformed payload still notifies but changes nothing
        push(main, "8", "Broken", "not json");
        assertEquals(7777, app().myInfo.point);
        assertEquals("2", text(main.findViewById(R.id.tvUnreadCount)));
    }

    @Test
    public void pushOfTypeHundredReconnectsTheChat()
    {
        // Signing up alone leaves the app's XMPP client disconnected.
        TestSupport.signUp("Rita", 1);
        assertFalse(app().xmppClient.isConnected());
        // A type 100 push with no title or data is enough to make the client connect; waitFor
        // allows up to ten seconds.
        push(app(), "100", null, null);
        waitFor(() -> app().xmppClient.isConnected());
    }
}
