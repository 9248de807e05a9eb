/*
 * Robolectric tests for the talk board and the moments. They cover the create screens' checks and
 * photo handling, the rows on the main tabs, editing and deleting one's own moments, the detail
 * thread with likes, comments and gifts, the level lock, and the bookmarks' moments tab. Some
 * setup goes through the app's own Net client (createMoment, createTalk) and some through HTTP
 * posts to the server's admin paths. Results are read back from the server store with stored(),
 * and uploaded files are fetched over HTTP with get() so their bytes can be compared with the
 * cropped files. pick() drives the whole gallery and crop flow, and tab() opens the main screen on
 * one tab with its list loaded. The user who signed up last is the one the screens run as.
 */
package com.ixlefen.meeting;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlefen.meeting.activity.BookmarkActivity;
import com.ixlefen.meeting.activity.CreateMomentActivity;
import com.ixlefen.meeting.activity.CreateTalkActivity;
import com.ixlefen.meeting.activity.ImageViewActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MomentDetailActivity;
import com.ixlefen.meeting.adapter.MomentRecyclerViewAdapter;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import appserver.Store;

import static com.ixlefen.meeting.TestSupport.app;
import static com.ixlefen.meeting.TestSupport.net;
import static com.ixlefen.meeting.TestSupport.server;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The talk board and the moments, and the bookmarks' moments tab. */
@RunWith(RobolectricTestRunner.class)
public class MomentTest
{
    /**
     * Runs once before any test in the class, so every test reaches the same server through
     * TestSupport.server().
     */
    @BeforeClass
    public static void startServer()
    {
        TestSupport.server();
    }

    private static String text(int id)
    {
        return app().getString(id);
    }

    private static String toast()
    {
        // String.valueOf turns a missing toast into the text "null", so the comparisons against it
        // never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static void layout(View view)
    {
        // The width is fixed at 1080 and the height is capped at 4000. Rows that fall below the
        // cap are not laid out, and row() cannot find them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The create screens' post button: the last view of the layout, bound by android:onClick. */
    private static void post(Activity activity)
    {
        // The first child of the content frame is the root of the screen's own layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // This relies on the post button being the root's last child.
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    /** Lays the list out and returns the row whose title reads title, or null. */
    private static View row(ViewGroup list, String title)
    {
        // The list is laid out on every call, so rows that arrive after a server answer become
        // children before the search.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView tv = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (tv != null && tv.getText().toString().equals(title))
                return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Taps the picker button, chooses the gallery, hands back a new real PNG and runs the crop
     * screen; returns the cropped file the screen was given.
     */
    private static File pick(Activity activity, View button) throws Exception
    {
        // With the storage permission granted, the button goes straight to the source choice.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        button.performClick();
        android.support.v7.app.AlertDialog choice = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the choice list is the gallery, as the ACTION_PICK check confirms.
        choice.getListView().performItemClick(null, 1, 1);
        // The source is a real 40x30 PNG in the app's cache, so the crop screen can decode it.
        File source = File.createTempFile("photo", ".png", app().getCacheDir());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", source);
        ShadowActivity shadow = shadowOf(activity);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Handing back the file URI as the gallery result makes the screen start the crop activity
        // next.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        // setup() runs the crop screen through its lifecycle, and the test then reads its result
        // code and data.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        Intent result = shadowOf(crop).getResultIntent();
        // Passing the crop result back is what adds the photo to the screen.
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), result);
        // The returned file is the cropped copy the tests later compare byte for byte with the
        // upload.
        return new File(CropImage.getActivityResult(result).getUri().getPath());
    }

    private static byte[] get(String url) throws Exception
    {
        // Reads the whole body at the URL; the tests use it to fetch uploaded files from the
        // server.
        try (InputStream in = new URL(url).openStream())
        {
            return in.readAllBytes();
        }
    }

    private static void admin(String path, String form) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(server().getBaseUrl() + "admin/" + path).openConnection();
        // Asking for output makes HttpURLConnection send a POST, with the form as its body.
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        // The call only passes when the JSON answer contains a code of 0.
        assertTrue(new String(conn.getInputStream().readAllBytes(), "UTF-8").contains("\"code\":0"));
    }

    private static void createMoment(MyInfo user, String title, String images)
    {
        // Category 2 is the one the screens show as Food. Several image URLs go in one string
        // joined by '#', and the content is "text of" followed by the title.
        assertTrue(net(cb -> app().net.createMoment(app(), user.token, 2, title, images, "text of " + title, cb)) instanceof Net.NetResponse);
    }

    /** The newest stored record of the table whose field equals value, or null. */
    private static Map<String, Object> stored(String table, String field, Object value)
    {
        // The lock on the store is held while its records are scanned.
        synchronized (server().store())
        {
            Map<String, Object> found = null;
            for (Map<String, Object> r : server().store().records(table))
            {
                // Comparing string forms lets a number match whether it was stored as a number or
                // as text; for example, 5 and "5" are equal here.
                if (String.valueOf(value).equals(String.valueOf(r.get(field))))
                    found = r;
            }
            return found;
        }
    }

    private static ActivityController<MainActivity> tab(int tabId)
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Drains the activities the main screen started at setup, so the tests' own
        // getNextStartedActivity calls only see what the tab starts.
        while (shadowOf(main).getNextStartedActivity() != null)
            continue;
        main.findViewById(tabId).performClick();
        // Waits until the tab's list exists and its loading spinner is gone.
        waitFor(() -> main.findViewById(R.id.list) != null && main.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        return controller;
    }

    /** The text is required, leaving with text asks first, and a picked photo is uploaded with the talk. */
    @Test
    public void postTalkWithPhoto() throws Exception
    {
        MyInfo ann = TestSupport.signUp("Ann", 1);
        CreateTalkActivity create = Robolectric.buildActivity(CreateTalkActivity.class).setup().get();
        post(create);
        // Posting with no text only shows a toast and keeps the screen open.
        assertEquals(text(R.string.talk_empty_desc), toast());

        String body = "Hello board " + System.nanoTime();
        EditText desc = create.findViewById(R.id.etDesc);
        desc.setText(body);
        shadowOf(create).setCurrentFocus(desc);
        InputMethodManager keyboard = (InputMethodManager) create.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(desc, 0);
        // A touch far below the text box, at y 3000, must hide the soft keyboard.
        create.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 3000, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // Leaving with unsent text asks first, and Cancel keeps the screen open.
        create.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.talk_delete_confirm), ((TextView) confirm.findViewById(R.id.tvMsg)).getText().toString());
        confirm.findViewById(R.id.btCancel).performClick();
        assertFalse(create.isFinishing());

