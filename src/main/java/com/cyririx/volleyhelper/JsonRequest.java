/*
 * Sends a Volley JsonObjectRequest built from the base class's URL, method and JSON, and routes
 * the reply to a CallBackListener. Each reply goes through setResult first. If result.success
 * holds, setResponseData runs on an AsyncTask background thread, and onResponse fires afterwards
 * on the main thread; otherwise onErrorResponse fires. Volley errors keep any JSON error body and
 * pass the HTTP status, or -1 when there is no response, to ErrorStatusProcess. Each path also
 * posts a hide of the loading UI to the shared handler 200 ms later.
 */
package com.cyririx.volleyhelper;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaldarix.utils.UtilsLog;
import com.jaldarix.utils.UtilsNetwork;
import com.cyririx.volleyhelper.base.BaseRequest;
import com.cyririx.volleyhelper.imp.CallBackListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以 JSONObject 形式发起请求。
 *  如果 result 判定为成功，会先在后台线程中调用 setResponseData(...)，然后进入成功 onResponse(...) 回调
 *  否则进入 onErrorResponse(...) 回调
 */
public abstract class JsonRequest<T> extends BaseRequest<T> {

    public JsonRequest() {
        super();
    }

    /**
     * The listener receives this request object itself, cast to T, so callers read the stored
     * result and parsed data from it rather than from a callback argument.
     */
    @Override
    public void request(final Context context, final CallBackListener<T> listener) {
        super.request(context, listener);         //最好在doequest之前设置tag
        UtilsLog.i("request Url:" + getRealUrl());
        try {
            // toString(4) pretty-prints with an indent of 4 and can throw JSONException, which is
            // caught so that a logging failure never stops the request.
            UtilsLog.i(getHeaders()!=null ? "request Header:" + getHeaders().toString(4) : "request Header:null");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loading UI is shown before queueing, and every outcome below schedules it to be
        // hidden.
        listener.showloadingUI();
        // getHeaders() is the third constructor argument, which Volley sends as the JSON request
        // body; null sends no body.
        JsonObjectRequest request = new JsonObjectRequest(getRequestType(),
                getRealUrl(), getHeaders(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // The result is stored before the success check, so the check below always
                        // reads this response.
                        setResult(response);
                        if (result.success) {
                            //为了保证在调用Listener时一定能够解析完成responseData
                            new AsyncTask<JSONObject,Void,Void>(){
                                protected Void doInBackground(JSONObject... params) {
                                    setResponseData(context,params[0]);
                                    return null;
                                }

                                // onPostExecute runs on the main thread only after doInBackground
                                // returns, so onResponse sees fully parsed data.
                                protected void onPostExecute(Void voids) {
                                    super.onPostExecute(voids);
                                    // The hide is delayed by 200 ms while the callback below runs
                                    // at once, so the listener is notified before the loading UI
                                    // disappears.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.cancleloadingUI();
                                        }
                                    }, 200);
                                    if (listener != null)
                                        listener.onResponse((T) JsonRequest.this);
                                }
                            }.execute(response);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.cancleloadingUI();
                                }
                            }, 200);
                            if (listener != null)
                                listener.onErrorResponse((T) JsonRequest.this);
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.cancleloadingUI();
                    }
                }, 200);

                String errorMsg = "";
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {          //如果后台返回错误码(4xx,5xx)网络错误
                    errorMsg = error.getMessage();
                    UtilsLog.e(errorMsg);
                }
                // A non-null networkResponse means the server answered with a status code, for
                // example 500 with a JSON body.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        // The body is decoded with the platform default charset; a body that is
                        // not JSON is only logged, and the earlier result stays in place.
                        JSONObject resultObject = new JSONObject(new String(response.data));
                        setResult(resultObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // For example, a 404 reply calls ErrorStatusProcess(context, 404, message).
                    ErrorStatusProcess(context, response.statusCode, errorMsg);
                    if (listener != null) {
                        listener.onErrorResponse((T) JsonRequest.this);
                    }
                } else {                                                                //网络连接错误
                    // -1 marks a failure with no HTTP response, such as a timeout or a lost
                    // connection.
                    ErrorStatusProcess(context, -1, errorMsg);
                    //can't do UI change here
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorParsing(context);
                        }
                    }).start();

                    if (listener != null) {
                        listener.onErrorResponse((T) JsonRequest.this);
                    }
                }
            }
        }
        );
        // Retry policy and tag come from the base class; the tag lets a caller cancel this request
        // on the shared queue.
        request.setRetryPolicy(requestConfig);
        request.setTag(tag);
        try {
            // With no connectivity the request is never queued; the same -1 path as a connection
            // error runs, with the message "UnknownHostException".
            if (UtilsNetwork.getConnectivityStatus(context) != UtilsNetwork.TYPE.NOT_CONNECTED)
                VolleyHelper.getRequestQueue(context).add(request);
            else {
                listener.cancleloadingUI();
                ErrorStatusProcess(context, -1, "UnknownHostException");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorParsing(context);
                    }
                }).start();
                if (listener != null) {
                    listener.onErrorResponse((T) JsonRequest.this);
                }
                // The filter returns true for every request, so all pending requests on the shared
                // queue are cancelled, not only those with this tag.
                VolleyHelper.getRequestQueue(context).cancelAll(
                        new RequestQueue.RequestFilter() {
                            @Override
                            public boolean apply(Request<?> request) {
                                return true;
                            }
                        }
                );
            }
        } catch (Exception e) {
            // If the connectivity check itself throws, the request is queued anyway.
            e.printStackTrace();
            VolleyHelper.getRequestQueue(context).add(request);
        }
    }
}
