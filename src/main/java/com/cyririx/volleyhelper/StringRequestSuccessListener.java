/*
 * Volley success callback for StringRequest. It needs its context, listener and request fields set
 * beforehand. It turns the response text into a JSONObject, stores it as the result, and checks
 * result.success. On success, the listener gets the raw text and then onResponse on the main
 * thread, after the AsyncTask has run. On failure, only onErrorResponse is called, and the raw
 * text is not delivered.
 */
package com.cyririx.volleyhelper;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.cyririx.volleyhelper.imp.StringCallBackListener;

import org.json.JSONObject;

class StringRequestSuccessListener implements Response.Listener<String> {
    Context context;
    StringCallBackListener listener;
    StringRequest request;

    @Override
    public void onResponse(final String response) {
        // getJsonObject receives a new, empty JSONObject as its second argument.
        JSONObject json = request.getJsonObject(response, new JSONObject());
        request.setResult(json);
        if (request.result.success) {
            request.setResponseData(context, json);
            new AsyncTask<JSONObject, Void, Void>() {                  //新建线程处理
                protected Void doInBackground(JSONObject... params) {
                    request.setResponseData(context, params[0]);
                    return null;
                }

                // Runs on the main thread after the background parse, so both callbacks see the
                // parsed data.
                protected void onPostExecute(Void voids) {
                    super.onPostExecute(voids);
                    request.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.cancelLoadingUI();
                        }
                    }, 200);
                    if (listener != null) {
                        listener.onStringResponse(request, response);
                        listener.onResponse(request);
                    }
                }
            }.execute(json);
        } else {
            // The loading UI is hidden 200 ms later, after onErrorResponse below has run.
            request.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.cancelLoadingUI();
                }
            }, 200);
            if (listener != null) {
                listener.onErrorResponse(request);
            }
        }
    }

}
