/*
 * Exercises an offerwall SDK and a banner-ad client under Robolectric, checking what a user or
 * host app sees and what reaches the servers behind them. Class setup starts TestSupport's app
 * server and a loopback HTTP server answered by AdNetworkApi, whose every request is logged in
 * adRequests. Before each test, reflection drops DPAD's part database and PreferenceUtil's cached
 * utilities, because they outlive each test's new application. Helpers open DPADOfferwallActivity,
 * lay out its RecyclerView to find rows by title, tap buttons and dialog answers, and register
 * installed packages. Answer and Probe record asynchronous callbacks that the tests poll with
 * waitFor.
 */
package com.ixlefen.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.offerwall.AdComCallBack;
import com.allavan.offerwall.AdListCallBack;
import com.allavan.offerwall.AdPartCallBack;
import com.allavan.offerwall.DPAD;
import com.allavan.offerwall.DPADOfferwallActivity;
import com.allavan.offerwall.DPADQaActivity;
import com.allavan.offerwall.DPDetailDialog;
import com.allavan.offerwall.DpadQaLayout;
import com.allavan.offerwall.R;
import com.allavan.offerwall.bean.DPAdInfo;
import com.allavan.offerwall.bean.HistoryInfo;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cyririx.volleyhelper.LruBitmapCache;
import com.cyririx.volleyhelper.VolleyHelper;
import com.cyririx.volleyhelper.base.BaseRequest;
import com.cyririx.volleyhelper.imp.CallBackListener;
import com.ixlefen.meeting.activity.MainActivity;
import com.jaldarix.baselib.PreferenceUtil;
import com.jaldarix.baselib.frame.api.DPAdInit_API;
import com.jaldarix.baselib.frame.base.BaseJsonApi;
import com.jaldarix.baselib.frame.db.DB_Offerwall_PartAds;
import com.sun.net.httpserver.HttpServer;
import com.velretia.ad.util.ApiClient;
import com.velretia.ad.util.model.AdConfig;
import com.velretia.ad.util.model.BannerAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import appserver.AdNetworkApi;
import appserver.Store;

