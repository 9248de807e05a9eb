package com.ixlefen.meeting.data;

import com.ixlefen.meeting.net.Net;

import org.json.JSONObject;

/**
 * One comment on a moment. fromJson takes the field names as keys; "user" is a nested UserInfo.
 */
public class CommentInfo implements Net.Item
{
    public int id = 0;
    public UserInfo user = new UserInfo();
    public String content = "";
    public String regDate = "";         // "yyyy-MM-dd HH:mm:ss"

    public void fromJson(JSONObject json)
    {
        id = json.optInt("id", id);
        user = UserInfo.optUser(json, "user", user);
        content = UserInfo.optString(json, "content", content);
        regDate = UserInfo.optString(json, "regDate", regDate);
    }
}
