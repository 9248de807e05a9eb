package com.jaldarix.baselib.frame.base;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.cyririx.volleyhelper.JsonRequest;
import com.jaldarix.baselib.PreferenceUtil;
import com.jaldarix.baselib.frame.center.CConfig;
import com.jaldarix.baselib.frame.center.CStatic;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A request to the offerwall API: the path from getRequestUrl is put after CConfig.BASE_URL, and
 * the publisher id, app id and user key that DPAD.init stored go along in the query. A GET has no
 * body, so its getHeaders() values go into the query too.
 */
public abstract class BaseJsonApi<T> extends JsonRequest<T>
{
    protected Context context;

    public BaseJsonApi(Context context)
    {
        super();
        this.context = context.getApplicationContext();
    }

    @Override
    public String getRealUrl()
    {
        String base = CConfig.BASE_URL;
        String path = getRequestUrl();
        if (base.endsWith("/") && path.startsWith("/")) {
            path = path.substring(1);
        }
        Uri.Builder builder = Uri.parse(base + path).buildUpon();
        builder.appendQueryParameter(CStatic.PUBID, PreferenceUtil.getInstance(context).getValue(CStatic.PUBID, ""));
        builder.appendQueryParameter(CStatic.APPID, PreferenceUtil.getInstance(context).getValue(CStatic.APPID, ""));
        builder.appendQueryParameter(CStatic.SP_MEMNO, PreferenceUtil.getInstance(context).getValue(CStatic.SP_MEMNO, ""));
        JSONObject headers = getHeaders();
        if (getRequestType() == Request.Method.GET && headers != null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.appendQueryParameter(key, headers.optString(key));
            }
        }
        return builder.build().toString();
    }
}
