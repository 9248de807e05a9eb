/*
 * Application subclass that builds the app-wide services when the process starts and posts the
 * app's notifications. onCreate creates the network helper, loads the user's settings into myInfo,
 * builds the XMPP client and chat manager, and registers the notification channels. It then sets
 * up icon fonts, the image loader, the Facebook SDK and the DPAD SDK, and subscribes to a Firebase
 * topic. Both notification methods read myInfo's sound and vibrate flags, so they depend on
 * onCreate having loaded myInfo. Activities reach this shared state by casting
 * getApplicationContext() to MyApplication.
 */
package com.ixlefen.meeting;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;

import com.blankj.utilcode.util.Utils;
import com.allavan.offerwall.DPAD;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.jaldarix.baselib.frame.util.CTools;
import com.google.firebase.messaging.FirebaseMessaging;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.chat.ChatManager;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.lifecycle.LifecycleCallbacks;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.xmpp.XmppClient;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class MyApplication extends Application
{
    public static long callCancelTime = 0L;

    public Net net = null;
    public MyInfo myInfo = null;
    public ChatManager chatManager = null;
    public XmppClient xmppClient = null;
    public int openChatUserId = 0;

    public static void initIconify()
    {
        // Registers the FontAwesome icon set with Iconify so that Iconify-based views can resolve
        // its icons once startup has run.
        Iconify.with(new FontAwesomeModule());
    }

    public static void initImageLoader(Context context)
    {
        // Default display options for every request that passes none of its own: decoded images
        // stay in the memory cache and downloaded files in the disk cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Uses three loader threads and a 2 MB LRU memory cache (2 * 1024 * 1024 = 2,097,152
        // bytes) that keeps one size per image. Adds a 50 MB disk cache with MD5-hashed file
        // names, and LIFO queueing so the most recently requested image loads first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .defaultDisplayImageOptions(options)
                .build();
        // ImageLoader is a singleton, and displayImage calls elsewhere in the app run against this
        // configuration.
        ImageLoader.getInstance().init(config);
    }

    private int getNotificationIcon()
    {
        // Both branches return R.drawable.ic_white, so the same small icon is used on every API
        // level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.drawable.ic_white;

        return R.drawable.ic_white;
    }

    public void showNotification(Context context, String title, String message, String ticker, PendingIntent intent)
    {
        // Builds the defaults bitmask from the user's settings: with both flags on it is
        // DEFAULT_SOUND | DEFAULT_VIBRATE, and with both off it stays 0 and the notification is
        // silent. myInfo must already be loaded, which onCreate does.
        int defaults = 0;
        if(myInfo.soundEnabled)
            defaults |= Notification.DEFAULT_SOUND;
        if(myInfo.vibrateEnabled)
            defaults |= Notification.DEFAULT_VIBRATE;

        // Posts on the general channel; on Android O and later this channel id has to be
        // registered first by createNotificationChannels.
        String channelId = getString(R.string.notification_channel_id_general);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title).setContentText(message).setTicker(ticker)
                .setAutoCancel(true).setDefaults(defaults).setContentIntent(intent);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses notification id 1, the same id as showChatNotification, so each new notification
        // replaces whichever one was showing.
        manager.notify(1, builder.build());
    }

    public void showChatNotification(UserInfo info, String message)
    {
        // vibrate, ring
        int defaults = 0;
        if(myInfo.soundEnabled)
            defaults |= Notification.DEFAULT_SOUND;
        if(myInfo.vibrateEnabled)
            defaults |= Notification.DEFAULT_VIBRATE;

        // A tap opens MainActivity; SINGLE_TOP hands the intent to an instance already on top of
        // the stack instead of stacking a new one.
        Intent intent = new Intent(this, MainActivity.class);
        // to prevent open new activity
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Chat messages use the xmpp channel, kept separate from the general channel used by
        // showNotification, and take the sender's display name as the title.
        String channelId = getString(R.string.notification_channel_id_xmpp);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(info.getDisplayName(this))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // during startup on older devices.
        MultiDex.install(this);
    }

    public void createNotificationChannels()
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; older versions skip this block and
        // NotificationCompat ignores the channel id there.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String name = getString(R.string.notification_channel_name_xmpp);
            String description = getString(R.string.notification_channel_desc_xmpp);
            String channelId = getString(R.string.notification_channel_id_xmpp);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Creating a channel whose id already exists does not duplicate it, so this runs
            // safely on every start.
            notificationManager.createNotificationChannel(channel);

            name = getString(R.string.notification_channel_name_general);
            description = getString(R.string.notification_channel_desc_general);
            channelId = getString(R.string.notification_channel_id_general);
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

        // Runs on every version and clears any notifications this app left in the shade, for
        // example from an earlier process.
        notificationManager.cancelAll();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Registered before anything else, so the callbacks see every activity, including the
        // first one launched.
        registerActivityLifecycleCallbacks(new LifecycleCallbacks());

        // Net and MyInfo are set up before XmppClient and ChatManager, which receive this
        // application as their context.
        net = new Net();
        myInfo = MyInfo.load(this);
        // XMPP chat server host and port
        xmppClient = new XmppClient(this, "chat.example", 5222);
        chatManager = new ChatManager(this);

        // Channels are created early in onCreate, before the SDK setup below.
        createNotificationChannels();

        initIconify();
        initImageLoader(getApplicationContext());

        // The Facebook SDK is initialized before activateApp, which logs the app activation event.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Passes the two id strings from resources and the value returned by CTools.getIMEI to
        // DPAD.init.
        DPAD.init(this, getString(R.string.areajoy_pubid), getString(R.string.areajoy_appid), CTools.getIMEI(this));

        // Gives the utilcode helpers, such as SpanUtils in BookmarkActivity, the application
        // context they use.
        Utils.init(this);

        // subscribe to the server message topic
        FirebaseMessaging.getInstance().subscribeToTopic("server_message");
    }
}
