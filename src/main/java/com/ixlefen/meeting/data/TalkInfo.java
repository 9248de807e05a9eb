package com.ixlefen.meeting.data;

import com.ixlefen.meeting.net.Net;

import org.json.JSONObject;

/**
 * One post of the live talk list. fromJson takes the field names as keys; "user" is a nested
 * UserInfo and "images" an array of strings.
 */
public class TalkInfo implements Net.Item
{
    public int talkNo = 0;              // 10 or less = announcement
    public String title = "";
    public String[] images = new String[0];
    public UserInfo user = new UserInfo();
    public String time = "";            // "yyyy-MM-dd HH:mm:ss"

    public void fromJson(JSONObject json)
    {
        talkNo = json.optInt("talkNo", talkNo);
        title = UserInfo.optString(json, "title", title);
        images = UserInfo.optStrings(json, "images", images);
        user = UserInfo.optUser(json, "user", user);
        time = UserInfo.optString(json, "time", time);
    }
}
