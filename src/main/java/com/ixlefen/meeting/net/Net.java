/*
 * Turns each public call into a background HTTP POST and hands the parsed answer back. A call
 * method picks the endpoint name, a fresh object of the matching NetResponse subclass and its
 * parameters, then passes them to post, or to upload for files. The worker runnable builds the
 * body, open makes the connection, and deliver reads the JSON, fills the response through its
 * fromJson chain and posts onSuccess, while fail posts onFailure. Requests share only the static
 * thread pool and this instance's main-thread handler, so several may run at once and their
 * answers come back in whatever order the server finishes.
 */
package com.ixlefen.meeting.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixlefen.meeting.data.CommentInfo;
import com.ixlefen.meeting.data.HistoryInfo;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.TalkInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.miniram.friendlay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the app server. Every call is a POST to getBaseUrl() + "api/" + the call's name, with
 * form parameters (multipart for uploads), and the server answers with JSON
 * {"code": 0 or a negative failure code, "message": text, ...result fields}. The request runs on a
 * background thread; the callback (which may be null) runs on the main thread.
 */
public class Net
{
    /**
     * Built once when the class loads, so a later change to app.server.url does not reach it,
     * while each request reads getBaseUrl again.
     */
    public static final String HOMEPAGE_URL = getBaseUrl() + "home";

    /** Failure codes made here rather than by the server. */
    public static final int CODE_NETWORK_ERROR = -100;
    /**
     * Given when the body is not JSON, has no "code" field, or a code-0 answer lacks a field its
     * response type requires.
     */
    public static final int CODE_BAD_ANSWER = -101;

    /** exchangePoints types. */
    public static final int EXCHANGE_GIFT = 0;
    public static final int EXCHANGE_REFUND = 1;

    /**
     * Shared by all instances; a cached pool runs each waiting request on its own thread, so
     * requests run side by side and callbacks may arrive in any order. Daemon threads do not keep
     * the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "Net");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Bound to the main looper, so onSuccess and onFailure run on the UI thread whichever thread
     * made the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * System property app.server.url, default http://127.0.0.1:8780/, always ending with "/".
     */
    public static String getBaseUrl()
    {
        String url = System.getProperty("app.server.url", "http://127.0.0.1:8780/");
        // A property value ending in "/app" becomes ".../app/", so "api/" + name can be appended
        // directly.
        return url.endsWith("/") ? url : url + "/";
    }

    // ==============================================================
    // Callback and results
    // ==============================================================

    public static abstract class NetCallback
    {
        /**
         * Called only for code 0, with the same response object the call method created, now
         * filled.
         */
        public abstract void onSuccess(NetResponse response);

        /**
         * Empty by default, so a callback that only overrides onSuccess ignores failures.
         */
        public void onFailure(int code, String message)
        {
        }
    }

    public static class NetResponse
    {
        /**
         * Always 0 in a response passed to onSuccess, since deliver sends other codes to
         * onFailure.
         */
        public int code;
        public String message = "";

        /**
         * Base of the fromJson chain: subclasses call it first and then read their own fields with
         * getX, which throws JSONException when a field is missing; here optX turns missing values
         * into 0 and "".
         */
        protected void fromJson(JSONObject json) throws JSONException
        {
            code = json.optInt("code");
            message = json.optString("message");
        }
    }

