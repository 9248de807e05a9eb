/*
 * Robolectric tests drive the screens that MainActivity's drawer opens, talking to a test server
 * that is started once per class. Each test gets a freshly signed-in MainActivity from
 * DrawerTest.main. It clicks a drawer entry, checks that the started intent names the expected
 * activity, and builds that activity from the same intent. Input goes in by typing into EditTexts.
 * Results are checked in three places: toasts awaited by clickForToast, the app's in-memory
 * MyInfo, and the user record read from the server's Store. Steps inside a test depend on each
 * other, because later clicks see the points, codes or questions that earlier ones left on the
 * server.
 */
package com.ixlefen.meeting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlefen.meeting.activity.HistoryListActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.ProfileActivity;
import com.ixlefen.meeting.activity.RefundActivity;
import com.ixlefen.meeting.activity.SupportActivity;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.dialog.CheckinAlertDialog;
import com.ixlefen.meeting.dialog.EmailVerifyDialog;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import appserver.Store;

import static com.ixlefen.meeting.DrawerTest.clickNav;
import static com.ixlefen.meeting.DrawerTest.serverUser;
import static com.ixlefen.meeting.DrawerTest.clickForToast;
import static com.ixlefen.meeting.TestSupport.app;
import static com.ixlefen.meeting.TestSupport.net;
import static com.ixlefen.meeting.TestSupport.screenText;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The screens the drawer opens: profile with e-mail check, history, gift/refund, Q&A. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest
{
    /**
     * Brings the server up before the first test builds an activity; the tests call
     * TestSupport.server() again later to reach its data.
     */
    @BeforeClass
    public static void startServer()
    {
        TestSupport.server();
    }

    /**
     * Clicks the drawer item, asserts the started intent targets the given class, then builds that
     * activity with setup() (create, start, resume) from the same intent so any extras reach it.
     * If the click starts nothing, the intent is null and the test fails on getComponent.
     */
    private static <T extends Activity> T open(Activity main, int navId, Class<T> type)
    {
        Intent intent = clickNav(main, navId);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Anything that is not an Activity is cast to Dialog, so a screen of another type throws
     * ClassCastException; the view with that id must be an EditText.
     */
    private static void type(Object screen, int id, String text)
    {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        ((EditText) view).setText(text);
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The same MyInfo object is captured before editing, so the later asserts prove the save
     * updated it in place rather than replacing it.
     */
    @Test
    public void editProfileSavesToTheServerAndTheDrawer()
    {
        ActivityController<MainActivity> main = DrawerTest.main(false, false);
        MyInfo me = app().myInfo;
        ProfileActivity profile = open(main.get(), R.id.btEditProfile, ProfileActivity.class);
        assertEquals(me.nickname, text(profile, R.id.etNickname));

        // An empty nickname must be refused with a toast and leave the screen open.
        type(profile, R.id.etNickname, "");
        clickForToast(profile.findViewById(R.id.btSave), "Please enter a nickname.");
        assertFalse(profile.isFinishing());

        type(profile, R.id.etNickname, "Dana");
        type(profile, R.id.etIntro, "Hello there");
        type(profile, R.id.etAge, "30");
        type(profile, R.id.etRegion, "Busan");
        // A successful save both toasts and finishes the screen; the age text "30" must come back
        // as the int 30.
        clickForToast(profile.findViewById(R.id.btSave), profile.getString(R.string.profile_saved));
        assertTrue(profile.isFinishing());
        assertEquals("Dana", me.nickname);
        assertEquals(30, me.age);
        Map<String, Object> onServer = serverUser(me.userId);
        assertEquals("Hello there", Store.s(onServer, "intro"));
        assertEquals("Busan", Store.s(onServer, "region"));
        // MyInfo.load reads the stored copy, so this shows the save was also written locally, not
        // only to memory and the server.
        assertEquals("Dana", MyInfo.load(app()).nickname);

        // Pausing and resuming MainActivity makes its drawer header show the new values; the
        // nickname line has more after "Dana(", so only its start is compared.
        main.pause().resume();
        assertTrue(text(main.get(), R.id.tvNickName).startsWith("Dana("));
        assertEquals("Hello there", text(main.get(), R.id.tvIntro));
    }

    @Test
    public void emailIsVerifiedWithTheMailedCode()
    {
        DrawerTest.main(false, false);
        // Built directly rather than through the drawer; the e-mail state starts as not verified
        // for a new user.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(profile.getString(R.string.profile_email_not_verified), text(profile, R.id.tvEmailState));

        type(profile, R.id.etEmail, "not-an-address");
        clickForToast(profile.findViewById(R.id.btSendEmailCode), "Please enter a valid e-mail address.");

        // nanoTime makes the address differ on every run, so the server's code lookup below finds
        // the code sent in this test.
        String email = "dana" + System.nanoTime() + "@mail.example";
        type(profile, R.id.etEmail, email);
        profile.findViewById(R.id.btSendEmailCode).performClick();
        // The send is asynchronous, so the test waits until the verify dialog has been shown.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof EmailVerifyDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(email, ((TextView) dialog.findViewById(R.id.tvEmail)).getText().toString());
        String code = TestSupport.server().lastEmailCode(email);

        // With the code field still empty, Send only toasts the input prompt.
        clickForToast(dialog.findViewById(R.id.btSend), profile.getString(R.string.msg_input_email_code));
        // Chooses a code sure to be wrong: 654321 if the real code happens to be 123456, otherwise
        // 123456.
        type(dialog, R.id.etNote, code.equals("123456") ? "654321" : "123456");
        clickForToast(dialog.findViewById(R.id.btSend), "The code is not correct.");
        assertTrue(dialog.isShowing());

        // The right code closes the dialog, flips the label, marks MyInfo verified and stores the
        // address as verified on the server.
        type(dialog, R.id.etNote, code);
        clickForToast(dialog.findViewById(R.id.btSend), profile.getString(R.string.msg_email_verify_completed));
        assertFalse(dialog.isShowing());
        assertEquals(profile.getString(R.string.profile_email_verified), text(profile, R.id.tvEmailState));
        assertTrue(app().myInfo.emailVerified);
        Map<String, Object> onServer = serverUser(app().myInfo.userId);
        assertEquals(email, Store.s(onServer, "email"));
        assertTrue(Store.b(onServer, "emailVerified"));
    }

    @Test
    public void historyListsEveryPointChangeNewestFirst()
    {
        MainActivity main = DrawerTest.main(false, false).get();
        HistoryListActivity empty = open(main, R.id.nav_history, HistoryListActivity.class);
        // A new user has no history, so the empty label must appear first.
        waitFor(() -> empty.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);

        int userId = app().myInfo.userId;
        // A check-in (+50) and a gift exchange of 20 points made directly through Net give the
        // history two records, the exchange being the later one.
        assertTrue(net(cb -> app().net.checkin(app(), userId, cb)) instanceof Net.NetResponse);
        assertTrue(net(cb -> app().net.exchangePoints(app(), userId, Net.EXCHANGE_GIFT, 20, "Mug", cb)) instanceof Net.NetResponse);
        // A new screen is opened so the list is loaded again and includes the two records.
        HistoryListActivity history = open(main, R.id.nav_history, HistoryListActivity.class);
        android.support.v7.widget.RecyclerView list = history.findViewById(R.id.rvHistory);
        waitFor(() -> list.getAdapter().getItemCount() > 0); // tvEmpty starts out gone
        // lays the rows out now, frames or not
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // With a 480x800 layout the rows are placed, so screenText can read their labels.
        list.layout(0, 0, 480, 800);
        String shown = screenText(history);
        // The gift exchange was made last, so newest-first order puts its label before the
        // check-in's.
        int spent = shown.indexOf("Gift exchange\n");
        int earned = shown.indexOf("Daily check-in\n");
        assertTrue(shown, spent >= 0 && earned > spent);
        assertTrue(shown, shown.contains("-20") && shown.contains("+50"));
    }

    @Test
    public void pointsGoToGiftsButBonusPointsAreNotRefunded()
    {
        MainActivity main = DrawerTest.main(false, false).get();
        // Checking in gives the user their first 50 points, which the gift screen then shows as
        // the balance.
        main.findViewById(R.id.nav_chulcheck).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CheckinAlertDialog);
        RefundActivity refund = open(main, R.id.nav_gift, RefundActivity.class);
        assertEquals(refund.getString(R.string.refund_my_point, "50"), text(refund, R.id.tvMyPoint));

        // A gift of 60 exceeds the 50 points held.
        type(refund, R.id.etAmount, "60");
        type(refund, R.id.etDetail, "Coffee, 1 Main St");
        clickForToast(refund.findViewById(R.id.btExchange), "Not enough points.");

        // Switching to refund changes the detail hint to the refund wording.
        refund.findViewById(R.id.rbRefund).performClick();
        assertEquals(refund.getString(R.string.refund_detail_refund), ((EditText) refund.findViewById(R.id.etDetail)).getHint().toString());
        // Refunding 20 fails even though 50 points are held: all 50 came from the check-in, and
        // those bonus points cannot be refunded.
        type(refund, R.id.etAmount, "20");
        type(refund, R.id.etDetail, "Bank 1234");
        clickForToast(refund.findViewById(R.id.btExchange), "Not enough points.");

        // The same 20 as a gift succeeds: 50 - 20 = 30, shown on this screen, in MyInfo, on the
        // server and in MainActivity's point label.
        refund.findViewById(R.id.rbGift).performClick();
        type(refund, R.id.etDetail, "Coffee, 1 Main St");
        clickForToast(refund.findViewById(R.id.btExchange), refund.getString(R.string.refund_completed, "20"));
        assertEquals(refund.getString(R.string.refund_my_point, "30"), text(refund, R.id.tvMyPoint));
        assertEquals(30, app().myInfo.point);
        assertEquals(30, Store.i(serverUser(app().myInfo.userId), "point"));
        assertEquals("P : 30", text(main, R.id.tvPoint));

        // 500 paid points: a refund leaves the 30 bonus points unrefundable
        serverUser(app().myInfo.userId).put("point", 530);
        // Of 530 points, 30 are bonus, so 500 can be refunded; after refunding 200, 330 remain, of
        // which only 300 are refundable, so asking for 330 is refused.
        refund.findViewById(R.id.rbRefund).performClick();
        type(refund, R.id.etDetail, "Bank 1234");
        type(refund, R.id.etAmount, "200");
        clickForToast(refund.findViewById(R.id.btExchange), refund.getString(R.string.refund_completed, "200"));
        type(refund, R.id.etDetail, "Bank 1234");
        type(refund, R.id.etAmount, "330");
        clickForToast(refund.findViewById(R.id.btExchange), "Not enough points.");
    }

    @Test
    public void questionIsSentAndSupportsAnswerShows() throws Exception
    {
        MainActivity main = DrawerTest.main(false, false).get();
        SupportActivity support = open(main, R.id.nav_qna, SupportActivity.class);
        waitFor(() -> support.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);

        // Sending with an empty title and question only toasts the prompt.
        clickForToast(support.findViewById(R.id.btSend), "Please enter the title and your question.");

        type(support, R.id.etTitle, "Refund");
        type(support, R.id.etContent, "When does my refund arrive?");
        // After sending, the list reloads with the question marked as waiting, and the title field
        // is cleared.
        clickForToast(support.findViewById(R.id.btSend), support.getString(R.string.support_sent));
        waitFor(() -> screenText(support).contains("When does my refund arrive?"));
        assertTrue(screenText(support).contains(support.getString(R.string.support_waiting_answer)));
        assertEquals("", text(support, R.id.etTitle));

        // Looks up the question's id on the server under the Store's lock; the loop keeps the last
        // match for this user and leaves -1 if there is none.
        int id = -1;
        Store store = TestSupport.server().store();
        synchronized (store)
        {
            for (Map<String, Object> q : store.records("questions"))
            {
                if (Store.i(q, "userId") == app().myInfo.userId)
                {
                    id = Store.i(q, "id");
                }
            }
        }
        // Answers through the server's admin URL over plain HTTP; a JSON "code":0 means it was
        // accepted.
        String answer = new String(DrawerTest.get(TestSupport.server().getBaseUrl() + "admin/answer?id=" + id
                + "&answer=Within+three+days."), "UTF-8");
        assertTrue(answer, answer.contains("\"code\":0"));

        // A freshly opened support screen loads the answer, and the waiting label is gone.
        SupportActivity again = open(main, R.id.nav_qna, SupportActivity.class);
        waitFor(() -> screenText(again).contains("Within three days."));
        assertFalse(screenText(again).contains(support.getString(R.string.support_waiting_answer)));
    }
}
