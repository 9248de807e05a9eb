package com.ixlefen.meeting.data;

import com.ixlefen.meeting.net.Net;

import org.json.JSONObject;

/**
 * One row of the points history. amount is signed: a gain is positive, a spend negative.
 * fromJson takes the field names as keys.
 */
public class HistoryInfo implements Net.Item
{
    public String date = "";
    public String title = "";
    public String content = "";
    public int amount = 0;

    public void fromJson(JSONObject json)
    {
        date = UserInfo.optString(json, "date", date);
        title = UserInfo.optString(json, "title", title);
        content = UserInfo.optString(json, "content", content);
        amount = json.optInt("amount", amount);
    }
}
