/*
 * Robolectric tests that put users straight into the test server's store, open the main screen as
 * a newly signed-up man, and check the live grid's filters and sorts, paging, the waiting room,
 * the profile card, the photo viewer and reports. addUser writes one online user row and returns
 * the map, and later puts on that map are how the tests change the user. openMain signs up and
 * builds MainActivity. grid, shown and names read the users bound to the laid-out cells. Each test
 * puts its users in a region or country named with System.nanoTime(), so users left in the shared
 * store by other tests do not enter its lists. Checks on lists go through waitFor because the
 * lists fill in after the screen asks the server.
 */
package com.ixlefen.meeting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlefen.meeting.activity.ImageViewActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.LiveUserAdapter;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.FriendActionDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.LiveUserFragment;
import com.ixlefen.meeting.fragment.WaitingFragment;
import com.miniram.friendlay.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import appserver.Store;

import static com.ixlefen.meeting.TestSupport.click;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live grid, the waiting room, the profile card, the photo viewer, reports. */
@RunWith(RobolectricTestRunner.class)
public class LiveUsersTest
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

    /** A stored user, online now, in the given region and country. */
    private static Map<String, Object> addUser(String nickname, int gender, String region, String country)
    {
        Store store = TestSupport.server().store();
        // The id is the store key, and it also drives the age and createdAt below.
        int id = store.nextId("users", 1);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", id);
        user.put("nickname", nickname);
        user.put("gender", gender);
        // Gives ages from 20 to 49 for a non-negative id; for example, id 47 gives 20 + 17 = 37.
        user.put("age", 20 + id % 30);
        user.put("region", region);
        user.put("countryCode", country);
        user.put("photo", "");
        // 0 is the free state. A test sets 1 on a user to make her busy, which shows the busy
        // badge, disables the call button and keeps her out of the waiting room.
        user.put("meetingStatus", 0);
        // A current lastActive keeps the user in the online lists; setting it to 0 takes her out
        // of the waiting room, as the JpAway user shows.
        user.put("lastActive", System.currentTimeMillis());
        // Adding the id also keeps createdAt distinct when two users are added in the same
        // millisecond, so the newest-first order is fixed.
        user.put("createdAt", System.currentTimeMillis() + id); // later users are newer
        store.table("users").put(String.valueOf(id), user);
        return user;
    }

    /** Signs a male user up in region and opens the main screen on the live tab. */
    private static MainActivity openMain(String region)
    {
        // Gender 0 is the man the class comment refers to; the grid then defaults to women.
        MyInfo me = TestSupport.signUp("Me", 0);
        // These fields are set on the local MyInfo before the activity is built, so the screen
        // reads them at setup.
        me.region = region;
        me.eventState = 1;
        // The stored copy gets the same region, so the server's area filter matches the seeded
        // users.
        TestSupport.server().store().user(me.userId).put("region", region);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView grid(Fragment fragment)
    {
        // The same list id is used by both the live tab and the waiting room.
        return fragment.getView().findViewById(R.id.list);
    }

    /** The users of the laid-out cells, in grid order. */
    private static List<UserInfo> shown(RecyclerView list)
    {
        // Only laid-out cells are children, so users below the visible area are not in the
        // returned list.
        TestSupport.layout(list);
        List<UserInfo> users = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Each cell's view holder keeps the UserInfo it was bound to.
            users.add(((LiveUserAdapter.LiveUserViewHolder) list.getChildViewHolder(list.getChildAt(i))).user);
        }
        return users;
    }

    private static List<String> names(RecyclerView list)
    {
        List<String> names = new ArrayList<>();
        for (UserInfo user : shown(list))
        {
            names.add(user.nickname);
        }
        return names;
    }

    private static void tapUser(RecyclerView list, String nickname)
    {
        // Waits until the user's cell is laid out. The click then uses her index among the
        // children, which is the same order names() reads.
        waitFor(() -> names(list).contains(nickname));
        click(list.getChildAt(names(list).indexOf(nickname)));
    }

    @Test
    public void liveGridFiltersBySexAreaAndSortAndMarksBusyUsers()
    {
        // A fresh region keeps this test's users apart from the users of every other test.
        String region = "Region" + System.nanoTime();
        Map<String, Object> near = addUser("NearF", 1, region, "us");
        Map<String, Object> far = addUser("FarF", 1, region, "us");
        Map<String, Object> man = addUser("ManM", 0, region, "us");
        addUser("ElsewhereF", 1, "Other" + region, "us");
        // Each sort gives its own order (last active first: FarF, NearF, ManM), so a late answer shows.
        near.put("lastActive", System.currentTimeMillis() - 1000);
        // ManM is the least recently active, so he is last in the default sort.
        man.put("lastActive", System.currentTimeMillis() - 2000);
        // NearF is about 0.06 degrees from the viewer's 37.56/126.97, and FarF is about 2.5
        // degrees away, so nearest first puts NearF before FarF.
        near.put("latitude", 37.50);
        near.put("longitude", 127.00);
        far.put("latitude", 35.10);
        far.put("longitude", 129.00);
        // FarF is busy; her badge and call button are checked at the end.
        far.put("meetingStatus", 1);
        MainActivity main = openMain(region);
        // The viewer's coordinates go into the store after sign-up, before any distance sort is
        // asked for.
        Map<String, Object> me = TestSupport.server().store().user(TestSupport.app().myInfo.userId);
        me.put("latitude", 37.56);
        me.put("longitude", 126.97);
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        // The live tab is the fragment the main screen opens on.
        assertTrue(tab instanceof LiveUserFragment);
        RecyclerView list = grid(tab);
        Spinner sex = tab.getView().findViewById(R.id.sp_sex);
        Spinner area = tab.getView().findViewById(R.id.sp_area);
        Spinner sort = tab.getView().findViewById(R.id.sp_sort);

        // A man sees women by default, from every area.
        assertEquals(2, sex.getSelectedItemPosition());
        // ElsewhereF is in another region, so she only shows while every area is selected.
        waitFor(() -> names(list).containsAll(List.of("NearF", "FarF", "ElsewhereF")));
        assertFalse(names(list).contains("ManM"));
        for (UserInfo user : shown(list))
        {
            assertEquals(1, user.gender);
        }

        // As on a phone, a spinner tells its listener once, after layout: Robolectric's
        // setSelection(int) would also tell it at once and send a second, racing request.
        area.setSelection(1, false);
        // Area 1 keeps only the viewer's region. No sort has been picked yet, so both orders of
        // the two women are accepted.
        waitFor(() -> names(list).equals(List.of("NearF", "FarF")) || names(list).equals(List.of("FarF", "NearF")));
        sex.setSelection(0, false);
        // Sex 0 lets ManM in as well, so all three users of the region show.
        waitFor(() -> names(list).size() == 3);
        sort.setSelection(2, false);
        // Sort 2 gives NearF, FarF, ManM, which matches nearest first from the viewer.
        waitFor(() -> names(list).equals(List.of("NearF", "FarF", "ManM")));
        sort.setSelection(1, false);
        // Sort 1 gives ManM, FarF, NearF, which is newest createdAt first: ManM has the highest
        // id, then FarF, then NearF.
        waitFor(() -> names(list).equals(List.of("ManM", "FarF", "NearF")));

        // The busy user's cell has the busy badge, and her card cannot be called.
        LiveUserAdapter.LiveUserViewHolder farCell =
                (LiveUserAdapter.LiveUserViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(View.VISIBLE, farCell.busyView.getVisibility());
        assertEquals(View.GONE, ((LiveUserAdapter.LiveUserViewHolder) list.findViewHolderForAdapterPosition(0)).busyView.getVisibility());
        // The flag picture comes from the user's country code, here us.
        assertEquals(R.drawable.us, shadowOf(farCell.flagView.getDrawable()).getCreatedFromResId());
        tapUser(list, "FarF");
        UserProfileDialog card = (UserProfileDialog) TestSupport.shown(main, UserProfileDialog.class);
        // The busy user's card opens, but its video call button is disabled.
        assertFalse(card.getView().findViewById(R.id.btVideoCall).isEnabled());
    }

    @Test
    public void gridsLoadTheNextPageOnScroll()
    {
        String region = "Paged" + System.nanoTime();
        // 53 users give a full first page of 50 and a second page of 3.
        for (int i = 0; i < 53; i++)
        {
            addUser("P" + i, 1, region, "de");
        }
        MainActivity main = openMain(region);
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        RecyclerView live = grid(tab);
        ((Spinner) tab.getView().findViewById(R.id.sp_area)).setSelection(1, false);
        // The region check on the first row makes sure the page shown is the answer to the area
        // filter, not an earlier unfiltered one.
        waitFor(() -> live.getAdapter().getItemCount() == 50 && region.equals(shown(live).get(0).region));
        // One long scroll reaches the end of the list, which asks for the next page.
        live.scrollBy(0, 100000);
        waitFor(() -> live.getAdapter().getItemCount() == 53);
        // Reading on hides the bottom menu; back at the top it shows again.
        View menu = main.findViewById(R.id.flBottomMenu);
        // Idling the main looper for a second lets the delayed hide or show of the bottom menu run
        // before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, menu.getVisibility());
        live.scrollBy(0, -100000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, menu.getVisibility());

        // The waiting room opens from a button on the live tab.
        tab.getView().findViewById(R.id.btWaitingRoom).performClick();
        waitFor(() -> TestSupport.shown(main, WaitingFragment.class) != null);
        Fragment waiting = TestSupport.shown(main, WaitingFragment.class);
        RecyclerView room = waiting.getView().findViewById(R.id.list);
        ((Spinner) waiting.getView().findViewById(R.id.spCountry)).setSelection(7, false);
        // The waiting room pages the same way: 50 rows first, then 53 after a scroll to the end.
        waitFor(() -> room.getAdapter().getItemCount() == 50 && "de".equals(shown(room).get(0).countryCode));
        room.scrollBy(0, 100000);
        waitFor(() -> room.getAdapter().getItemCount() == 53);
    }

    @Test
    public void waitingRoomShowsFreeUsersBySexAndCountry()
    {
        String region = "Waiting" + System.nanoTime();
        // Of these users, JpFree is the one that passes every waiting-room filter once Japan is
        // chosen. JpBusy is busy, JpMan is a man, KrFree is in another country, and JpAway is
        // offline.
        addUser("JpFree", 1, region, "jp");
        addUser("JpBusy", 1, region, "jp").put("meetingStatus", 1);
        addUser("JpMan", 0, region, "jp");
        addUser("KrFree", 1, region, "kr");
        addUser("JpAway", 1, region, "jp").put("lastActive", 0L);
        MainActivity main = openMain(region);
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        tab.getView().findViewById(R.id.btWaitingRoom).performClick();
        waitFor(() -> TestSupport.shown(main, WaitingFragment.class) != null);
        Fragment waiting = TestSupport.shown(main, WaitingFragment.class);
        RecyclerView room = waiting.getView().findViewById(R.id.list);
        Spinner country = waiting.getView().findViewById(R.id.spCountry);

        // Worldwide first, women for a man.
        assertEquals(getString(R.string.world_wide), ((TextView) country.getSelectedView().findViewById(R.id.tvName)).getText().toString());
        // Without a country filter, free women from both countries show.
        waitFor(() -> room.getAdapter().getItemCount() > 0 && names(room).containsAll(List.of("JpFree", "KrFree")));
        // The count text must start with a three-digit number from 300 to 499, followed by a
        // space.
        assertTrue(((TextView) waiting.getView().findViewById(R.id.tvCount)).getText().toString().matches("[34]\\d\\d .*"));

        // Position 3 is the Japan entry, as the flag check below confirms.
        country.setSelection(3, false);
        waitFor(() -> names(room).contains("JpFree") && !names(room).contains("KrFree"));
        assertEquals(R.drawable.jp, shadowOf(((ImageView) country.getSelectedView().findViewById(R.id.ivFlag)).getDrawable()).getCreatedFromResId());
        for (UserInfo user : shown(room))
        {
            assertEquals("jp", user.countryCode);
            assertEquals(1, user.gender);
            assertEquals(0, user.meetingStatus);
            assertTrue(user.online);
        }
        ((Spinner) waiting.getView().findViewById(R.id.spSex)).setSelection(1, false);
        waitFor(() -> names(room).contains("JpMan") && !names(room).contains("JpFree"));

        waiting.getView().findViewById(R.id.btClose).performClick();
        // The close button removes the waiting-room fragment.
        waitFor(() -> TestSupport.shown(main, WaitingFragment.class) == null);
    }

    @Test
    public void profileCardOpensPhotoReportsUserAndOpensNote() throws IOException
    {
        // The photo is a real 8x8 PNG on disk, so the image loader can decode it from a file URL.
        File png = File.createTempFile("photo", ".png");
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", png);
        Map<String, Object> card = addUser("CardF", 1, "Seoul", "kr");
        card.put("age", 25);
        card.put("intro", "Hello there");
        card.put("photo", "file://" + png.getAbsolutePath());
        // The viewer is in Busan and the card user is in Seoul; she still shows because the area
        // filter starts at every area.
        MainActivity main = openMain("Busan");
        RecyclerView list = grid(main.getSupportFragmentManager().findFragmentById(R.id.fm_container));
        tapUser(list, "CardF");
        UserProfileDialog dialog = (UserProfileDialog) TestSupport.shown(main, UserProfileDialog.class);
        View view = dialog.getView();
        // The card's text joins nickname, the gender word, age and region, then the intro, on
        // separate lines.
        assertEquals("CardF\nFemale / 25 / Seoul\nHello there",
                ((TextView) view.findViewById(R.id.tvNickname)).getText().toString());
        // The call button is enabled because her meetingStatus is still 0.
        assertTrue(view.findViewById(R.id.btVideoCall).isEnabled());

        // The photo opens full screen in the viewer.
        click(view.findViewById(R.id.ivProfileImage));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.container);
        // The viewer gets only her one photo, so the pager has a single page.
        assertEquals(1, pager.getAdapter().getCount());
        ImageView photo = (ImageView) pager.getChildAt(0);
        waitFor(() -> photo.getDrawable() != null);
        photo.performClick();
        // Tapping the full-screen photo closes the viewer.
        assertTrue(viewer.isFinishing());

        // Report: confirm, the server gets it, the toast says so.
        click(view.findViewById(R.id.btReport));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Report CardF?", ((TextView) confirm.findViewById(R.id.tvMsg)).getText().toString());
        confirm.findViewById(R.id.btOk).performClick();
        waitFor(() -> ShadowToast.showedToast(getString(R.string.user_report_completed)));
        // The newest row of the reports table is the one this report just added.
        Map<String, Object> report = TestSupport.server().store().rows("reports")
                .get(TestSupport.server().store().rows("reports").size() - 1);
        assertEquals(TestSupport.app().myInfo.userId, Store.i(report, "reporterId"));
        assertEquals(Store.i(card, "userId"), Store.i(report, "targetId"));

        click(view.findViewById(R.id.btSendMessage));
        // Sending a message closes the card and opens the friend action dialog.
        assertNull(TestSupport.shown(main, UserProfileDialog.class));
        assertTrue(ShadowDialog.getLatestDialog() instanceof FriendActionDialog);

        // A report the server refuses shows its message.
        main.showUserProfileDialog(TestSupport.app().myInfo);
        waitFor(() -> TestSupport.shown(main, UserProfileDialog.class) != null);
        UserProfileDialog mine = (UserProfileDialog) TestSupport.shown(main, UserProfileDialog.class);
        click(mine.getView().findViewById(R.id.btReport));
        // The block holds the store's lock while OK is tapped, the card is dismissed and the main
        // looper runs. The toast check after it expects the refusal message to show even though
        // the card has already gone.
        synchronized (TestSupport.server().store())
        {
            ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
            // closed before the answer comes
            mine.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> ShadowToast.showedToast("You cannot report yourself."));

        // A card the system recreates, as after a rotation, still shows its user.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        rotated.get().showUserProfileDialog(TestSupport.app().myInfo);
        // recreate() destroys the activity and builds a new one, and the card must come back in it
        // showing the same user.
        rotated.recreate();
        waitFor(() -> TestSupport.shown(rotated.get(), UserProfileDialog.class) != null);
        assertTrue(((TextView) TestSupport.shown(rotated.get(), UserProfileDialog.class).getView().findViewById(R.id.tvNickname))
                .getText().toString().startsWith("Me\n"));
    }

    private static String getString(int id)
    {
        // Reads string resources through the application under test.
        return TestSupport.app().getString(id);
    }
}