        File photo = pick(create, create.findViewById(R.id.btFromGallery));
        post(create);
        waitFor(create::isFinishing);
        assertEquals(text(R.string.talk_create_completed), toast());

        // The talk is found by its unique body, and it must belong to Ann.
        Map<String, Object> talk = stored("talks", "content", body);
        assertEquals(ann.userId, Store.i(talk, "userId"));
        List<?> images = (List<?>) talk.get("images");
        assertEquals(1, images.size());
        // An uploaded photo is stored under the server's files path, not as the local file.
        assertTrue(images.get(0).toString().startsWith(server().getBaseUrl() + "files/1/"));
        // The server must hold the exact bytes of the cropped file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), get(images.get(0).toString()));
    }

    /** Announcements first and highlighted; the video button is off while the author is in a meeting. */
    @Test
    public void talkBoard() throws Exception
    {
        MyInfo staff = TestSupport.signUp("Staff", 0);
        // The admin path posts an announcement as Staff, with a title unique to this run.
        admin("announceTalk", "userId=" + staff.userId + "&title=Notice" + staff.userId + "&content=Welcome");
        MyInfo ann = TestSupport.signUp("Ann", 1);
        String talk = "Ann talks " + ann.userId;
        // Ann's talk has an empty first argument and an emoticon image URL.
        assertTrue(net(cb -> app().net.createTalk(app(), ann.token, "", server().getBaseUrl() + "emoticons/0.png", talk, cb)) instanceof Net.NetResponse);
        synchronized (server().store())
        {
            // Ann is then put in a meeting, which must disable the video button on her row.
            server().store().user(ann.userId).put("meetingStatus", 1);
        }
        // Bob signs up last, so the board is viewed as Bob.
        TestSupport.signUp("Bob", 0);

        MainActivity main = tab(R.id.navigation_ixlefen).get();
        RecyclerView list = main.findViewById(R.id.list);
        View notice = row(list, "Notice" + staff.userId);
        View annRow = row(list, talk);
        assertTrue(list.indexOfChild(notice) < list.indexOfChild(annRow));
        // The announcement row's background is the announce color.
        assertEquals(main.getResources().getColor(R.color.talk_announce), ((android.graphics.drawable.ColorDrawable) notice.getBackground()).getColor());
        assertTrue(notice.findViewById(R.id.btVideo).isEnabled());
        assertFalse(annRow.findViewById(R.id.btVideo).isEnabled());
        // Ann's row shows its icon, and the announcement's row hides it.
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.ivIcon).getVisibility());
        assertEquals(View.GONE, notice.findViewById(R.id.ivIcon).getVisibility());

        // The new-post button hides while the list scrolls on and comes back when it scrolls back.
        View write = main.findViewById(R.id.btWrite);
        View board = (View) list.getParent();
        // The board is made 100 pixels tall, so a 40-pixel scroll really moves the list.
        board.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        board.layout(0, 0, 1080, 100);
        // The nested scroll is started first so the scroll is reported to the views around the
        // list.
        list.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        list.scrollBy(0, 40);
        // The hide only shows after the main looper has idled; scrolling back brings the button
        // back without idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, write.getVisibility());
        list.scrollBy(0, -40);
        assertEquals(View.VISIBLE, write.getVisibility());
        write.performClick();
        // The new-post button opens the talk create screen.
        assertEquals(CreateTalkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Creating: each empty field is refused in turn, a seventh photo is refused, removing a photo deletes it. */
    @Test
    public void createMomentChecksAndPhotos() throws Exception
    {
        MyInfo ann = TestSupport.signUp("Ann", 1);
        CreateMomentActivity create = Robolectric.buildActivity(CreateMomentActivity.class).setup().get();
        RecyclerView images = create.findViewById(R.id.list);
        // The checks run in a fixed order: category, title, description, then image. Each post
        // fills one more field, and the next missing one gives its own toast.
        post(create);
        assertEquals(text(R.string.moment_empty_category), toast());
        create.findViewById(R.id.tvCategory).performClick();
        // Item 2 of the category list is stored as category 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        post(create);
        assertEquals(text(R.string.moment_empty_title), toast());
        String title = "Lunch " + ann.userId;
        ((EditText) create.findViewById(R.id.etTitle)).setText(title);
        post(create);
        assertEquals(text(R.string.moment_empty_desc), toast());
        ((EditText) create.findViewById(R.id.etDesc)).setText("Noodles");
        post(create);
        assertEquals(text(R.string.moment_empty_image), toast());
        // With fields filled, leaving asks first; Cancel keeps the screen open for the photos.
        create.onBackPressed();
        assertEquals(text(R.string.moment_delete_confirm), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick();

        List<File> photos = new ArrayList<>();
        // After each pick the add slot moves one cell on, so the i-th pick finds it at child i.
        for (int i = 0; i < 6; i++)
        {
            layout(images);
            photos.add(pick(create, images.getChildAt(i).findViewById(R.id.ivAdd)));
        }
        layout(images);
        Dialog last = ShadowDialog.getLatestDialog();
        // The seventh slot only shows the limit toast; no new picker dialog opens, so the latest
        // dialog is still the earlier one.
        images.getChildAt(6).findViewById(R.id.ivAdd).performClick();
        assertEquals(text(R.string.moment_upload_image_limit), toast());
        assertTrue(last == ShadowDialog.getLatestDialog());

        // Deleting the first photo asks first, and after OK its cropped file is gone from disk.
        images.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        assertFalse(photos.remove(0).exists());
        post(create);
        waitFor(create::isFinishing);
        assertEquals(text(R.string.moment_create_completed), toast());

        Map<String, Object> moment = stored("moments", "title", title);
        assertEquals(2, Store.i(moment, "category"));
        assertEquals("Noodles", Store.s(moment, "content"));
        List<?> urls = (List<?>) moment.get("images");
        // The five photos left are uploaded in their order on the screen.
        assertEquals(5, urls.size());
        for (int i = 0; i < 5; i++)
            assertArrayEquals(Files.readAllBytes(photos.get(i).toPath()), get(urls.get(i).toString()));
    }

    /** On my own rows: edit from the row, delete from the row and from the detail. */
    @Test
    public void editAndDeleteMyMoments() throws Exception
    {
        MyInfo ann = TestSupport.signUp("Ann", 1);
        String first = "First " + ann.userId;
        String second = "Second " + ann.userId;
        String img = server().getBaseUrl() + "emoticons/";
        // The first moment has two images, so its row shows +1 for the image beyond the first.
        createMoment(ann, first, img + "0.png#" + img + "1.png");
        createMoment(ann, second, img + "2.png");
        ActivityController<MainActivity> controller = tab(R.id.navigation_moment);
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(R.id.list);
        assertEquals("+1", ((TextView) row(list, first).findViewById(R.id.tvImageCount)).getText().toString());

        // On one's own row the btVideoCall button opens the create screen in edit mode for that
        // moment.
        row(list, first).findViewById(R.id.btVideoCall).performClick();
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        CreateMomentActivity edit = Robolectric.buildActivity(CreateMomentActivity.class, editIntent).setup().get();
        // The edit screen shows category 2 by its name, Food.
        assertEquals("Food", ((TextView) edit.findViewById(R.id.tvCategory)).getText().toString());
        ((EditText) edit.findViewById(R.id.etTitle)).setText(first + " edited");
        RecyclerView images = edit.findViewById(R.id.list);
        layout(images);
        // Removing image 0.png leaves 1.png in child 0, so the add slot is child 1.
        images.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        layout(images);
        File added = pick(edit, images.getChildAt(1).findViewById(R.id.ivAdd));
        post(edit);
        waitFor(edit::isFinishing);
        assertEquals(text(R.string.moment_edit_completed), toast());
        Map<String, Object> edited = stored("moments", "title", first + " edited");
        List<?> urls = (List<?>) edited.get("images");
        assertEquals(2, urls.size());
        // A kept image keeps its URL and comes first; the new photo is uploaded and comes after
        // it.
        assertEquals(img + "1.png", urls.get(0));
        assertArrayEquals(Files.readAllBytes(added.toPath()), get(urls.get(1).toString()));
        // Opening the edit screen again and leaving without changes finishes at once, without the
        // confirm dialog.
        CreateMomentActivity again = Robolectric.buildActivity(CreateMomentActivity.class, editIntent).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());

        // Pausing and resuming the main screen reloads the list, which then shows the edited
        // title.
        controller.pause().resume();
        waitFor(() -> row(list, first + " edited") != null);
        // On one's own row the btNote button deletes the moment after OK, and its record leaves
        // the store.
        row(list, first + " edited").findViewById(R.id.btNote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        waitFor(() -> row(list, first + " edited") == null);
        assertEquals(text(R.string.moment_removed), toast());
        assertNull(stored("moments", "id", edited.get("id")));

        row(list, second).performClick();
        MomentDetailActivity detail = Robolectric.buildActivity(MomentDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView thread = detail.findViewById(R.id.lvMoment);
        layout(thread);
        // In the detail of one's own moment, the header's btLike button deletes it, and the detail
        // closes.
        thread.getChildAt(0).findViewById(R.id.btLike).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        waitFor(detail::isFinishing);
        assertNull(stored("moments", "title", second));
    }

    /** A view of the detail's header row (the list laid out first). */
    private static View header(ListView thread, int id)
    {
        // Row 0 of the detail's thread is the moment's header.
        layout(thread);
        return thread.getChildAt(0).findViewById(id);
    }

    private static String headerText(ListView thread, int id)
    {
        return ((TextView) header(thread, id)).getText().toString().trim();
    }

    /** Sends a 300-point gift from the detail header. */
    private static void gift(ListView thread)
    {
        header(thread, R.id.btGift).performClick();
        // Item 1 of the amount list is the 300-point gift, and OK on the next dialog sends it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
    }

    /** Another user opens the moment, likes and unlikes it, comments and sends a gift. */
    @Test
    public void othersLikeCommentAndGift() throws Exception
    {
        MyInfo ann = TestSupport.signUp("Ann", 1);
        String title = "Trip " + ann.userId;
        String img = server().getBaseUrl() + "emoticons/";
        createMoment(ann, title, img + "0.png#" + img + "1.png");
        MyInfo bob = TestSupport.signUp("Bob", 0);
        // Bob signed up after Ann, so he views her moment as another user.
        MainActivity main = tab(R.id.navigation_moment).get();
        row(main.findViewById(R.id.list), title).performClick();
        MomentDetailActivity detail = Robolectric.buildActivity(MomentDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        ListView thread = detail.findViewById(R.id.lvMoment);
        // The header title puts the category in brackets before the title.
        assertEquals("[Food] " + title, headerText(thread, R.id.tvTitle));
        View photos = thread.getChildAt(0);
        // With two images, rlMoment00 is hidden and rlMoment03 keeps its space but is invisible.
        assertEquals(View.GONE, photos.findViewById(R.id.rlMoment00).getVisibility());
        assertEquals(View.INVISIBLE, photos.findViewById(R.id.rlMoment03).getVisibility());
        photos.findViewById(R.id.rlMoment02).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // rlMoment02 opens the viewer at the second image: image_list indexed by selected_id gives
        // 1.png.
        assertEquals(img + "1.png", viewer.getStringArrayListExtra("image_list").get(viewer.getIntExtra("selected_id", -1)));

        // A like raises the count to 1, and a second tap takes it back to 0.
        header(thread, R.id.btLike).performClick();
        waitFor(() -> "1".equals(headerText(thread, R.id.tvLikes)));
        header(thread, R.id.btLike).performClick();
        waitFor(() -> "0".equals(headerText(thread, R.id.tvLikes)));

        ((EditText) detail.findViewById(R.id.etComment)).setText("Nice trip");
        detail.findViewById(R.id.btSendComment).performClick();
        // The comment adds a second thread row after the header and raises the reply count to 1.
        waitFor(() -> thread.getAdapter().getCount() == 2);
        assertEquals("1", headerText(thread, R.id.tvReplies));

        gift(thread);
        // Bob has no points yet, so the first gift is refused.
        waitFor(() -> "Not enough points.".equals(toast()));
        synchronized (server().store())
        {
            assertEquals(0, Store.i(server().store().user(ann.userId), "point"));
            // Bob is given 1000 points straight in the store, under its lock.
            server().store().addPoints(server().store().user(bob.userId), 1000, false, "test", "test");
        }
        gift(thread);
        waitFor(() -> thread.getAdapter().getCount() == 3);
        assertEquals(text(R.string.moment_gift_completed), toast());
        // The second gift moves 300 points: Bob keeps 1000 - 300 = 700 and Ann goes from 0 to 300,
        // and the gift adds a third thread row.
        assertEquals(700, app().myInfo.point);
        assertEquals(300, Store.i(stored("users", "userId", ann.userId), "point"));
        layout(thread);
        // Only the gift row shows the gift-point icon; the comment row hides it.
        assertEquals(View.GONE, thread.getChildAt(1).findViewById(R.id.ivGiftPoint).getVisibility());
        assertEquals(View.VISIBLE, thread.getChildAt(2).findViewById(R.id.ivGiftPoint).getVisibility());
    }

    /** The level lock and the bookmarks' moment tab: a locked row only says so; a friend's moments show in the bookmarks. */
    @Test
    public void levelLockAndFriendsTab() throws Exception
    {
        MyInfo ann = TestSupport.signUp("Ann", 1);
        String open = "Open " + ann.userId;
        String img = server().getBaseUrl() + "emoticons/0.png";
        // Ann gets a profile image before her moments are created.
        net(cb -> app().net.updateProfileImage(app(), ann.userId, img, cb));
        createMoment(ann, open, img);
        createMoment(ann, "Secret " + ann.userId, img);
        // The admin path sets the secret moment's level to Ann's levelLimit, which locks it for
        // Bob.
        admin("setMomentLevel", "momentId=" + stored("moments", "title", "Secret " + ann.userId).get("id") + "&level=" + ann.levelLimit);
        MyInfo bob = TestSupport.signUp("Bob", 0);
        createMoment(bob, "Mine " + bob.userId, img);
        MainActivity main = tab(R.id.navigation_moment).get();
        RecyclerView list = main.findViewById(R.id.list);
        // The locked moment's title is not shown. Its row reads moment_01 instead, and tapping it
        // only gives the moment_02 toast and starts nothing.
        assertNull(row(list, "Secret " + ann.userId));
        row(list, text(R.string.moment_01)).performClick();
        assertEquals(text(R.string.moment_02), toast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The add-friend button on Ann's open row answers with the dialog_profile_04 toast.
        row(list, open).findViewById(R.id.btAddFriend).performClick();
        assertEquals(text(R.string.dialog_profile_04), toast());
        // A row bound again as the list scrolls keeps no tap of the moment it showed before.
        int mine = list.getChildAdapterPosition(row(list, "Mine " + bob.userId));
        int locked = list.getChildAdapterPosition(row(list, text(R.string.moment_01)));
        MomentRecyclerViewAdapter.ViewHolder recycled = (MomentRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(row(list, open));
        MomentRecyclerViewAdapter adapter = (MomentRecyclerViewAdapter) list.getAdapter();
        // The holder of Ann's row is bound again to Bob's own moment, and tapping its user icon
        // must open no profile card.
        adapter.bindItem(recycled, mine);
        recycled.ivUserIcon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TestSupport.shown(main, UserProfileDialog.class));
        // Bound to the locked row, its btVideoCall button must start no activity.
        adapter.bindItem(recycled, locked);
        recycled.btVideoCall.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        bookmarks.findViewById(R.id.btMomentFriends).performClick();
        // The friends tab swaps in the moment adapter and must load two moments, one of them Ann's
        // open moment.
        waitFor(() -> ((RecyclerView) bookmarks.findViewById(R.id.list)).getAdapter() instanceof MomentRecyclerViewAdapter
                && ((RecyclerView) bookmarks.findViewById(R.id.list)).getAdapter().getItemCount() == 2);
        assertTrue(row(bookmarks.findViewById(R.id.list), open) != null);
    }
}
