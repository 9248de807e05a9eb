package com.ixlefen.meeting.data;

import com.ixlefen.meeting.net.Net;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One moment (a post with a category, a title, text and up to six images). fromJson takes the
 * field names as keys; "user" is a nested UserInfo object and "images" an array of strings.
 */
public class MomentInfo implements Serializable, Net.Item
{
    private static final long serialVersionUID = 1L;

    public int id = 0;
    public int category = 0;            // index into R.array.moment_category
    public String title = "";
    public String content = "";
    public String[] images = new String[0];
    public UserInfo user = new UserInfo();
    public String createdAt = "";       // "yyyy-MM-dd HH:mm:ss"
    public boolean isLiked = false;
    public int likeCount = 0;
    public int replyCount = 0;
    public int reportCount = 0;
    public int level = 0;
    public int mediaType = 0;           // 0 = GIF

    public void fromJson(JSONObject json)
    {
        id = json.optInt("id", id);
        category = json.optInt("category", category);
        title = UserInfo.optString(json, "title", title);
        content = UserInfo.optString(json, "content", content);
        images = UserInfo.optStrings(json, "images", images);
        user = UserInfo.optUser(json, "user", user);
        createdAt = UserInfo.optString(json, "createdAt", createdAt);
        isLiked = json.optBoolean("isLiked", isLiked);
        likeCount = json.optInt("likeCount", likeCount);
        replyCount = json.optInt("replyCount", replyCount);
        reportCount = json.optInt("reportCount", reportCount);
        level = json.optInt("level", level);
        mediaType = json.optInt("mediaType", mediaType);
    }
}
