package com.ixlefen.meeting.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.RecentVCallInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VCallInfo;
import com.ixlefen.meeting.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Local store of the chat: messages per partner with their read state, the partners' profiles,
 * conversations (chat rooms), friends, blocked users and incoming video calls. One SQLite database,
 * "chat.db".
 */
public class ChatManager extends SQLiteOpenHelper
{
    private static final String DB_NAME = "chat.db";
    private static final int DB_VERSION = 1;

    private long lastTouch = 0;

    public ChatManager(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // users: the last known profile of each partner, as UserInfo.toJson
        db.execSQL("CREATE TABLE users (user_id INTEGER PRIMARY KEY, info TEXT NOT NULL)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, type INTEGER NOT NULL, "
                + "is_mine INTEGER NOT NULL, content TEXT, reg_date TEXT, status INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX messages_user ON messages (user_id)");
        // rooms: one row per conversation, updated_at = ms time of its last activity
        db.execSQL("CREATE TABLE rooms (user_id INTEGER PRIMARY KEY, updated_at INTEGER NOT NULL)");
        // friends: moment = 1 when added from the moments list
        db.execSQL("CREATE TABLE friends (user_id INTEGER PRIMARY KEY, moment INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE blocks (user_id INTEGER PRIMARY KEY)");
        // video_calls: incoming calls, date = ms time of arrival, status = VCallStatus ordinal
        db.execSQL("CREATE TABLE video_calls (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, date INTEGER NOT NULL, "
                + "status INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    // =========================================================================
    // Users

    /**
     * Stores or replaces the partner's profile.
     */
    public void addUser(UserInfo user)
    {
        ContentValues values = new ContentValues();
        values.put("user_id", user.userId);
        values.put("info", user.toJson().toString());
        getWritableDatabase().insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored profile, or a UserInfo holding only the id when none is stored.
     */
    public UserInfo getUser(int userId)
    {
        UserInfo user = new UserInfo();
        user.userId = userId;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT info FROM users WHERE user_id = ?", new String[] { String.valueOf(userId) });
        try
        {
            if (cursor.moveToFirst())
                user.fromJson(new JSONObject(cursor.getString(0)));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }
        return user;
    }

    /**
     * Makes the conversation with user appear in the recent list, even before any message.
     */
    public void addChatRoom(UserInfo user)
    {
        addUser(user);
        touchRoom(user.userId);
    }

    private void touchRoom(int userId)
    {
        // Strictly increasing, so two conversations touched within the same ms keep their order.
        lastTouch = Math.max(System.currentTimeMillis(), lastTouch + 1);
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("updated_at", lastTouch);
        getWritableDatabase().insertWithOnConflict("rooms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // =========================================================================
    // Messages

    /**
     * Stores the message (its partner is message.user) and returns its id.
     */
    public long saveMessage(MessageInfo message)
    {
        ContentValues values = new ContentValues();
        values.put("user_id", message.user.userId);
        values.put("type", message.type);
        values.put("is_mine", message.isMine ? 1 : 0);
        values.put("content", message.content);
        values.put("reg_date", message.regDate);
        values.put("status", message.status.ordinal());
        long id = getWritableDatabase().insert("messages", null, values);
        touchRoom(message.user.userId);
        return id;
    }

    /**
     * Stores the message and writes its new id back into it.
     */
    public void addMessage(MessageInfo message)
    {
        message.id = saveMessage(message);
    }

    /**
     * Stores a message with user dated now; status is a MessageStatus ordinal (0 = unread).
     */
    public void addMessage(UserInfo user, int type, boolean isMine, String content, int status)
    {
        addMessage(new MessageInfo(user, type, isMine, content, AppUtils.getCurrentDateTime(), MessageInfo.MessageStatus.values()[status]));
    }

    /**
     * All messages with user, oldest first, each with user as its partner.
     */
    public ArrayList<MessageInfo> getMessages(UserInfo user)
    {
        ArrayList<MessageInfo> messages = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, type, is_mine, content, reg_date, status FROM messages WHERE user_id = ? ORDER BY id",
                new String[] { String.valueOf(user.userId) });
        try
        {
            while (cursor.moveToNext())
                messages.add(readMessage(cursor, user));
        }
        finally
        {
            cursor.close();
        }
        return messages;
    }

    private MessageInfo readMessage(Cursor cursor, UserInfo user)
    {
        MessageInfo message = new MessageInfo(user, cursor.getInt(1), cursor.getInt(2) == 1, cursor.getString(3), cursor.getString(4),
                MessageInfo.MessageStatus.values()[cursor.getInt(5)]);
        message.id = cursor.getLong(0);
        return message;
    }

    /**
     * Marks every message from user as read.
     */
    public void markRead(UserInfo user)
    {
        ContentValues values = new ContentValues();
        values.put("status", MessageInfo.MessageStatus.MessageStatus_Read.ordinal());
        getWritableDatabase().update("messages", values, "user_id = ? AND status = ?",
                new String[] { String.valueOf(user.userId), String.valueOf(MessageInfo.MessageStatus.MessageStatus_Unread.ordinal()) });
    }

    /**
     * Deletes the whole conversation with user.
     */
    public void deleteMessages(UserInfo user)
    {
        String[] args = new String[] { String.valueOf(user.userId) };
        getWritableDatabase().delete("messages", "user_id = ?", args);
        getWritableDatabase().delete("rooms", "user_id = ?", args);
    }

    /**
     * Received messages not read yet, over all conversations.
     */
    public int getUnreadCount()
    {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM messages WHERE is_mine = 0 AND status = ?",
                new String[] { String.valueOf(MessageInfo.MessageStatus.MessageStatus_Unread.ordinal()) });
    }

    /**
     * Conversations, most recently active first, from row start on, at most count of them. A
     * conversation without messages has a lastMessage with id 0 that only carries the partner.
     */
    public ArrayList<RecentMessageInfo> getRecentMessages(int start, int count)
    {
        ArrayList<RecentMessageInfo> recents = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT m.id, m.type, m.is_mine, m.content, m.reg_date, m.status, r.user_id, "
                + "(SELECT COUNT(*) FROM messages u WHERE u.user_id = r.user_id AND u.is_mine = 0 AND u.status = ?) "
                + "FROM rooms r LEFT JOIN messages m ON m.id = (SELECT MAX(id) FROM messages WHERE user_id = r.user_id) "
                + "ORDER BY r.updated_at DESC LIMIT ? OFFSET ?",
                new String[] { String.valueOf(MessageInfo.MessageStatus.MessageStatus_Unread.ordinal()), String.valueOf(count), String.valueOf(start) });
        try
        {
            while (cursor.moveToNext())
            {
                UserInfo user = getUser(cursor.getInt(6));
                RecentMessageInfo recent = new RecentMessageInfo();
                recent.lastMessage = cursor.isNull(0)
                        ? new MessageInfo(user, MessageInfo.TYPE_TEXT, false, "", "", MessageInfo.MessageStatus.MessageStatus_Read)
                        : readMessage(cursor, user);
                recent.unreadCount = cursor.getInt(7);
                recents.add(recent);
            }
        }
        finally
        {
            cursor.close();
        }
        return recents;
    }

    // =========================================================================
    // Video calls

    /**
     * Records an incoming call from peer, unread and dated now, and tells the bell
     * (VideoNotificationsEvent, not cleared).
     */
    public void addVideoCall(UserInfo peer)
    {
        addUser(peer);
        ContentValues values = new ContentValues();
        values.put("user_id", peer.userId);
        values.put("date", System.currentTimeMillis());
        values.put("status", VCallInfo.VCallStatus.VCallStatus_Unread.ordinal());
        getWritableDatabase().insert("video_calls", null, values);
        EventBus.getDefault().post(new AppEvents.VideoNotificationsEvent(false));
    }

    /**
     * The last call of each caller, newest first, from row start on, at most count of them.
     */
    public ArrayList<RecentVCallInfo> getRecentVideoCalls(int start, int count)
    {
        ArrayList<RecentVCallInfo> calls = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT user_id, date, status FROM video_calls WHERE id IN (SELECT MAX(id) FROM video_calls GROUP BY user_id) "
                + "ORDER BY id DESC LIMIT ? OFFSET ?",
                new String[] { String.valueOf(count), String.valueOf(start) });
        try
        {
            while (cursor.moveToNext())
            {
                VCallInfo call = new VCallInfo();
                call.user = getUser(cursor.getInt(0));
                call.date = new Date(cursor.getLong(1));
                call.status = VCallInfo.VCallStatus.values()[cursor.getInt(2)];
                RecentVCallInfo recent = new RecentVCallInfo();
                recent.callInfo = call;
                calls.add(recent);
            }
        }
        finally
        {
            cursor.close();
        }
        return calls;
    }

    public void markVideoCallsRead()
    {
        ContentValues values = new ContentValues();
        values.put("status", VCallInfo.VCallStatus.VCallStatus_Read.ordinal());
        getWritableDatabase().update("video_calls", values, "status = ?",
                new String[] { String.valueOf(VCallInfo.VCallStatus.VCallStatus_Unread.ordinal()) });
    }

    /**
     * Calls not seen in the call list yet; the bell is on while there are any.
     */
    public int getUnreadVideoCallCount()
    {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM video_calls WHERE status = ?",
                new String[] { String.valueOf(VCallInfo.VCallStatus.VCallStatus_Unread.ordinal()) });
    }

