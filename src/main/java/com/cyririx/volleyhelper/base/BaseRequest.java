package com.cyririx.volleyhelper.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.cyririx.volleyhelper.imp.CallBackListener;
import com.jaldarix.utils.UtilsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to a JSON API and its outcome. The answer's "code" (0 is success) and "msg" go into
 * result; the members are public because the listeners in com.cyririx.volleyhelper read them.
 */
public abstract class BaseRequest<T>
{
    /**
     * Outcome of the last answer: code is the server's code, or NO_ANSWER when none could be read.
     */
    public static class Result
    {
        public boolean success = false;
        public int code = NO_ANSWER;
        public String msg = "";
        public int httpStatus = 0;
    }

    public static final int NO_ANSWER = -100;

    public Result result = new Result();
    /** Callbacks are posted here (the main thread). */
    public Handler handler = new Handler(Looper.getMainLooper());
    /** 10 s per attempt, no retry: a repeated POST could do its job twice. */
    public RetryPolicy requestConfig = new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    /** Volley tag of the request; the class name unless set before request(). */
    public Object tag;

    public BaseRequest()
    {
    }

    /**
     * Prepares a new round: a fresh result and the tag. Subclasses send the request after this.
     */
    public void request(Context context, CallBackListener<T> listener)
    {
        result = new Result();
        if (tag == null) {
            tag = getClass().getName();
        }
    }

    /** Body of the request (JsonRequest sends it as the JSON body). */
    public abstract JSONObject getHeaders();

    /** A com.android.volley.Request.Method value. */
    public abstract int getRequestType();

    public abstract String getRequestUrl();

    /** Parses the data of a successful answer; it runs on a worker thread. */
    public abstract void setResponseData(Context context, JSONObject jsonObject);

    public String getRealUrl()
    {
        return getRequestUrl();
    }

    public void setResult(JSONObject jsonObject)
    {
        result.code = jsonObject.optInt("code", NO_ANSWER);
        result.msg = jsonObject.optString("msg", "");
        result.success = result.code == 0;
    }

    /**
     * Records an HTTP failure; httpStatus is -1 when no answer came. A message from the answer's
     * body is kept over the transport's.
     */
    public void ErrorStatusProcess(Context context, int httpStatus, String msg)
    {
        result.httpStatus = httpStatus;
        result.success = false;
        if (TextUtils.isEmpty(result.msg)) {
            result.msg = msg == null ? "" : msg;
        }
        UtilsLog.e("request failed (" + httpStatus + ") " + getRealUrl() + " " + result.msg);
    }

    /**
     * Called on a worker thread when no answer came at all. Logs the failed request.
     */
    public void ErrorParsing(Context context)
    {
        UtilsLog.e("no answer from " + getRealUrl());
    }

    public JSONObject getJsonObject(String json, JSONObject defValue)
    {
        if (TextUtils.isEmpty(json)) {
            return defValue;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return defValue;
        }
    }
}
