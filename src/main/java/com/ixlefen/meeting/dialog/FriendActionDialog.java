/*
 * Shows a dialog for one user, titled with that user's nickname. Send checks the note and sends it
 * through app.xmppClient. Only when that succeeds does it record the user and the message in
 * app.chatManager, post a MsgBoxUpdateEvent and close. Chat starts MessageItemActivity with the
 * user as the "user_info" extra and closes, and Cancel only closes.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.miniram.friendlay.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends a short note to a user as a chat message, or opens the chat with that user.
 */
public class FriendActionDialog extends BaseDialog implements View.OnClickListener
{
    private final MyApplication app;
    private final UserInfo user;
    private final EditText noteInput;

    public FriendActionDialog(Context context, UserInfo user)
    {
        super(context);
        setContentView(R.layout.dialog_friend_action);
        // The cast requires the application object to be a MyApplication.
        app = (MyApplication) context.getApplicationContext();
        this.user = user;

        ((TextView) findViewById(R.id.tvTitle)).setText(context.getString(R.string.chat_note_title, user.nickname));
        noteInput = (EditText) findViewById(R.id.etNote);
        findViewById(R.id.btSend).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
        View chatButton = findViewById(R.id.btChat);
        chatButton.setOnClickListener(this);
        // Inside the chat with this user there is no chat to open.
        if (context instanceof MessageItemActivity)
            chatButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btSend:
                sendNote();
                break;

            case R.id.btChat:
            {
                Intent intent = new Intent(context, MessageItemActivity.class);
                // UserInfo is Serializable, so the whole user object travels in the extra.
                intent.putExtra("user_info", user);
                context.startActivity(intent);
                dismiss();
                break;
            }

            case R.id.btCancel:
                dismiss();
                break;
        }
    }

    private void sendNote()
    {
        String text = noteInput.getText().toString();
        // A user id of 0 is refused before the text is checked, so an empty note to such a user
        // shows the id message, not the empty-text one.
        if (user.userId == 0)
        {
            Toast.makeText(context, R.string.msg_input_chat_admin, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the exact empty string is refused, since the text is not trimmed.
        if (text.isEmpty())
        {
            Toast.makeText(context, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // Nothing is stored when the send fails; the note stays in the input.
        if (!app.xmppClient.sendText(user, text))
        {
            Toast.makeText(context, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // The stored copy is stamped with the current time from AppUtils and already marked
        // MessageStatus_Read.
        MessageInfo message = new MessageInfo(user, MessageInfo.TYPE_TEXT, true, text, AppUtils.getCurrentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read);
        // The user is added before the message that refers to it.
        app.chatManager.addUser(user);
        app.chatManager.addMessage(message);
        // An open chat with this user and the message list pick the note up from this event.
        EventBus.getDefault().post(new AppEvents.MsgBoxUpdateEvent(message));

        Toast.makeText(context, R.string.chat_note_sent, Toast.LENGTH_SHORT).show();
        // Only a sent note closes the dialog; each early return above leaves it open.
        dismiss();
    }
}