import static com.ixlefen.meeting.TestSupport.app;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offerwall SDK from the Charge tab and as a host app calls it, and the banner ad utility. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest
{
    /**
     * Titles must equal a row's dpad_item_title text exactly, since row() matches with
     * contentEquals; the trailing comments give each offer's kind and the button text checked in
     * listNeedsConsent.
     */
    private static final String QUEST = "Install Sample Quest";   // cpi, 500P, package below
    private static final String SHOP = "Join Sample Shop";        // cpa, 1,000P
    private static final String NEWS = "Visit Sample News";       // cpc, "Coupon"
    private static final String QUEST_PACKAGE = "com.example.samplequest";

    /** Requests that reached the ad network stand-in: "<path> <body>". */
    private static final List<String> adRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Static so the null check in startServers creates and starts it only once; it is never
     * stopped here.
     */
    private static HttpServer adNetwork;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // Called before the ad server is built; the tests later read this server's store and base
        // URL.
        TestSupport.server();
        if (adNetwork == null)
        {
            // the ad network stand-in behind a recorder; a body asking for "broken-reply" gets a broken answer
            AdNetworkApi api = new AdNetworkApi();
            // Port 0 lets the system pick a free port, and binding to loopback keeps the server
            // local; the backlog of 0 asks for the system default.
            adNetwork = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            adNetwork.createContext("/adnet/", ex -> {
                // The body is read fully once, because it is needed twice: for the log entry and,
                // rewrapped at the setStreams call, for AdNetworkApi, which could not read a
                // consumed stream.
                byte[] body = readAll(ex.getRequestBody());
                String text = new String(body, StandardCharsets.UTF_8);
                // An entry looks like "/adnet/ads/clickUrl {...}", which is the exact form
                // bannerClickIsReported and the getConfig check wait for.
                adRequests.add(ex.getRequestURI().getPath() + " " + text);
                // Matches anywhere in the body, so a token of "broken-reply" sent by fetch
                // triggers it.
                if (text.contains("broken-reply"))
                {
                    // Status 200 with an HTML body gives the client a successful response it
                    // cannot parse; adConfigAndBannersLoad expects -100 for it.
                    byte[] broken = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(200, broken.length);
                    ex.getResponseBody().write(broken);
                    ex.close();
                    return;
                }
                // Replaces the consumed request stream with a copy of the same bytes; passing null
                // for the response stream leaves it unchanged, so AdNetworkApi still answers on
                // the real one.
                ex.setStreams(new ByteArrayInputStream(body), null);
                api.handle(ex);
            });
            adNetwork.start();
            // The trailing slash makes request paths such as ads/getConfig resolve under the
            // "/adnet/" context created above.
            System.setProperty("adnet.url", "http://127.0.0.1:" + adNetwork.getAddress().getPort() + "/adnet/");
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The host app initialises the SDK for a new user key; consent is not given yet. */
    private static String init()
    {
        // nanoTime gives each call a key no earlier call in this run used.
        String key = "member-" + System.nanoTime();
        DPAD.init(app(), "pub", "app1", key);
        // With consent false the list first shows the policy dialog; resetting end_time to 0
        // clears the hour that leaving the list starts.
        PreferenceUtil.setValue(app(), "allow_policu", false);
        PreferenceUtil.setValue(app(), "end_time", 0L);
        return key;
    }

    /**
     * The SDK keeps its part-in database and its preferences for the process, while each test has
     * a new application: they are dropped before each test.
     */
    @Before
    public void forgetTheLastApplication() throws ReflectiveOperationException
    {
        // Both fields are static, so set(null, null) clears them; a renamed field throws
        // NoSuchFieldException and fails the test.
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[] {
                DPAD.class.getDeclaredField("partDB"), PreferenceUtil.class.getDeclaredField("cachedUtils")})
        {
            field.setAccessible(true);
            field.set(null, null);
        }
        // every application start leaves FacebookSdk tasks waiting for good on AsyncTask's shared pool
        // (no ad-id service answers here): the SDK's AsyncTasks get a pool of their own
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(ASYNC_TASKS);
    }

    /**
     * One thread, shared by every test and never shut down, so the SDK's AsyncTasks run one at a
     * time in submit order.
     */
    private static final java.util.concurrent.Executor ASYNC_TASKS = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * The controller of the last opened list, kept so a test can drive its lifecycle or use its
     * activity as the host for DPAD calls.
     */
    private static ActivityController<DPADOfferwallActivity> wall;

    private static RecyclerView open(Intent intent)
    {
        // setup() runs the activity through create, start and resume; a null intent is allowed
        // here.
        wall = Robolectric.buildActivity(DPADOfferwallActivity.class, intent).setup();
        waitFor(() -> true);
        return wall.get().findViewById(R.id.dpad_recyclerview);
    }

    /** A new user who has already consented opens the list and waits for its rows. */
    private static RecyclerView consentedList()
    {
        init();
        // Consent is stored before opening, so the list loads without the policy dialog.
        PreferenceUtil.setValue(app(), "allow_policu", true);
        RecyclerView list = open(null);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static void click(View view)
    {
        view.performClick();
        // Moves Robolectric's clock one second so work the click posted with a delay can come due
        // before waitFor.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitFor(() -> true);
    }

    private static void answer(int button)
    {
        // button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    /** The list's rows after a layout, and the row showing title (null when none does). */
    private static View row(RecyclerView list, String title)
    {
        // A RecyclerView creates no child rows until measured and laid out; the exact 1080 x 8000
        // size is tall enough for the rows these tests look up to be laid out at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView text = list.getChildAt(i).findViewById(R.id.dpad_item_title);
            // Rows without a title view are skipped; contentEquals compares the CharSequence
            // directly, so styled text still matches.
            if (text != null && title.contentEquals(text.getText()))
            {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String button(RecyclerView list, String title)
    {
        // Throws NullPointerException when no row shows title, so callers use it only on rows they
        // expect.
        return ((TextView) row(list, title).findViewById(R.id.dpad_item_confirm)).getText().toString();
    }

    /**
     * Taps the ad's button, confirms its detail dialog when one opens, and waits until it shows as
     * joined; true when the detail dialog was shown.
     */
    private static boolean join(RecyclerView list, String title)
    {
        // The latest dialog before the tap tells whether the tap opened a new one; an alert dialog
        // does not count as the detail dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        click(row(list, title).findViewById(R.id.dpad_item_confirm));
        boolean detail = ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof DPDetailDialog;
        if (detail)
        {
            click(ShadowDialog.getLatestDialog().findViewById(R.id.dpad_detail_confirm));
        }
        // The joined state is recognised by the button showing the dpad_confirm string instead of
        // the reward.
        waitFor(() -> button(list, title).equals(app().getString(R.string.dpad_confirm)));
        return detail;
    }

    private static void install(String packageName)
    {
        // Both the package and its ApplicationInfo carry the name before the shadow package
        // manager registers it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static String nextStartedUrl()
    {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // started activities in order; null means none is left.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : String.valueOf(intent.getData());
    }

    /** Records the answer of a DPAD call. */
    private static class Answer implements AdListCallBack, AdPartCallBack, AdComCallBack
    {
        /**
         * Tests wait on done, so value and code must be set before onComplete; code stays 0 on
         * success.
         */
        Object value;
        int code;
        boolean done;

        public void onSuccess(List<DPAdInfo> list) { value = list; }
        public void onSuccess(DPAdInfo adInfo) { value = adInfo; }
        public void onSuccess(String msg) { value = msg; }
        public void onFailed(int code, String msg) { this.code = code; value = msg; }
        public void onComplete() { done = true; }
    }

    /** The part id DB_Offerwall_PartAds holds for the ad, or null. */
    private static String partId(String adid)
    {
        // A new helper is opened and closed per lookup.
        DB_Offerwall_PartAds db = new DB_Offerwall_PartAds(app(), null);
        com.allavan.offerwall.bean.PartInfo part = db.getInfo(adid);
        db.close();
        return part == null ? null : part.getPart_id();
    }

    private static DPAdInfo ad(String adid)
    {
        DPAdInfo ad = new DPAdInfo();
        ad.setAdid(adid);
        return ad;
    }

    /**
     * Runs under the Korean locale and follows a signed-in user from MainActivity's charge tab to
     * a credited install offer.
     */
    @Test
    @Config(qualifiers = "ko")
    public void koreanChargeTabOpensTheOfferwallThatCreditsTheSignedInUser()
    {
        TestSupport.signUp("Kim", 0);
        // Both "day_after" values are set to Long.MAX_VALUE before MainActivity starts, for the
        // tutorial and profile-event preferences.
        app().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putLong("day_after", Long.MAX_VALUE).commit();
        app().getSharedPreferences("profile_event_dialog", Context.MODE_PRIVATE).edit().putLong("day_after", Long.MAX_VALUE).commit();
        PreferenceUtil.setValue(app(), "allow_policu", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.miniram.friendlay.R.id.navigation_charge).performClick();
        waitFor(() -> main.findViewById(com.miniram.friendlay.R.id.llItemTnk) != null);
        main.findViewById(com.miniram.friendlay.R.id.llItemTnk).performClick();
        // The charge item only starts the offerwall; the test opens it itself from the captured
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DPADOfferwallActivity.class.getName(), intent.getComponent().getClassName());

        RecyclerView list = open(intent);
        // Consent is false at this point, so the policy dialog is accepted first.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter() != null);
        join(list, QUEST);
        install(QUEST_PACKAGE);
        // Tapping the joined offer again after install claims it, and the offer leaves the list.
        click(row(list, QUEST).findViewById(R.id.dpad_item_confirm));
        waitFor(() -> row(list, QUEST) == null);
        Store store = TestSupport.server().store();
        // Locked on the store while reading the user, for the server thread that updates it; 500
        // is QUEST's 500P reward on a user who signed up with 0.
        synchronized (store)
        {
            assertEquals(500, Store.i(store.user(app().myInfo.userId), "point"));
        }
    }

    @Test
    public void initKeysEveryRequestAndReportsTheFirstOpenOnceADay()
    {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty user key is refused with code 2; after init() the same call lists four ads.
        DPAD.init(app(), "pub", "app1", "");
        Answer refused = new Answer();
        DPAD.getAdList(host, refused);
        waitFor(() -> refused.done);
        assertEquals(2, refused.code);

        init();
        Answer listed = new Answer();
        DPAD.getAdList(host, listed);
        waitFor(() -> listed.done);
        assertEquals(4, ((List<?>) listed.value).size());

        // With f_day at 0, the first header set carries "tf":"Y" and records today, so the next
        // one has no "tf".
        PreferenceUtil.setValue(app(), "f_day", 0L);
        assertEquals("Y", new DPAdInit_API(app()).getHeaders().optString("tf"));
        assertFalse(new DPAdInit_API(app()).getHeaders().has("tf"));
        // yesterday's first open, stored late in its minute, still leaves today a new day
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 59);
        // f_day is stored in seconds; dividing by 1000 drops the milliseconds, leaving yesterday
        // at 00:00:59.
        PreferenceUtil.setValue(app(), "f_day", yesterday.getTimeInMillis() / 1000);
        assertEquals("Y", new DPAdInit_API(app()).getHeaders().optString("tf"));
        assertFalse(new DPAdInit_API(app()).getHeaders().has("tf"));
    }

    @Test
    public void listNeedsConsentAndAsksAgainAnHourAfterLeaving()
    {
        init();
        RecyclerView refused = open(null);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.dpad_policy_title), shadowOf(consent).getTitle().toString());
        // Refusing leaves the list without an adapter.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(refused.getAdapter());

        RecyclerView list = open(null);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("500P", button(list, QUEST));
        assertEquals("1,000P", button(list, SHOP));
        assertEquals("Coupon", button(list, NEWS));
        assertNotNull(row(list, app().getString(R.string.dpad_beat_title_off)));
        // The last laid-out row is the DpadQaLayout that leads to the inquiry screen.
        assertTrue(list.getChildAt(list.getChildCount() - 1) instanceof DpadQaLayout);

        // leaving the list starts the hour; once it has passed the consent is asked again
        wall.pause().stop().destroy();
        long end = PreferenceUtil.getValue(app(), "end_time", 0L);
        // 59 minutes rather than 60 leaves slack for the time between writing end_time and this
        // check.
        assertTrue(end > System.currentTimeMillis() + 59 * 60 * 1000L);
        // Reopening before the hour is over lists the ads without asking.
        RecyclerView early = open(null);
        waitFor(() -> early.getAdapter() != null);
        // One millisecond in the past ends the hour, so the next open asks again with the "again"
        // title.
        PreferenceUtil.setValue(app(), "end_time", System.currentTimeMillis() - 1);
        RecyclerView again = open(null);
        assertEquals(app().getString(R.string.dpad_policy_again_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(again.getAdapter());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> again.getAdapter() != null);
    }

    @Test
    public void joiningOpensTheLandingPageAndAnEndedOfferLeavesTheList()
    {
        RecyclerView list = consentedList();
        // Landing pages live under the app server's "offerwall/" path; NEWS, SHOP and QUEST are
        // ads 1003, 1002 and 1001 there.
        String offers = TestSupport.server().getBaseUrl() + "offerwall/";

        // a reward that is not a number joins at once, a numeric one after its detail dialog
        assertFalse(join(list, NEWS));
        assertEquals(offers + "landing/1003", nextStartedUrl());
        assertTrue(join(list, SHOP));
        assertEquals(offers + "landing/1002", nextStartedUrl());
        // Joining SHOP stores a part id for ad 1002 locally.
        assertNotNull(partId("1002"));

        // a joined offer that is not an install goes to its page again
        click(row(list, NEWS).findViewById(R.id.dpad_item_confirm));
        waitFor(() -> (offers + "landing/1003").equals(nextStartedUrl()));

        // the install offer is finished on another device of the same member meanwhile
        Activity host = wall.get();
        Answer joined = new Answer();
        DPAD.conFirmPartIn(host, ad("1001"), joined);
        waitFor(() -> joined.done);
        Answer completed = new Answer();
        DPAD.conFirmComplete(host, (DPAdInfo) joined.value, completed);
        waitFor(() -> completed.done);
        // Cleared so the final assertNull sees only activities started by the tap below.
        shadowOf(app()).clearNextStartedActivities();

        click(row(list, QUEST).findViewById(R.id.dpad_item_confirm));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dpad_detail_confirm));
        // The server refuses the completed offer and the row is removed without starting any page.
        waitFor(() -> row(list, QUEST) == null);
        assertEquals(" 참여할 수 없습니다.You have already completed this offer.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedUrl());
    }

    @Test
    public void installRewardIsClaimedOnlyOnceTheAppIsInstalled()
    {
        RecyclerView list = consentedList();
        join(list, QUEST);
        assertEquals("market://details?id=" + QUEST_PACKAGE, nextStartedUrl());

        // Before the package is installed, the joined offer asks to go to the store instead of
        // claiming.
        click(row(list, QUEST).findViewById(R.id.dpad_item_confirm));
        assertEquals("아직 앱 설치가 되지 않았습니다. 스토어로 이동할까요?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting opens the market page again and keeps the offer in the list.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + QUEST_PACKAGE, nextStartedUrl());
        assertNotNull(row(list, QUEST));

        install(QUEST_PACKAGE);
        click(row(list, QUEST).findViewById(R.id.dpad_item_confirm));
        waitFor(() -> row(list, QUEST) == null);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains(QUEST));
        // A claimed offer also drops its part id from the local database.
        assertNull(partId("1001"));
    }

    @Test
    public void qaScreenListsParticipationsAndSendsAnInquiry()
    {
        RecyclerView list = consentedList();
        join(list, SHOP);
        shadowOf(app()).clearNextStartedActivities();
        // The last row is the DpadQaLayout footer, which starts DPADQaActivity.
        click(list.getChildAt(list.getChildCount() - 1));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(DPADQaActivity.class.getName(), intent.getComponent().getClassName());

        Activity qa = Robolectric.buildActivity(DPADQaActivity.class, intent).setup().get();
        ListView history = qa.findViewById(R.id.dpad_qa_history);
        // The history lists the one offer joined above.
        waitFor(() -> history.getAdapter().getCount() == 1);
        assertEquals(SHOP, ((HistoryInfo) history.getAdapter().getItem(0)).getTitle());
        // Sending with an empty body shows the dpad_qa_empty toast and sends nothing.
        click(qa.findViewById(R.id.dpad_qa_send));
        assertEquals(qa.getString(R.string.dpad_qa_empty), ShadowToast.getTextOfLatestToast());

        // Picking a history entry copies its title into the subject field.
        history.performItemClick(null, 0, 0);
        EditText body = qa.findViewById(R.id.dpad_qa_body);
        assertEquals(SHOP, ((EditText) qa.findViewById(R.id.dpad_qa_subject)).getText().toString());
        body.setText("My reward did not arrive.");
        click(qa.findViewById(R.id.dpad_qa_send));
        // A sent inquiry clears the body, which is what this wait detects.
        waitFor(() -> body.getText().length() == 0);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("inquiry"));
    }

    /** A request of the SDK's JSON helper to an offerwall path. */
    private static class Probe extends BaseJsonApi<Probe> implements CallBackListener<Probe>
    {
        private final String path;
        JSONObject data;
        boolean answered;
        boolean succeeded;
        /**
         * Counts loading-UI calls: one is expected right after the answer and none after 200 ms of
         * the main looper, so hiding is delayed.
         */
        int loading;

        Probe(String path)
        {
            super(app());
            this.path = path;
            // The request is issued from the constructor, after path is assigned, so a Probe is
            // already in flight, or already answered when offline, once constructed.
            request(app(), this);
        }

        public JSONObject getHeaders() { return new JSONObject(); }
        public int getRequestType() { return com.android.volley.Request.Method.POST; }
        public String getRequestUrl() { return path; }
        public void setResponseData(Context context, JSONObject json) { data = json.optJSONObject("data"); }
        public void showloadingUI() { loading++; }
        public void cancleloadingUI() { loading--; }
        /**
         * succeeded is set only on a response; errors just mark answered.
         */
        public void onResponse(Probe request) { answered = succeeded = true; }
        public void onErrorResponse(Probe request) { answered = true; }
    }

    @Test
    public void jsonHelperParsesAnswersAndGivesMinusHundredOnABadReply()
    {
        init();
        Probe list = new Probe("v1/sdk/list");
        waitFor(() -> list.answered);
        assertEquals(1, list.loading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, list.loading);
        assertTrue(list.succeeded);
        assertEquals(4, list.data.optJSONArray("list").length());

        Probe unknown = new Probe("v1/sdk/nothing");
        waitFor(() -> unknown.answered);
        assertFalse(unknown.succeeded);
        // An unknown path reports the HTTP status, 404, in result.code.
        assertEquals(404, unknown.result.code);

        Probe html = new Probe("landing/1001");
        waitFor(() -> html.answered);
        assertFalse(html.succeeded);
        // The landing page answers HTML, which is not JSON, so the code is BaseRequest.NO_ANSWER.
        assertEquals(BaseRequest.NO_ANSWER, html.result.code);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the answer arrives inside the constructor, so no waitFor is
        // needed.
        Probe offline = new Probe("v1/sdk/list");
        assertTrue(offline.answered);
        assertEquals(BaseRequest.NO_ANSWER, offline.result.code);
        assertEquals("UnknownHostException", offline.result.msg);
    }

    @Test
    public void iconsAreCachedInMemoryAndOnDisk()
    {
        String url = TestSupport.server().getBaseUrl() + "offerwall/icon/cached" + System.nanoTime() + ".png";
        // The first cache with true is built before loading; the checks below find the bitmap
        // again through a new true cache but not in memory-only form without a put.
        new LruBitmapCache(app(), true);
        Bitmap[] loaded = new Bitmap[1];
        VolleyHelper.getImageLoader(app()).get(url, new ImageLoader.ImageListener()
        {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) { loaded[0] = response.getBitmap(); }
            public void onErrorResponse(VolleyError error) { throw new AssertionError(error); }
        });
        // the loader hands its answers over in 100 ms batches
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return loaded[0] != null;
        });
        // The shared cache holds the same Bitmap instance that the listener received.
        assertEquals(loaded[0], VolleyHelper.getBitmapCache(app()).getBitmap(url));
        assertNotNull(new LruBitmapCache(app(), true).getBitmap(url));
        // A different URL is not found, so the hit above is keyed by URL.
        assertNull(new LruBitmapCache(app(), true).getBitmap(url.replace("cached", "other")));
        LruBitmapCache memoryOnly = new LruBitmapCache(app(), false);
        memoryOnly.putBitmap(url, loaded[0]);
        assertEquals(loaded[0], memoryOnly.getBitmap(url));
    }

    private static Object[] fetch(boolean banners, String token)
    {
        // A one-slot array lets the anonymous callback publish its answer; error codes are boxed
        // as Integer, so assertEquals(1, ...) compares them by value.
        Object[] got = new Object[1];
        ApiClient.ResultCallback callback = new ApiClient.ResultCallback()
        {
            public void onFailure(int errorCode) { got[0] = errorCode; }
            public void onSuccess(ApiClient.BaseResult result) { got[0] = result; }
        };
        if (banners)
        {
            new ApiClient().fetchBannerAds(app(), token, callback);
        }
        else
        {
            new ApiClient().fetchConfig(app(), token, callback);
        }
        waitFor(() -> got[0] != null);
        return got;
    }

    @Test
    public void adConfigAndBannersLoadAndFailuresAreReported()
    {
        AdConfig config = ((ApiClient.ConfigResult) fetch(false, "token-a")[0]).config;
        assertEquals("token-a", config.appToken);
        assertEquals(1, config.banner);
        assertEquals(60, config.intervalSec);
        // The body is compared as one exact string, so key order and lib_version must match what
        // ApiClient sends.
        assertTrue(adRequests.contains("/adnet/ads/getConfig {\"app_token\":\"token-a\",\"app_package\":\""
                + app().getPackageName() + "\",\"lib_version\":\"1.0.04\"}"));

        List<BannerAd> banners = ((ApiClient.BannerListResult) fetch(true, "token-a")[0]).banners;
        assertEquals(3, banners.size());
        assertTrue(banners.get(1).imageUrl.endsWith("/adnet/banner/2.png"));
        assertTrue(banners.get(1).clickUrl.endsWith("/adnet/landing/2"));

        // An empty token fails with code 1, a reply that is not JSON with -100, and no network
        // also with -100.
        assertEquals(1, fetch(false, "")[0]);
        assertEquals(-100, fetch(true, "broken-reply")[0]);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-100, fetch(false, "token-a")[0]);
    }

    @Test
    public void bannerClickIsReported()
    {
        // reportClick takes no callback, so completion is observed through the recorded request
        // body.
        new ApiClient().reportClick(app(), "token-b", 2);
        waitFor(() -> adRequests.contains("/adnet/ads/clickUrl {\"app_token\":\"token-b\",\"link_id\":2}"));
    }
}
