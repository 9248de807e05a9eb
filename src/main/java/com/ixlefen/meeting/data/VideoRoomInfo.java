package com.ixlefen.meeting.data;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A video room on the app server, passed to the call screens as the extra "room_info". fromJson
 * takes the field names as keys; "caller" and "callee" are nested UserInfo objects.
 */
public class VideoRoomInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int id = 0;
    public int status = 0;              // 0 = the call cannot go ahead
    public boolean accepted = false;
    public UserInfo caller;
    public UserInfo callee;

    public void fromJson(JSONObject json)
    {
        id = json.optInt("id", id);
        status = json.optInt("status", status);
        accepted = json.optBoolean("accepted", accepted);
        caller = UserInfo.optUser(json, "caller", caller);
        callee = UserInfo.optUser(json, "callee", callee);
    }
}
