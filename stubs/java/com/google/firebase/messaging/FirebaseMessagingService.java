/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
 * which is not served here. Whatever hands in a push (a test, the start command) starts the service
 * with an Intent whose string extras are the message (as the real service receives
 * "com.google.firebase.MESSAGING_EVENT"), or calls onMessageReceived with a RemoteMessage itself.
 * As with the real service, the message is handled on a worker thread, one at a time.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service
{
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null)
        {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        final Map<String, String> message = new HashMap<String, String>();
        for (String key : extras.keySet())
        {
            Object value = extras.get(key);
            message.put(key, value != null ? String.valueOf(value) : null);
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    onMessageReceived(new RemoteMessage(message));
                }
                finally
                {
                    stopSelfResult(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }
}
