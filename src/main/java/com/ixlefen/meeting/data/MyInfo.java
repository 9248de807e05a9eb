package com.ixlefen.meeting.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.miniram.friendlay.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The signed-in user. It is kept in SharedPreferences "my_info" as the JSON of toJson, so it
 * survives a restart until another sign-in replaces it.
 */
public class MyInfo extends UserInfo
{
    private static final long serialVersionUID = 1L;

    private static final String PREFS_NAME = "my_info";
    private static final String KEY_JSON = "json";

    public String token = "";               // server auth token, empty while signed out
    public String chatPassword = "";        // XMPP password of the chat account "<userId>"
    public String email = "";
    public boolean emailVerified = false;
    public int extraPoint = 0;
    public int rank = 0;
    public int facebookSharePoint = 0;
    public int eventState = 0;              // 0 = the profile-photo event is not done yet
    public int levelLimit = 0;              // 0 or less = no moment is locked
    public int randomTimeout = 30;          // seconds a random search waits for a match
    public int videoTimeLimit = 30;         // seconds a video call may ring
    public int videoCallCost = 0;
    public boolean soundEnabled = true;
    public boolean vibrateEnabled = true;
    public boolean stopPush = false;
    public boolean allNight = false;
    public boolean nightOnly = false;

    /**
     * Returns an empty, signed-out MyInfo when nothing has been saved yet.
     */
    public static MyInfo load(Context context)
    {
        MyInfo info = new MyInfo();
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_JSON, null);
        if (json != null)
        {
            try
            {
                info.fromJson(new JSONObject(json));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return info;
    }

    public void save(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_JSON, toJson().toString());
        editor.apply();
    }

    public boolean isLoggedIn()
    {
        return userId > 0 && token != null && !token.isEmpty();
    }

    /**
     * Gender and age, e.g. "Male 25yrs".
     */
    public String getDisplayInfo(Context context)
    {
        return context.getString(gender == 0 ? R.string.common_sex_male : R.string.common_sex_female) + " " + getAge(context);
    }

    /**
     * Distance from this user's location to the given user's, e.g. "850m" or "12.3km". Empty when
     * either side has no location (0, 0).
     */
    public String getDistance(UserInfo user)
    {
        if ((latitude == 0 && longitude == 0) || (user.latitude == 0 && user.longitude == 0))
            return "";

        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, user.latitude, user.longitude, results);
        if (results[0] < 1000)
            return String.format(Locale.US, "%dm", (int) results[0]);
        return String.format(Locale.US, "%.1fkm", results[0] / 1000);
    }

    @Override
    public void fromJson(JSONObject json)
    {
        super.fromJson(json);
        token = optString(json, "token", token);
        chatPassword = optString(json, "chatPassword", chatPassword);
        email = optString(json, "email", email);
        emailVerified = json.optBoolean("emailVerified", emailVerified);
        extraPoint = json.optInt("extraPoint", extraPoint);
        rank = json.optInt("rank", rank);
        facebookSharePoint = json.optInt("facebookSharePoint", facebookSharePoint);
        eventState = json.optInt("eventState", eventState);
        levelLimit = json.optInt("levelLimit", levelLimit);
        randomTimeout = json.optInt("randomTimeout", randomTimeout);
        videoTimeLimit = json.optInt("videoTimeLimit", videoTimeLimit);
        videoCallCost = json.optInt("videoCallCost", videoCallCost);
        soundEnabled = json.optBoolean("soundEnabled", soundEnabled);
        vibrateEnabled = json.optBoolean("vibrateEnabled", vibrateEnabled);
        stopPush = json.optBoolean("stopPush", stopPush);
        allNight = json.optBoolean("allNight", allNight);
        nightOnly = json.optBoolean("nightOnly", nightOnly);
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            json.put("token", token);
            json.put("chatPassword", chatPassword);
            json.put("email", email);
            json.put("emailVerified", emailVerified);
            json.put("extraPoint", extraPoint);
            json.put("rank", rank);
            json.put("facebookSharePoint", facebookSharePoint);
            json.put("eventState", eventState);
            json.put("levelLimit", levelLimit);
            json.put("randomTimeout", randomTimeout);
            json.put("videoTimeLimit", videoTimeLimit);
            json.put("videoCallCost", videoCallCost);
            json.put("soundEnabled", soundEnabled);
            json.put("vibrateEnabled", vibrateEnabled);
            json.put("stopPush", stopPush);
            json.put("allNight", allNight);
            json.put("nightOnly", nightOnly);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
