/*
 * Starts the app's launcher activity under Robolectric and follows what it does next, with the
 * test server from TestSupport behind the app. The first case signs up a new user through the
 * form, denies the permissions and checks that the main screen opens on the live-user tab, and
 * that the app's offerwall init reached the server. The second case starts with a user already
 * signed up and grants the permissions. In both, the launcher makes a single permission request
 * that the test must answer before the launcher goes on.
 */
package com.ixlefen.meeting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.fragment.LiveUserFragment;
import com.miniram.friendlay.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.ixlefen.meeting.TestSupport.screenText;
import static com.ixlefen.meeting.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts as the phone starts it, signs a new user up and lands on the live tab. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @BeforeClass
    public static void startServer()
    {
        // Called once before any test, so the server the app's requests go to exists before an
        // activity starts.
        TestSupport.server();
    }

    private static Activity launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher the way the home screen does, from the package's launch intent, so
        // the test follows the manifest rather than a fixed class name.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try
        {
            Class<? extends Activity> launcher =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start and resume, so the launcher's start-up work has run
            // before the test looks at it.
            return Robolectric.buildActivity(launcher, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            // A launch intent naming a class that does not exist fails the test as an assertion
            // rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The launcher asks for location and the phone state in one request; the user answers it. */
    private static void answerPermissions(Activity login, int answer)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // The request must list exactly these three permissions in this order, or the assertion
        // fails.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Every permission gets the same answer, handed to the activity's callback with the
        // request code it asked with.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer, answer, answer});
    }

    @Test
    public void launcherSignsUpAndOpensTheLiveTab()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Activity login = launch();
        System.out.println("== launcher screen ==\n" + screenText(login));

        ((EditText) login.findViewById(R.id.etEmail)).setText("ann" + System.nanoTime() + "@mail.example");
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret");
        ((EditText) login.findViewById(R.id.etNickname)).setText("Ann");
        // The email set above includes System.nanoTime, so each run signs up a new account on the
        // server; the female option is picked before sign-up.
        login.findViewById(R.id.rbFemale).performClick();
        login.findViewById(R.id.btSignUp).performClick();
        // The permission request is checked only once it exists, so the test polls instead of
        // checking right after the click.
        waitFor(() -> shadowOf(login).getLastRequestedPermission() != null);
        assertFalse(login.isFinishing());
        // Takes away the activity started for the system's permission screen, so the next call
        // returns what the launcher starts after the answer.
        shadowOf(login).getNextStartedActivity();   // the system's permission screen
        // Denying every permission still lets sign-up carry on to the main screen.
        answerPermissions(login, PackageManager.PERMISSION_DENIED);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Sign-up has stored the new user as logged in by the time MainActivity is started.
        assertTrue(TestSupport.app().myInfo.isLoggedIn());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The main screen opens with the live-user tab in its fragment container.
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        assertTrue(tab instanceof LiveUserFragment);
        System.out.println("== main screen ==\n" + screenText(main));

        // MyApplication's offerwall init reached the offerwall stand-in
        String appId = main.getString(R.string.areajoy_appid);
        // Polls until the server has recorded an offerwall init whose user field starts with the
        // app id from resources and a slash.
        waitFor(() -> TestSupport.server().offerwall().inits().stream()
                .anyMatch(init -> String.valueOf(init.get("user")).startsWith(appId + "/")));
    }

    @Test
    public void signedInUserGoesStraightToMain()
    {
        // The user already exists before the launch, so the launcher skips the sign-up form.
        TestSupport.signUp("Bob", 0);
        Activity login = launch();
        assertFalse(login.isFinishing());
        shadowOf(login).getNextStartedActivity();   // the system's permission screen
        answerPermissions(login, PackageManager.PERMISSION_GRANTED);
        // With every permission granted, the launcher finishes itself and starts MainActivity.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