    // =========================================================================
    // Friends

    public boolean isFriend(UserInfo user)
    {
        return exists("friends", user.userId);
    }

    /**
     * A friend shows a heart in the message list.
     */
    public boolean isFavorite(UserInfo user)
    {
        return isFriend(user);
    }

    public void addFriend(UserInfo user)
    {
        addFriend(user, false);
    }

    /**
     * Adds user as a friend; moment tells whether the friend was added from the moments list.
     */
    public void addFriend(UserInfo user, boolean moment)
    {
        addUser(user);
        ContentValues values = new ContentValues();
        values.put("user_id", user.userId);
        values.put("moment", moment ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("friends", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Sets the moments flag of an existing friend.
     */
    public void updateFriend(UserInfo user, boolean moment)
    {
        ContentValues values = new ContentValues();
        values.put("moment", moment ? 1 : 0);
        getWritableDatabase().update("friends", values, "user_id = ?", new String[] { String.valueOf(user.userId) });
    }

    public void removeFriend(UserInfo user)
    {
        getWritableDatabase().delete("friends", "user_id = ?", new String[] { String.valueOf(user.userId) });
    }

    /**
     * Friends with the given moments flag.
     */
    public ArrayList<UserInfo> getFriends(boolean moment)
    {
        ArrayList<UserInfo> friends = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT user_id FROM friends WHERE moment = ?",
                new String[] { moment ? "1" : "0" });
        try
        {
            while (cursor.moveToNext())
                friends.add(getUser(cursor.getInt(0)));
        }
        finally
        {
            cursor.close();
        }
        return friends;
    }

    // =========================================================================
    // Blocks

    public boolean isBlocked(UserInfo user)
    {
        return exists("blocks", user.userId);
    }

    public void blockUser(UserInfo user)
    {
        ContentValues values = new ContentValues();
        values.put("user_id", user.userId);
        getWritableDatabase().insertWithOnConflict("blocks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void unblockUser(UserInfo user)
    {
        getWritableDatabase().delete("blocks", "user_id = ?", new String[] { String.valueOf(user.userId) });
    }

    private boolean exists(String table, int userId)
    {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, "user_id = ?", new String[] { String.valueOf(userId) }) > 0;
    }
}
