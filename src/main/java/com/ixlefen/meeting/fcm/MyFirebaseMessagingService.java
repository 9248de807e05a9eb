/*
 * Turns incoming push data messages into system notifications, stored chat messages, point and
 * profile-photo updates, or an XMPP reconnect. onMessageReceived logs the sender and passes the
 * message to handleData. handleData reads the numeric "type" key and branches on it, and
 * showNotification builds the activity a tapped notification opens. Results reach the rest of the
 * app through the shared MyApplication state (myInfo, chatManager, xmppClient) and through
 * EventBus events, so a screen such as ChargeFragment redraws from app.myInfo after a
 * PointUpdatedEvent.
 */
package com.ixlefen.meeting.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(String from, String message, int type) {
        MyApplication app = (MyApplication) getApplicationContext();

        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking a
        // new one; the "type" extra tells it which kind of push was tapped.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; request code 0 is the same for
        // every notification.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        app.showNotification(app, from, message, from, pi);
    }

    private void handleData(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();

        String action = params.get("type");
        String from = params.get("title");
        String message = params.get("message");
        String data = params.get("data");

        int type = 0;
        try {
            // A missing or non-numeric "type" throws NumberFormatException (Integer.valueOf(null)
            // included), and the whole message is then dropped without any notification.
            type = Integer.valueOf(action);
        } catch (NumberFormatException e) {
            return;
        }

        MyApplication app = (MyApplication) getApplicationContext();

        // Only types 1 to 10 get a system notification; type 100 below is handled silently.
        if (type >= 1 && type <= 10) {
            showNotification(from, message, type);
        }

        // 메시지 수신
        if ((type == 8 || type == 6 || type == 7 || type == 9 || type == 10 || type == 2) &&
                data != null && !data.isEmpty()) {
            try {
                JSONObject dataJson = new JSONObject(data);

                UserInfo userInfo = new UserInfo();
                userInfo.fromJson(dataJson.getJSONObject("user_info"));
                String text = dataJson.getString("message");
                MessageInfo.MessageStatus status = MessageInfo.MessageStatus.MessageStatus_Unread;
                // The userId > 0 test keeps an unset id of 0 from matching openChatUserId when no
                // chat is open; a message from the user whose chat is open is stored as already
                // read.
                if (userInfo.userId > 0 && userInfo.userId == app.openChatUserId) {
                    status = MessageInfo.MessageStatus.MessageStatus_Read;
                }
                MessageInfo msg = new MessageInfo(userInfo, MessageInfo.TYPE_TEXT, false, text, AppUtils.getCurrentDateTime(), status);

                app.chatManager.addUser(userInfo);
                // The return value of saveMessage becomes the message id before the event is
                // posted, so subscribers receive the stored id.
                msg.id = app.chatManager.saveMessage(msg);

                EventBus.getDefault().post(new AppEvents.MsgBoxUpdateEvent(msg));

                if (type == 8) { // 신규포인트
                    // optInt yields 0 when "new_point" is absent, and the check below ignores zero
                    // or negative values, so an absent key leaves the stored total unchanged.
                    int newPoint = dataJson.optInt("new_point");
                    if (app.myInfo.isLoggedIn() && newPoint > 0) {
                        app.myInfo.point = newPoint;
                        app.myInfo.save(this);
                        EventBus.getDefault().post(new AppEvents.PointUpdatedEvent(newPoint));
                    }
                } else if (type == 6 || type == 7) { // 프로필 사진 변경
                    app.myInfo.photo = dataJson.getString("profile_image");
                    app.myInfo.save(app);
                    EventBus.getDefault().post(new AppEvents.ProfileImageUpdatedEvent());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 연결이 끊겼으면 다시 연결
        if (type == 100) {
            // Reconnects only for a logged-in user and only when the client reports it is
            // disconnected, so repeated type 100 pushes do not call connect on a live connection.
            if (app.myInfo.isLoggedIn()) {
                if (!app.xmppClient.isConnected()) {
                    app.xmppClient.connect();
                }
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(MyFirebaseMessagingService.class.getName(), "From: " + remoteMessage.getFrom());
        Log.d(MyFirebaseMessagingService.class.getName(), "Notification Message Body: " + remoteMessage.getData().get("message"));

        handleData(remoteMessage);
    }
}
