package com.ixlefen.meeting.fragment;

import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

/**
 * The bookmarks' moment tab: the moments of my moment friends (those added from the moments,
 * kept by the local chat manager). No button for a new moment here.
 */
public class MomentFriendsFragment extends MomentFragment
{
    public MomentFriendsFragment()
    {
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_bookmark_friend;
    }

    @Override
    protected void requestMoments(int from, int count, Net.NetCallback cb)
    {
        StringBuilder friendIds = new StringBuilder();
        for (UserInfo friend : app.chatManager.getFriends(true))
        {
            if (friendIds.length() > 0)
                friendIds.append(',');
            friendIds.append(friend.userId);
        }
        app.net.getFriendMoments(getContext(), app.myInfo.userId, friendIds.toString(), from, count, cb);
    }

    @Override
    protected void showProfile(UserInfo user)
    {
        UserProfileDialog.newInstance(getActivity(), user).show(getChildFragmentManager(), null);
    }
}
