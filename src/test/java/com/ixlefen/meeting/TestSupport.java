package com.ixlefen.meeting;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.net.Net;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the app server replacement on a free port (Net's base URL points at it),
 * waiting for Net's main-thread callbacks, signing users up, and reading what a screen shows.
 */
public final class TestSupport
{
    private static AppServer server;

    private TestSupport()
    {
    }

    public static synchronized AppServer server()
    {
        if (server == null)
        {
            try
            {
                server = AppServer.start(0);
            }
            catch (java.io.IOException e)
            {
                throw new IllegalStateException(e);
            }
            System.setProperty("app.server.url", server.getBaseUrl());
            System.setProperty("offerwall.url", server.getBaseUrl() + "offerwall/");
            System.setProperty("adnet.url", server.getBaseUrl() + "adnet/");
            // prosody keeps its chat accounts ("<userId>") between runs and test JVMs: this run's
            // users start at a random id, so their accounts are new.
            server.store().nextId("users", 1000000 + new java.util.Random().nextInt(1000000000));
        }
        return server;
    }

    public static MyApplication app()
    {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs a new user up through Net and makes it the app's signed-in user. */
    public static MyInfo signUp(String nickname, int gender)
    {
        server();
        Object answer = net(cb -> app().net.signUp(app(), nickname + System.nanoTime() + "@mail.example", "secret",
                nickname, gender, cb));
        if (!(answer instanceof Net.LoginResponse))
        {
            throw new AssertionError("sign-up failed with code " + answer);
        }
        MyInfo me = ((Net.LoginResponse) answer).myInfo;
        app().myInfo = me;
        me.save(app());
        return me;
    }

    /** Runs a Net request of the test's own and waits for its answer: the response, or the failure code. */
    public static Object net(Consumer<Net.NetCallback> request)
    {
        Object[] answer = new Object[1];
        request.accept(new Net.NetCallback()
        {
            @Override
            public void onSuccess(Net.NetResponse response)
            {
                answer[0] = response;
            }

            @Override
            public void onFailure(int code, String message)
            {
                answer[0] = code;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** A second chat client on prosody, signed in as the account; each chat message's body goes to inbox. */
    public static XMPPTCPConnection chatClient(MyInfo account, Consumer<String> inbox) throws Exception
    {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("chat.example")
                .setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(String.valueOf(account.userId), account.chatPassword)
                .build());
        connection.addAsyncStanzaListener(stanza -> {
            if (((Message) stanza).getBody() != null)
                inbox.accept(((Message) stanza).getBody());
        }, MessageTypeFilter.CHAT);
        connection.connect();
        connection.login();
        return connection;
    }

    /** A tap, then the main looper runs (ButterKnife takes the next tap only after that). */
    public static void click(View view)
    {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen's fragment of the type, or null while none is added. */
    public static Fragment shown(MainActivity main, Class<?> type)
    {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
            {
                return fragment;
            }
        }
        return null;
    }

    /** Lays a list out at 1080 x 1000 px, as a phone screen would. */
    public static void layout(View list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
    }

    /** The texts of the visible TextViews (buttons and fields included), one per line. */
    public static String screenText(Activity activity)
    {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
            {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
