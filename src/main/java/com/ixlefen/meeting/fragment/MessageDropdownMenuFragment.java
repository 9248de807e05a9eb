/*
 * Builds the chat screen's dropdown menu for one user, who is passed in through newInstance as the
 * "user_info" argument. The friend and block buttons are labelled from app.chatManager's current
 * state when the view is built. Each of the six buttons forwards its view id to the host
 * MessageItemActivity.
 */
package com.ixlefen.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.data.UserInfo;
import com.miniram.friendlay.R;

/**
 * The chat screen's dropdown menu. Each button hands its id to the host MessageItemActivity's
 * onMenuItemSelected, which acts and closes the menu.
 */
public class MessageDropdownMenuFragment extends Fragment implements View.OnClickListener
{
    /**
     * The user is kept in the arguments bundle, so it is still there when the fragment is
     * recreated from them.
     */
    public static Fragment newInstance(UserInfo user)
    {
        MessageDropdownMenuFragment fragment = new MessageDropdownMenuFragment();
        Bundle args = new Bundle();
        args.putSerializable("user_info", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_message_dropdown, container, false);
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // This relies on the arguments set by newInstance; a fragment made with the plain
        // constructor has none, and this line would throw.
        UserInfo user = (UserInfo) getArguments().getSerializable("user_info");

        // The friend and block items name what a tap would do now.
        ((Button) view.findViewById(R.id.btAddFriend)).setText(app.chatManager.isFriend(user) ? R.string.chat_menu_remove_friend : R.string.chat_menu_add_friend);
        ((Button) view.findViewById(R.id.btUserBlock)).setText(app.chatManager.isBlocked(user) ? R.string.chat_menu_unblock : R.string.chat_menu_block);

        // A button in the layout gets no action unless its id is listed here.
        int[] ids = { R.id.btMsgSend, R.id.btVideoCall, R.id.btAddFriend, R.id.btUserBlock, R.id.btMsgDelete, R.id.btReport };
        for (int id : ids)
            view.findViewById(id).setOnClickListener(this);
        return view;
    }

    /**
     * The host must be a MessageItemActivity. The labels above are not refreshed here after an
     * action, only when the view is built again.
     */
    @Override
    public void onClick(View v)
    {
        ((MessageItemActivity) getActivity()).onMenuItemSelected(v.getId());
    }
}
