package com.ixlefen.meeting.data;

import android.content.Context;

import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A user as the app server and the chat store describe it. The JSON keys of fromJson and toJson
 * are the field names.
 */
public class UserInfo implements Serializable, Net.Item
{
    private static final long serialVersionUID = 1L;

    public int userId = 0;
    public String nickname = "";
    public int gender = 0;              // 0 = male, 1 = female
    public int age = 0;
    public String photo = "";           // URL or server path, see AppUtils.getImageUrl
    public String countryCode = "";     // also the name of the flag drawable
    public String region = "";
    public String intro = "";
    public boolean online = false;
    public boolean isAvailable = false;
    public int meetingStatus = 0;       // 0 = free, anything else = busy in a call
    public int point = 0;
    public float latitude = 0;
    public float longitude = 0;

    public UserInfo()
    {
    }

    /**
     * Keys missing from json leave their field as it is, so a partial object only updates what it
     * carries.
     */
    public void fromJson(JSONObject json)
    {
        userId = json.optInt("userId", userId);
        nickname = optString(json, "nickname", nickname);
        gender = json.optInt("gender", gender);
        age = json.optInt("age", age);
        photo = optString(json, "photo", photo);
        countryCode = optString(json, "countryCode", countryCode);
        region = optString(json, "region", region);
        intro = optString(json, "intro", intro);
        online = json.optBoolean("online", online);
        isAvailable = json.optBoolean("isAvailable", isAvailable);
        meetingStatus = json.optInt("meetingStatus", meetingStatus);
        point = json.optInt("point", point);
        latitude = (float) json.optDouble("latitude", latitude);
        longitude = (float) json.optDouble("longitude", longitude);
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("userId", userId);
            json.put("nickname", nickname);
            json.put("gender", gender);
            json.put("age", age);
            json.put("photo", photo);
            json.put("countryCode", countryCode);
            json.put("region", region);
            json.put("intro", intro);
            json.put("online", online);
            json.put("isAvailable", isAvailable);
            json.put("meetingStatus", meetingStatus);
            json.put("point", point);
            json.put("latitude", (double) latitude);
            json.put("longitude", (double) longitude);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The age with its unit, e.g. "25yrs".
     */
    public String getAge(Context context)
    {
        return age + context.getString(R.string.common_age);
    }

    /**
     * Age and region, e.g. "25yrs, Seoul"; the region part is left out when it is empty.
     */
    public String getSummary(Context context)
    {
        if (region == null || region.isEmpty())
            return getAge(context);
        return getAge(context) + ", " + region;
    }

    /**
     * Nickname and age, e.g. "Alice(25yrs)", as a notification title.
     */
    public String getDisplayName(Context context)
    {
        return nickname + "(" + getAge(context) + ")";
    }

    /**
     * JSON null counts as missing.
     */
    static String optString(JSONObject json, String key, String fallback)
    {
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }

    /**
     * A JSON array of strings, e.g. ["a.jpg", "b.jpg"].
     */
    static String[] optStrings(JSONObject json, String key, String[] fallback)
    {
        JSONArray array = json.optJSONArray(key);
        if (array == null)
            return fallback;
        String[] values = new String[array.length()];
        for (int i = 0; i < array.length(); i++)
            values[i] = array.optString(i);
        return values;
    }

    /**
     * A nested user object, or the fallback when the key is missing.
     */
    static UserInfo optUser(JSONObject json, String key, UserInfo fallback)
    {
        JSONObject object = json.optJSONObject(key);
        if (object == null)
            return fallback;
        UserInfo user = new UserInfo();
        user.fromJson(object);
        return user;
    }
}