    public static class CheckinResult extends NetResponse
    {
        public int point;
        public int extraPoint;

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            // Both fields are required; a missing one makes deliver report CODE_BAD_ANSWER instead
            // of success.
            point = json.getInt("point");
            extraPoint = json.getInt("extraPoint");
        }
    }

    /** point is the new balance, chargedPoint the signed change. */
    public static class NetResult extends NetResponse
    {
        public int point;
        public int chargedPoint;

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            point = json.getInt("point");
            chargedPoint = json.getInt("chargedPoint");
        }
    }

    public static class ProfileImageResult extends NetResponse
    {
        public UserInfo userInfo;

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            userInfo = new UserInfo();
            // The nested "userInfo" object is required; UserInfo reads its own fields from it.
            userInfo.fromJson(json.getJSONObject("userInfo"));
        }
    }

    public static class UploadResponse extends NetResponse
    {
        /**
         * Replaced whole on a successful answer, one URL per element of the "urls" array.
         */
        public List<String> urls = new ArrayList<>();

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            urls = strings(json.getJSONArray("urls"));
        }
    }

    public static class RoomResponse extends NetResponse
    {
        public VideoRoomInfo roomInfo;

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            roomInfo = new VideoRoomInfo();
            roomInfo.fromJson(json.getJSONObject("roomInfo"));
        }
    }

    public static class EmoticonListResponse extends NetResponse
    {
        public ArrayList<String> urls = new ArrayList<>();

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            urls = strings(json.getJSONArray("urls"));
        }
    }

    public static class ChargeInfo extends NetResponse
    {
        public int point;
        public int rank;
        public boolean vip;

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            point = json.getInt("point");
            rank = json.getInt("rank");
            vip = json.getBoolean("vip");
        }
    }

    public static class UserListResponse extends NetResponse
    {
        public List<UserInfo> users = new ArrayList<>();

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            // UserInfo::new serves as the factory, giving a blank UserInfo for each array element.
            users = items(json.getJSONArray("users"), UserInfo::new);
        }
    }

    /** The signed-in user with token and chatPassword (signUp, signIn, getMyInfo, updateProfile). */
    public static class LoginResponse extends NetResponse
    {
        public MyInfo myInfo;

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            myInfo = new MyInfo();
            myInfo.fromJson(json.getJSONObject("myInfo"));
        }
    }

    /** Newest first. */
    public static class HistoryListResponse extends NetResponse
    {
        public List<HistoryInfo> list = new ArrayList<>();

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            list = items(json.getJSONArray("list"), HistoryInfo::new);
        }
    }

    /** A support question; answer and answerDate stay empty until support answers. */
    public static class Question implements Item
    {
        public int id;
        public String title = "";
        public String content = "";
        public String regDate = "";
        public String answer = "";
        public String answerDate = "";

        public void fromJson(JSONObject json)
        {
            // Each optX falls back to the field's current value, so a missing key keeps the
            // default, e.g. a question without an answer keeps answer as ""; none of these reads
            // throws.
            id = json.optInt("id", id);
            title = json.optString("title", title);
            content = json.optString("content", content);
            regDate = json.optString("regDate", regDate);
            answer = json.optString("answer", answer);
            answerDate = json.optString("answerDate", answerDate);
        }
    }

    /** Newest first. */
    public static class QuestionListResponse extends NetResponse
    {
        public List<Question> list = new ArrayList<>();

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            list = items(json.getJSONArray("list"), Question::new);
        }
    }

    /** Announcements (talkNo up to 10) first, then newest first. */
    public static class TalkListResponse extends NetResponse
    {
        public List<TalkInfo> talks = new ArrayList<>();

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            talks = items(json.getJSONArray("talks"), TalkInfo::new);
        }
    }

    /** Newest first; isLiked is the asker's. */
    public static class MomentListResponse extends NetResponse
    {
        public List<MomentInfo> moments = new ArrayList<>();

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            // An empty "moments" array gives an empty list, which MomentFragment treats as the end
            // of the feed.
            moments = items(json.getJSONArray("moments"), MomentInfo::new);
        }
    }

    public static class MomentResponse extends NetResponse
    {
        public MomentInfo moment;

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            super.fromJson(json);
            moment = new MomentInfo();
            moment.fromJson(json.getJSONObject("moment"));
        }
    }

    /** The moment with its comments, oldest comment first. */
    public static class MomentDetailResponse extends MomentResponse
    {
        public ArrayList<CommentInfo> comments = new ArrayList<>();

        @Override
        protected void fromJson(JSONObject json) throws JSONException
        {
            // super fills moment first, so a detail answer needs both "moment" and "comments".
            super.fromJson(json);
            comments = items(json.getJSONArray("comments"), CommentInfo::new);
        }
    }

    /** A record of an answer that fills itself from its JSON object. */
    public interface Item
    {
        /**
         * Implemented by the data classes passed to items through constructor references.
         */
        void fromJson(JSONObject json) throws JSONException;
    }

    /**
     * A no-argument creator, so items can make a fresh record for each element.
     */
    private interface Factory<T extends Item>
    {
        T create();
    }

    /** Each object of the array read into a new item. */
    private static <T extends Item> ArrayList<T> items(JSONArray array, Factory<T> factory) throws JSONException
    {
        ArrayList<T> list = new ArrayList<>();
        // An empty array gives an empty list; an element that is not an object throws
        // JSONException, which deliver turns into CODE_BAD_ANSWER.
        for (int i = 0; i < array.length(); i++)
        {
            T item = factory.create();
            item.fromJson(array.getJSONObject(i));
            list.add(item);
        }
        return list;
    }

    private static ArrayList<String> strings(JSONArray array) throws JSONException
    {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            list.add(array.getString(i));
        }
        return list;
    }

    // ==============================================================
    // Account
    // ==============================================================

    /** gender 0 = male, 1 = female. The country is the device's. */
    public void signUp(Context ctx, String email, String password, String nickname, int gender, NetCallback cb)
    {
        // The country code is lowercased with Locale.US so the result does not follow the device
        // language's case rules; "US" becomes "us".
        post(ctx, "signUp", new LoginResponse(), cb, "email", email, "password", password, "nickname", nickname,
                "gender", gender, "countryCode", Locale.getDefault().getCountry().toLowerCase(Locale.US));
    }

    public void signIn(Context ctx, String email, String password, NetCallback cb)
    {
        post(ctx, "signIn", new LoginResponse(), cb, "email", email, "password", password);
    }

    public void getMyInfo(Context ctx, String token, NetCallback cb)
    {
        post(ctx, "getMyInfo", new LoginResponse(), cb, "token", token);
    }

    public void updateProfile(Context ctx, String token, String nickname, String intro, int age, String region, NetCallback cb)
    {
        post(ctx, "updateProfile", new LoginResponse(), cb, "token", token, "nickname", nickname, "intro", intro,
                "age", age, "region", region);
    }

    /** The server mails a code to the address; verifyEmail then checks it. */
    public void requestEmailCode(Context ctx, int userId, String email, NetCallback cb)
    {
        post(ctx, "requestEmailCode", new NetResponse(), cb, "userId", userId, "email", email);
    }

    public void verifyEmail(Context ctx, int userId, String email, String code, NetCallback cb)
    {
        post(ctx, "verifyEmail", new NetResponse(), cb, "userId", userId, "email", email, "code", code);
    }

    // ==============================================================
    // Points
    // ==============================================================

    /** Once a day; a second check-in the same day fails with code -1. */
    public void checkin(Context ctx, int userId, NetCallback cb)
    {
        // facebookShare answers with the same CheckinResult type.
        post(ctx, "checkin", new CheckinResult(), cb, "userId", userId);
    }

    public void facebookShare(Context ctx, int userId, NetCallback cb)
    {
        post(ctx, "facebookShare", new CheckinResult(), cb, "userId", userId);
    }

    public void updateFacebookLike(Context ctx, int userId, boolean liked, NetCallback cb)
    {
        // liked is sent as "true" or "false", the text String.valueOf gives for a boolean.
        post(ctx, "updateFacebookLike", new NetResult(), cb, "userId", userId, "liked", liked);
    }

    /** Credits the product's points once per order id. */
    public void verifyPurchase(Context ctx, int userId, String productId, String orderId, String purchaseData, String signature, NetCallback cb)
    {
        post(ctx, "verifyPurchase", new NetResult(), cb, "userId", userId, "productId", productId, "orderId", orderId,
                "purchaseData", purchaseData, "signature", signature);
    }

    public void getChargeInfo(Context ctx, int userId, NetCallback cb)
    {
        post(ctx, "getChargeInfo", new ChargeInfo(), cb, "userId", userId);
    }

    public void getPointHistory(Context ctx, int userId, NetCallback cb)
    {
        post(ctx, "getPointHistory", new HistoryListResponse(), cb, "userId", userId);
    }

    /**
     * Spends points on a gift (EXCHANGE_GIFT, detail = the gift) or asks for a refund
     * (EXCHANGE_REFUND, detail = the account; bonus points cannot be refunded). Code -4: not
     * enough points.
     */
    public void exchangePoints(Context ctx, int userId, int type, int amount, String detail, NetCallback cb)
    {
        // On success the NetResult carries the new balance and the signed change.
        post(ctx, "exchangePoints", new NetResult(), cb, "userId", userId, "type", type, "amount", amount,
                "detail", detail);
    }

    // ==============================================================
    // Profile and settings
    // ==============================================================

    public void updateProfileImage(Context ctx, int userId, String imageUrl, NetCallback cb)
    {
        post(ctx, "updateProfileImage", new ProfileImageResult(), cb, "userId", userId, "imageUrl", imageUrl);
    }

    public void updateLocation(Context ctx, int userId, float latitude, float longitude, NetCallback cb)
    {
        // Floats are sent as String.valueOf text, e.g. 37.5f as "37.5".
        post(ctx, "updateLocation", new NetResponse(), cb, "userId", userId, "latitude", latitude, "longitude", longitude);
    }

    public void updatePushSetting(Context ctx, int userId, String deviceId, boolean stopPush, NetCallback cb)
    {
        post(ctx, "updatePushSetting", new NetResponse(), cb, "userId", userId, "deviceId", deviceId, "stopPush", stopPush);
    }

    /** isUser: the report is about the user (not about one of his posts). */
    public void reportUser(Context ctx, boolean isUser, int userId, int targetId, String reason, String detail, NetCallback cb)
    {
        post(ctx, "reportUser", new NetResponse(), cb, "isUser", isUser, "userId", userId, "targetId", targetId,
                "reason", reason, "detail", detail);
    }

    /**
     * online: -1 all, 0 offline, 1 online; sex: -1 all, 0, 1; area: -1 all, otherwise my region
     * only; sort: 0 last active, 1 newest members, 2 nearest.
     */
    public void getUserList(Context ctx, int userId, int online, int sex, int area, int sort, int from, int count, NetCallback cb)
    {
        post(ctx, "getUserList", new UserListResponse(), cb, "userId", userId, "online", online, "sex", sex,
                "area", area, "sort", sort, "from", from, "count", count);
    }

    /** Online users free for a call; sex -1 = all, an empty countryCode = all countries. */
    public void requestWaitingUsers(Context ctx, int userId, int sex, String countryCode, int start, int count, NetCallback cb)
    {
        post(ctx, "requestWaitingUsers", new UserListResponse(), cb, "userId", userId, "sex", sex,
                "countryCode", countryCode, "start", start, "count", count);
    }

    // ==============================================================
    // Video calls
    // ==============================================================

    /** status 1 = ringing or in a call, 0 = free. */
    public void setVideoCallStatus(Context ctx, int userId, int status, NetCallback cb)
    {
        post(ctx, "setVideoCallStatus", new NetResponse(), cb, "userId", userId, "status", status);
    }

    /** roomInfo.status 0: the paying side has too few points. */
    public void requestVideoCall(Context ctx, int userId, int callerId, int calleeId, NetCallback cb)
    {
        post(ctx, "requestVideoCall", new RoomResponse(), cb, "userId", userId, "callerId", callerId, "calleeId", calleeId);
    }

    /** Code -4: not enough points. */
    public void acceptVideoCall(Context ctx, int userId, int roomId, NetCallback cb)
    {
        post(ctx, "acceptVideoCall", new RoomResponse(), cb, "userId", userId, "roomId", roomId);
    }

    /** Cancels a ringing call or ends a running one. */
    public void cancelVideoCall(Context ctx, int userId, int roomId, NetCallback cb)
    {
        post(ctx, "cancelVideoCall", new NetResponse(), cb, "userId", userId, "roomId", roomId);
    }

    /**
     * Joins a waiting partner (I am the callee) or opens a room to wait in (I am the caller).
     * lastRoomId (-1 = none) keeps the previous partner from being matched again. Code -4: not
     * enough points.
     */
    public void requestRandomRoom(Context ctx, int userId, long lastRoomId, NetCallback cb)
    {
        // lastRoomId is a long, sent as its decimal text like every other number.
        post(ctx, "requestRandomRoom", new RoomResponse(), cb, "userId", userId, "lastRoomId", lastRoomId);
    }

    public void leaveRandomRoom(Context ctx, int userId, int roomId, int duration, long startTime, long endTime, NetCallback cb)
    {
        post(ctx, "leaveRandomRoom", new NetResponse(), cb, "userId", userId, "roomId", roomId, "duration", duration,
                "startTime", startTime, "endTime", endTime);
    }

    // ==============================================================
    // Content
    // ==============================================================

    public void requestEmoticonList(Context ctx, int userId, NetCallback cb)
    {
        post(ctx, "requestEmoticonList", new EmoticonListResponse(), cb, "userId", userId);
    }

    /** type 0 profile, 1 talk, 2 moment, 3 chat; the answer lists one URL per file. */
    public void uploadFiles(Context ctx, int type, String[] paths, NetCallback cb)
    {
        // Same request as uploadImages; both go through upload.
        upload(ctx, type, paths, cb);
    }

    public void uploadImages(Context ctx, int type, String[] paths, NetCallback cb)
    {
        upload(ctx, type, paths, cb);
    }

    /** images: URLs joined with "#". */
    public void createMoment(Context ctx, String token, int category, String title, String images, String content, NetCallback cb)
    {
        // Parsed as a plain NetResponse, so a success carries no moment back.
        post(ctx, "createMoment", new NetResponse(), cb, "token", token, "category", category, "title", title,
                "images", images, "content", content);
    }

    public void updateMoment(Context ctx, String token, int momentId, int category, String title, String images, String content, NetCallback cb)
    {
        post(ctx, "updateMoment", new NetResponse(), cb, "token", token, "momentId", momentId, "category", category,
                "title", title, "images", images, "content", content);
    }

    public void createTalk(Context ctx, String token, String title, String images, String content, NetCallback cb)
    {
        post(ctx, "createTalk", new NetResponse(), cb, "token", token, "title", title, "images", images, "content", content);
    }

    public void getTalkList(Context ctx, int userId, int from, int count, NetCallback cb)
    {
        post(ctx, "getTalkList", new TalkListResponse(), cb, "userId", userId, "from", from, "count", count);
    }

    public void getMomentList(Context ctx, int userId, int from, int count, NetCallback cb)
    {
        // Pages by offset: from is the number of rows the caller already has.
        post(ctx, "getMomentList", new MomentListResponse(), cb, "userId", userId, "from", from, "count", count);
    }

    /** Moments of the users whose ids friendIds lists, joined with ",". */
    public void getFriendMoments(Context ctx, int userId, String friendIds, int from, int count, NetCallback cb)
    {
        post(ctx, "getFriendMoments", new MomentListResponse(), cb, "userId", userId, "friendIds", friendIds,
                "from", from, "count", count);
    }

    public void getMomentDetail(Context ctx, int userId, int momentId, NetCallback cb)
    {
        post(ctx, "getMomentDetail", new MomentDetailResponse(), cb, "userId", userId, "momentId", momentId);
    }

    /** Answers with the moment and all its comments. */
    public void addComment(Context ctx, String token, int momentId, String content, NetCallback cb)
    {
        // Parsed as MomentDetailResponse, so the caller can replace its comment list from the
        // answer.
        post(ctx, "addComment", new MomentDetailResponse(), cb, "token", token, "momentId", momentId, "content", content);
    }

    public void likeMoment(Context ctx, int userId, int momentId, NetCallback cb)
    {
        // likeMoment and unlikeMoment both answer with the updated moment.
        post(ctx, "likeMoment", new MomentResponse(), cb, "userId", userId, "momentId", momentId);
    }

    public void unlikeMoment(Context ctx, int userId, int momentId, NetCallback cb)
    {
        post(ctx, "unlikeMoment", new MomentResponse(), cb, "userId", userId, "momentId", momentId);
    }

    /**
     * Gives point (100, 300, 500 or 1000) to the moment's author and adds the gift comment. Code
     * -4: not enough points.
     */
    public void giftMoment(Context ctx, int userId, int momentId, int point, NetCallback cb)
    {
        post(ctx, "giftMoment", new NetResult(), cb, "userId", userId, "momentId", momentId, "point", point);
    }

    /** Only the author can delete a moment. */
    public void deleteMoment(Context ctx, String token, int momentId, NetCallback cb)
    {
        // Identified by token rather than userId.
        post(ctx, "deleteMoment", new NetResponse(), cb, "token", token, "momentId", momentId);
    }

    public void reportMoment(Context ctx, int userId, int momentId, String reason, NetCallback cb)
    {
        // Answers with the reported moment.
        post(ctx, "reportMoment", new MomentResponse(), cb, "userId", userId, "momentId", momentId, "reason", reason);
    }

    // ==============================================================
    // Support
    // ==============================================================

    public void sendQuestion(Context ctx, int userId, String title, String content, NetCallback cb)
    {
        post(ctx, "sendQuestion", new NetResponse(), cb, "userId", userId, "title", title, "content", content);
    }

    public void getQuestions(Context ctx, int userId, NetCallback cb)
    {
        // Answers with the questions as a list of Question records.
        post(ctx, "getQuestions", new QuestionListResponse(), cb, "userId", userId);
    }

    // ==============================================================
    // Transport
    // ==============================================================

    /** keyValues: name, value, name, value, ... */
    private void post(final Context ctx, final String name, final NetResponse result, final NetCallback cb, final Object... keyValues)
    {
        // Taken on the calling thread; the worker uses it only for the error strings.
        final Context app = ctx.getApplicationContext();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    StringBuilder form = new StringBuilder();
                    // Walks the name-value pairs; i + 1 < length drops a trailing name without a
                    // value. Example: ("userId", 5, "liked", true) gives userId=5&liked=true.
                    for (int i = 0; i + 1 < keyValues.length; i += 2)
                    {
                        if (form.length() > 0)
                            form.append('&');
                        form.append(URLEncoder.encode((String) keyValues[i], "UTF-8")).append('=');
                        // A null value is sent as an empty parameter; other values go through
                        // String.valueOf and are percent-encoded, so a space becomes "+".
                        form.append(URLEncoder.encode(keyValues[i + 1] == null ? "" : String.valueOf(keyValues[i + 1]), "UTF-8"));
                    }
                    HttpURLConnection conn = open(name);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    // deliver reads the answer; an IOException thrown there also lands in the
                    // catch below.
                    deliver(app, conn, result, cb);
                }
                catch (IOException e)
                {
                    // Any I/O failure, including timeouts and refused connections, becomes one
                    // network-error code with a localized message.
                    fail(cb, CODE_NETWORK_ERROR, app.getString(R.string.net_error_network));
                }
            }
        });
    }

    /** A multipart POST to api/upload: field "type" and one "files" part per local file. */
    private void upload(final Context ctx, final int type, final String[] paths, final NetCallback cb)
    {
        final Context app = ctx.getApplicationContext();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A random boundary: "----Net" plus 32 hex digits from the UUID.
                    String boundary = "----Net" + UUID.randomUUID().toString().replace("-", "");
                    HttpURLConnection conn = open("upload");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // Chunked mode sends the body in 64 KiB chunks instead of buffering every file
                    // in memory to learn the length.
                    conn.setChunkedStreamingMode(64 * 1024);
                    OutputStream out = conn.getOutputStream();
                    // The type field comes first, then one part per path, each ended by CRLF
                    // before the next boundary.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + type + "\r\n").getBytes("UTF-8"));
                    for (String path : paths)
                    {
                        File file = new File(path);
                        // Double quotes are stripped from the file name so the quoted filename
                        // parameter stays well-formed.
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\""
                                + file.getName().replace("\"", "") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                        // copy closes the file stream after reading it; a missing file throws
                        // FileNotFoundException, an IOException, so the whole upload reports a
                        // network error.
                        copy(new FileInputStream(file), out);
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                    // The closing delimiter carries the trailing "--" that ends the multipart
                    // body.
                    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                    out.close();
                    // Each upload answer is parsed as an UploadResponse.
                    deliver(app, conn, new UploadResponse(), cb);
                }
                catch (IOException e)
                {
                    fail(cb, CODE_NETWORK_ERROR, app.getString(R.string.net_error_network));
                }
            }
        });
    }

    private static HttpURLConnection open(String name) throws IOException
    {
        // getBaseUrl ends with "/", so the name "signIn" gives the base URL followed by
        // api/signIn.
        HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + "api/" + name).openConnection();
        // 10 s to connect and 30 s per read; either expiry throws an IOException and so ends as a
        // network error.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        // Enables the request body; both post and upload write one.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        return conn;
    }

    /** Reads the JSON answer; code 0 goes to onSuccess with the filled result, others to onFailure. */
    private void deliver(Context app, HttpURLConnection conn, final NetResponse result, final NetCallback cb) throws IOException
    {
        int status = conn.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which can be null; success or
        // failure is then decided by the JSON code, not by the HTTP status.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A null stream leaves the body empty, and parsing "" below fails as a bad answer.
        if (in != null)
            copy(in, body);
        conn.disconnect();

        try
        {
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            // A missing code counts as CODE_BAD_ANSWER: {"message":"x"} calls onFailure(-101,
            // "x"), while {"code":-4,"message":"y"} calls onFailure(-4, "y").
            int code = json.optInt("code", CODE_BAD_ANSWER);
            if (code != 0)
            {
                fail(cb, code, json.optString("message"));
                return;
            }
            // Runs only for code 0; a missing required field throws here and also ends as a bad
            // answer, so a result whose parsing failed is never passed to onSuccess.
            result.fromJson(json);
        }
        catch (JSONException e)
        {
            fail(cb, CODE_BAD_ANSWER, app.getString(R.string.net_error_answer));
            return;
        }

        // With no callback the answer is read and dropped.
        if (cb != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // result is the object the call method created, filled on the worker thread
                    // and handed over through the main handler.
                    cb.onSuccess(result);
                }
            });
        }
    }

    /** Copies in to out and closes in. */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream; with a non-empty buffer it does not return 0.
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        // in is closed only after a full read; out stays open for the caller.
        in.close();
    }

    private void fail(final NetCallback cb, final int code, final String message)
    {
        // A null callback makes failures silent.
        if (cb == null)
            return;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the main thread, like onSuccess.
                cb.onFailure(code, message);
            }
        });
    }
}
