/*
 * Lists recent conversations, read synchronously from app.chatManager.getRecentMessages in pages
 * of 50. onStart registers with EventBus and the XMPP client and then reloads, and onStop
 * unregisters both, so updates arrive only while the fragment is started. Each received, sent or
 * updated chat message and each MsgBoxUpdateEvent triggers reload, which rereads all rows shown so
 * far from the start. Scrolling to the bottom appends the next page while hasMore is set, and the
 * empty view shows whenever no rows are loaded.
 */
package com.ixlefen.meeting.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.adapter.RecentMessageAdapter;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.xmpp.XmppChatListener;
import com.miniram.friendlay.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The Messages tab: recent conversations from the local chat store, newest first, 50 at a time.
 * A tap opens the chat. The list is reloaded whenever a message arrives, is sent or is read.
 */
public class MessageListFragment extends Fragment implements RecentMessageAdapter.RecentMessageClickListener, XmppChatListener
{
    private static final int PAGE_SIZE = 50;

    private MyApplication app;
    private final ArrayList<RecentMessageInfo> messages = new ArrayList<>();
    private RecentMessageAdapter adapter;
    private View emptyView;
    /**
     * This is true when the last read returned a full page; a short page stops scroll loading
     * until the next reload.
     */
    private boolean hasMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        app = (MyApplication) getActivity().getApplicationContext();

        ((MainActivity) getActivity()).setupCustomActionBar((Toolbar) view.findViewById(R.id.toolbar), true);

        emptyView = view.findViewById(R.id.tvEmpty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecentMessageAdapter(messages, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // The next page is read once the end of the list is reached.
                if (dy > 0 && hasMore && !recyclerView.canScrollVertically(1))
                    loadMessages(messages.size(), PAGE_SIZE);
            }
        });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
        app.xmppClient.addChatListener(this);
        // The store is reread on every start, picking up whatever changed while the fragment was
        // stopped.
        reload();
    }

    @Override
    public void onStop()
    {
        app.xmppClient.removeChatListener(this);
        // Unregistering is needed because EventBus keeps registered subscribers until they are
        // removed.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Reads rows from start on; start 0 replaces the list.
     */
    private void loadMessages(int start, int count)
    {
        if (start == 0)
            messages.clear();
        ArrayList<RecentMessageInfo> page = app.chatManager.getRecentMessages(start, count);
        // With count 50, a page of 50 rows keeps hasMore true, while 23 rows clears it.
        hasMore = page.size() == count;
        messages.addAll(page);

        adapter.notifyDataSetChanged();
        // The empty view follows the whole list, not the last page, so an empty page after full
        // ones leaves it hidden.
        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads again as many rows as are shown (at least one page).
     */
    private void reload()
    {
        // With 120 rows shown, reload reads 120 rows from 0 and so keeps the scroll depth; with 10
        // rows shown, it reads 50.
        loadMessages(0, Math.max(PAGE_SIZE, messages.size()));
    }

    @Override
    public void onRecentMessageClicked(RecentMessageInfo recentMessage)
    {
        Intent intent = new Intent(getActivity(), MessageItemActivity.class);
        // The last message's user is the conversation partner, handed on as the "user_info" extra.
        intent.putExtra("user_info", recentMessage.lastMessage.user);
        startActivity(intent);
    }

    /**
     * The event is delivered on the main thread, where the adapter and views may be touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgBoxUpdated(AppEvents.MsgBoxUpdateEvent event)
    {
        reload();
    }

    @Override
    public void onChatMessageReceived(UserInfo sender, String message)
    {
        // Each chat callback ignores its arguments and simply rereads the store.
        reload();
    }

    @Override
    public void onChatMessageSent(UserInfo receiver, String message)
    {
        reload();
    }

    @Override
    public void onChatMessageUpdated(UserInfo chatPartner, String partnerId)
    {
        reload();
    }
}
