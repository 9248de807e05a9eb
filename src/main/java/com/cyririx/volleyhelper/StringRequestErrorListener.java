/*
 * Volley error callback for StringRequest. Its context, listener and request fields are
 * package-private and must be set before Volley calls it, because none of them are passed in. It
 * schedules the loading UI to hide 200 ms later through the request's handler. If the error
 * carries an HTTP response, it stores the JSON body as the request's result, reports the status
 * code and hands the raw body to the listener. Otherwise it reports -1 and runs ErrorParsing on a
 * separate thread.
 */
package com.cyririx.volleyhelper;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldarix.utils.UtilsLog;
import com.cyririx.volleyhelper.imp.StringCallBackListener;

import org.json.JSONException;
import org.json.JSONObject;

class StringRequestErrorListener implements Response.ErrorListener  {
    StringCallBackListener listener;
    Context context;
    StringRequest request;

    @Override
    public void onErrorResponse(VolleyError error) {
        request.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.cancelLoadingUI();
            }
        }, 200);

        String errorMsg = "";
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {          //如果后台返回错误码(4xx,5xx)网络错误
            errorMsg = error.getMessage();
            UtilsLog.e(errorMsg);
        }
        NetworkResponse response = error.networkResponse;
        // A non-null response means the server replied with an error status and possibly a body.
        if (response != null && response.data != null) {
            try {
                JSONObject resultObject = new JSONObject(new String(response.data));
                request.setResult(resultObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.ErrorStatusProcess(context, response.statusCode, errorMsg);
            if (listener != null) {
                // The raw body text goes to onStringResponse before onErrorResponse, even when it
                // failed to parse as JSON.
                listener.onStringResponse(request, new String(response.data));
            }
            if (listener != null) {
                listener.onErrorResponse(request);
            }
        } else {                                                                //网络连接错误
            // -1 marks a failure with no HTTP response at all.
            request.ErrorStatusProcess(context, -1, errorMsg);
            //can't do UI change here
            new Thread(new Runnable() {
                @Override
                public void run() {
                    request.ErrorParsing(context);
                }
            }).start();

            if (listener != null) {
                listener.onErrorResponse(request);
            }
        }
    }
}
