/*
 * Shared helpers and Robolectric tests cover MainActivity's navigation drawer against the test
 * server. main() signs up a new user and can push the tutorial's and event prompt's "day_after"
 * preference out of reach before building MainActivity, so those screens only appear in tests that
 * ask for them. clickNav, clickForToast, serverUser and get are also used by DrawerScreensTest.
 * Tests act on real views and read Robolectric's shadowed dialogs, toasts, started activities and
 * main looper. They check the app's MyInfo and the server's Store record side by side.
 */
package com.ixlefen.meeting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.TermsActivity;
import com.ixlefen.meeting.activity.TutorialActivity;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.dialog.CheckinAlertDialog;
import com.ixlefen.meeting.dialog.ExitDialog;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.ProfileEventDialog;
import com.ixlefen.meeting.fragment.ChargeFragment;
import com.ixlefen.meeting.fragment.LiveUserFragment;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.looppager.LoopViewPager;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;
import appserver.Store;

import static com.ixlefen.meeting.TestSupport.app;
import static com.ixlefen.meeting.TestSupport.screenText;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer of MainActivity: tutorial, exit, location, photo, event prompt, check-in, terms, about. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest
{
    /**
     * Starts the server before any test; later calls to TestSupport.server() reach the same
     * server's store and URL.
     */
    @BeforeClass
    public static void startServer()
    {
        TestSupport.server();
    }

    /** MainActivity of a new signed-in user; the tutorial and the event prompt are held back unless asked for. */
    static ActivityController<MainActivity> main(boolean tutorial, boolean eventPrompt)
    {
        // Each call signs up a new user, so points, check-ins and questions from one test do not
        // carry into another.
        TestSupport.signUp("Drew", 1);
        if (!tutorial)
        {
            // Long.MAX_VALUE as "day_after" is a moment that never arrives, which keeps the
            // tutorial from starting; commit() writes synchronously, so the value is in place
            // before MainActivity reads it.
            app().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putLong("day_after", Long.MAX_VALUE).commit();
        }
        if (!eventPrompt)
        {
            app().getSharedPreferences("profile_event_dialog", Context.MODE_PRIVATE).edit().putLong("day_after", Long.MAX_VALUE).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> true);
        return controller;
    }

    /**
     * Returns the intent of the next activity the click started, taking it off the shadow's queue,
     * or null if the click started none.
     */
    static Intent clickNav(Activity main, int id)
    {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Clicks and waits for the toast the click leads to. */
    static void clickForToast(View button, String text)
    {
        // Clearing earlier toasts keeps a toast with the same text from an earlier step from
        // ending the wait at once.
        ShadowToast.reset();
        button.performClick();
        // String.valueOf turns "no toast yet" into the string "null", and the wait lasts until the
        // expected text is the latest toast.
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Only the lookup is done under the Store's lock; callers read or change the returned map
     * after the lock has been released.
     */
    static Map<String, Object> serverUser(int userId)
    {
        Store store = TestSupport.server().store();
        synchronized (store)
        {
            return store.user(userId);
        }
    }

    /**
     * Fails the test unless the response code is 200, then reads the whole body in 8192-byte
     * chunks until read returns -1 (or 0).
     */
    static byte[] get(String url) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream())
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** Waits until UIL has put a bitmap of this width in the view. */
    private static void waitForBitmap(ImageView view, int width)
    {
        // Checking the width tells the wanted picture apart from others, e.g. 60 for the square
        // cut from the 80x60 test image.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
    }

    /**
     * Closing first, without animation, makes each call a new opening even if the drawer is
     * already open, so whatever the screen does on opening runs again.
     */
    private static void openDrawer(MainActivity main)
    {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
    }

    @Test
    public void tutorialLoopsClosesAndWaitsADay()
    {
        // With the tutorial allowed, MainActivity starts TutorialActivity at once; MainActivity is
        // then destroyed so the tutorial runs alone.
        ActivityController<MainActivity> main = main(true, false);
        Intent tutorial = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        main.pause().stop().destroy();

        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup();
        LoopViewPager pager = controller.get().findViewById(R.id.container);
        // Three pages turn on their own every 5 seconds: after 5 s page 1, after 10 s more it has
        // gone to 2 and wrapped back to 0.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(0, pager.getCurrentItem());
        // A touch the system cancels pauses the pages only while it lasts.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // After the cancel, paging resumes on the usual 5-second step, moving to page 1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());

        // The start button finishes the tutorial and stores a next time more than 23 hours ahead,
        // a bound that leaves slack below a full day.
        controller.get().findViewById(R.id.btStart).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        long dayAfter = app().getSharedPreferences("tutorial", Context.MODE_PRIVATE).getLong("day_after", 0);
        assertTrue(dayAfter > System.currentTimeMillis() + 23 * 3600 * 1000L);

        // A new MainActivity no longer starts the tutorial, but the help item still opens it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(TutorialActivity.class.getName(), clickNav(again, R.id.nav_help).getComponent().getClassName());
    }

    @Test
    public void backGoesHomeThenExitStoresPushSetting()
    {
        MainActivity main = main(false, false).get();
        MyInfo me = app().myInfo;
        // From the charge tab, the first back press only returns to the live-user tab and shows no
        // exit dialog.
        main.findViewById(R.id.navigation_charge).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof ChargeFragment);
        main.onBackPressed();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof LiveUserFragment);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitDialog);

        // At the home tab, back shows the exit dialog; Cancel keeps the activity running.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog && exit.isShowing());
        exit.findViewById(R.id.btCancel).performClick();
        assertFalse(main.isFinishing());

        // Checking "stop push" and choosing all-night, then OK, finishes MainActivity, sets the
        // flags in MyInfo and in its stored copy, and sends stopPush to the server asynchronously.
        main.onBackPressed();
        Dialog exit2 = ShadowDialog.getLatestDialog();
        ((CheckBox) exit2.findViewById(R.id.cbStopPush)).setChecked(true);
        exit2.findViewById(R.id.rbAllNight).performClick();
        exit2.findViewById(R.id.btOk).performClick();
        assertTrue(main.isFinishing());
        assertTrue(me.stopPush && me.allNight && !me.nightOnly);
        assertTrue(MyInfo.load(app()).stopPush);
        waitFor(() -> Store.b(serverUser(me.userId), "stopPush"));
    }

    @Test
    public void locationWithoutPlayServicesShowsTheFailureToast()
    {
        // Google Play Services is not available under Robolectric, so the location connection
        // fails and the app shows its failure toast.
        main(false, false);
        waitFor(() -> ShadowToast.showedToast("Can't connect to Google Play Services Location API!"));
    }

    @Test
    public void profilePhotoIsPickedCroppedUploadedAndSubmitted() throws Exception
    {
        MainActivity main = main(false, false).get();
        MyInfo me = app().myInfo;
        // The event marker is visible while the user has not yet submitted a photo.
        assertEquals(View.VISIBLE, main.findViewById(R.id.flEvent).getVisibility());
        File picture = new File(app().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The picker's gallery choice, with the storage permission granted.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.btEditProfileImage).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the picker list is the gallery choice, which starts an ACTION_PICK for a
        // result.
        picker.getListView().performItemClick(null, 1, 1);
        waitFor(() -> true);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands the saved PNG back as the picked image, which makes the app start the cropper
        // next.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop replacement crops to a square and hands its file back.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper sets RESULT_OK during setup, so its result intent can be passed straight
        // back to MainActivity.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The picked square shows in the drawer header while the confirmation asks.
        ImageView photo = main.findViewById(R.id.iv_profile_image);
        // The 80x60 image cropped to a square is 60 wide, and that preview appears before the
        // confirmation dialog.
        waitForBitmap(photo, 60);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof MessageDialog);
        assertEquals(main.getString(R.string.profile_image_update_confirm),
                ((TextView) confirm.findViewById(R.id.tvMsg)).getText().toString());
        // Confirming uploads the photo and toasts that the update was requested.
        clickForToast(confirm.findViewById(R.id.btOk), main.getString(R.string.profile_image_update_requested));

        // After submission the event state becomes 1, the server stores the same photo URL as
        // MyInfo, and the event marker is hidden.
        assertEquals(1, me.eventState);
        assertEquals(me.photo, Store.s(serverUser(me.userId), "photo"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.flEvent).getVisibility());
        // The bytes served at the photo URL must match the cropped file exactly.
        File cropped = new File(CropImage.getActivityResult(shadowOf(cropper).getResultIntent()).getUri().getPath());
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), get(me.photo));
        // The drawer loads the submitted photo from the server (and blurs its background copy).
        ImageView background = main.findViewById(R.id.iv_profile_image_bg);
        // The wait lasts until UIL has no load pending for either header view, and then the photo
        // must still be the 60-wide image.
        waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(photo) == null
                && ImageLoader.getInstance().getLoadingUriForView(background) == null);
        waitForBitmap(photo, 60);
    }

    @Test
    public void eventPromptShowsOnceADayAndLeadsToThePicker()
    {
        MainActivity main = main(false, true).get();
        // The prompt is not shown at creation but after a short delay; 500 ms on the main looper
        // is enough for it to appear.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProfileEventDialog);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ProfileEventDialog && prompt.isShowing());
        prompt.findViewById(R.id.btCancel).performClick();
        assertFalse(prompt.isShowing());
        // Cancel stores a future "day_after", so a new MainActivity shows no prompt: the latest
        // dialog is still the old one.
        assertTrue(app().getSharedPreferences("profile_event_dialog", Context.MODE_PRIVATE).getLong("day_after", 0) > System.currentTimeMillis());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(prompt, ShadowDialog.getLatestDialog());

        // The action-bar event button still opens it; OK goes on to the photo picker.
        again.findViewById(R.id.flEvent).performClick();
        Dialog byButton = ShadowDialog.getLatestDialog();
        assertTrue(byButton instanceof ProfileEventDialog && byButton != prompt);
        byButton.findViewById(R.id.btOk).performClick();
        // OK in the prompt leads to the photo picker's AlertDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void checkinOncePerDayAndTheDot()
    {
        // Clearing the local last check-in record makes the app treat today's check-in as not yet
        // done, so the dot shows.
        SPUtils.getInstance("LastCheckin").clear();
        MainActivity main = main(false, false).get();
        View dot = main.findViewById(R.id.ivCheckinPossibleDot);
        openDrawer(main);
        assertEquals(View.VISIBLE, dot.getVisibility());

        main.findViewById(R.id.nav_chulcheck).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CheckinAlertDialog);
        // One check-in adds AppServer.CHECKIN_POINT to a new user's zero balance, both in MyInfo
        // and in the header label.
        int points = AppServer.CHECKIN_POINT;
        assertEquals(points, app().myInfo.point);
        assertEquals("P : " + points, ((TextView) main.findViewById(R.id.tvPoint)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        openDrawer(main);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // The second check-in of the day fails on the server; code -1 still hides the dot.
        SPUtils.getInstance("LastCheckin").clear();
        openDrawer(main);
        assertEquals(View.VISIBLE, dot.getVisibility());
        clickForToast(main.findViewById(R.id.nav_chulcheck), "You have already checked in today.");
        // The refused check-in leaves the points unchanged in MyInfo and on the server.
        assertEquals(points, app().myInfo.point);
        assertEquals(points, Store.i(serverUser(app().myInfo.userId), "point"));
        openDrawer(main);
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }

    @Test
    public void termsShowTheTermsAndThePolicy()
    {
        MainActivity main = main(false, false).get();
        // The terms screen shows both the terms of use and the privacy policy text.
        Intent terms = clickNav(main, R.id.nav_terms);
        Activity termsScreen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        String text = screenText(termsScreen);
        assertTrue(text.contains(main.getString(R.string.terms_of_use)));
        assertTrue(text.contains(main.getString(R.string.privacy_policy)));
    }

    @Test
    public void aboutOpensTheHomepage() throws Exception
    {
        MainActivity main = main(false, false).get();
        main.findViewById(R.id.nav_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        // The app name comes from the offerwall library's resources; the title is that name
        // followed by " 1.0 ".
        String appName = main.getString(com.allavan.offerwall.R.string.app_name);
        assertEquals(appName + " 1.0 ", ((TextView) about.findViewById(R.id.tvTitle)).getText().toString());
        String message = ((TextView) about.findViewById(R.id.tvMsg)).getText().toString();
        assertTrue(message, message.startsWith(appName + " ") && message.endsWith(main.getString(R.string.main_about_desc)));
        // OK starts a VIEW intent for Net.HOMEPAGE_URL; the page is then fetched over HTTP and
        // must contain an h1 heading.
        about.findViewById(R.id.btOk).performClick();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals(Net.HOMEPAGE_URL, home.getDataString());
        assertTrue(new String(get(home.getDataString()), "UTF-8").contains("<h1>"));
    }
}
