package com.jaldarix.baselib.frame.api;

import android.content.Context;

import com.android.volley.Request;
import com.jaldarix.baselib.PreferenceUtil;
import com.jaldarix.baselib.frame.base.BaseJsonApi;
import com.jaldarix.baselib.frame.center.CStatic;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DPAdInit_API extends BaseJsonApi<DPAdInit_API> {
    private boolean firstInDay = false;
    public DPAdInit_API(Context context) {
        super(context);

        // Stored value is in epoch seconds; the default 0 makes the very first run always count as
        // a new day.
        long first_time = PreferenceUtil.getInstance(context.getApplicationContext()).getValue(CStatic.SP_FIRST_DAY, 0L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The time of day is cleared, so the value is the start of today.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Both sides are seconds; a start of day later than the stored one marks a new day and
        // stores today's value.
        if((calendar.getTimeInMillis()/1000) - first_time > 0){
            PreferenceUtil.getInstance(context.getApplicationContext()).setValue(CStatic.SP_FIRST_DAY,calendar.getTimeInMillis()/1000);
            firstInDay = true;
        }
    }

    @Override
    public JSONObject getHeaders() {
        JSONObject headers = new JSONObject();
        try {
            // tf=Y is sent only when the constructor saw a new day; otherwise headers stay empty.
            if(firstInDay) headers.put("tf","Y");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    @Override
    public int getRequestType() {
        return Request.Method.GET;
    }

    @Override
    public String getRequestUrl() {
        return "/v1/sdk/init";
    }

    @Override
    public void setResponseData(Context context, JSONObject jsonObject) {

    }
}
