/*
 * Sends a JSON body by HTTP POST and hands back the reply body as a string. request checks
 * connectivity first, then runs post on a new thread for each call. The result or any exception
 * goes through deliver, which posts the callback to the main looper, so callbacks run on the main
 * thread even on the early offline path. post reads timeout when it sets up each connection, so
 * setTimeout changes the calls made after it.
 */
package com.velretia.ad.util.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velretia.ad.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON string on a worker thread and hands the answer's body (or the failure) to the
 * callback on the main thread.
 */
public class HttpClient
{
    public interface HttpCallback
    {
        void onResponse(HttpClient client, String body);

        void onError(HttpClient client, Exception ex);
    }

    /**
     * Bound to the main looper when the class loads, so callbacks land on the main thread
     * whichever thread called request.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The default of 10 seconds applies to connecting and to each read.
     */
    private int timeout = 10000;

    public HttpClient()
    {
    }

    /** Connect and read timeout, in milliseconds. */
    public void setTimeout(int ms)
    {
        timeout = ms;
    }

    public void request(Context context, final String url, final String body, final HttpCallback callback)
    {
        if (!NetworkUtil.isNetworkConnected(context)) {
            // The offline error also goes through deliver, so the callback arrives after request
            // has returned, never inside it.
            deliver(callback, null, new IOException("network not connected"));
            return;
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Any exception from post, including one thrown from the URL constructor for a
                    // malformed url, ends in onError.
                    deliver(callback, post(url, body), null);
                } catch (Exception e) {
                    deliver(callback, null, e);
                }
            }
        }, "HttpClient").start();
    }

    private String post(String url, String body) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null body is sent as an empty POST of length 0.
            byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
            // Fixed-length mode sends a Content-Length header and streams the bytes without
            // buffering the whole body.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int status = conn.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException, so a 404 reaches onError and
            // its body is never read.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on every exception path, closing the connection after each
            // request.
            conn.disconnect();
        }
    }

    private void deliver(final HttpCallback callback, final String body, final Exception error)
    {
        // With no callback the result is dropped, but the request is still sent.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (error != null) {
                    callback.onError(HttpClient.this, error);
                } else {
                    callback.onResponse(HttpClient.this, body);
                }
            }
        });
    }
}
