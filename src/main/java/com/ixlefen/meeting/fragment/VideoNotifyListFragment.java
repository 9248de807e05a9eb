package com.ixlefen.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.VideoNotifyListAdapter;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.RecentVCallInfo;
import com.miniram.friendlay.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * The bell's list: recent incoming video calls from the local chat store, the last call of each
 * caller, newest first, 50 at a time. Calls not seen before keep their "new" badge while the list
 * is shown; showing the list marks them read and turns the bell off. A tap opens the caller's
 * profile card, from which they can be called back.
 */
public class VideoNotifyListFragment extends Fragment
{
    private static final int PAGE_SIZE = 50;

    private MyApplication app;
    private final ArrayList<RecentVCallInfo> calls = new ArrayList<>();
    private VideoNotifyListAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private boolean hasMore = true;

    /**
     * The adapter hands over only the row view; its position finds the call.
     */
    private final View.OnClickListener rowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int position = recyclerView.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION)
                ((MainActivity) getActivity()).showUserProfileDialog(calls.get(position).callInfo.user);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_video_notify_list, container, false);
        app = (MyApplication) getActivity().getApplicationContext();

        View actionBar = ((MainActivity) getActivity()).setupCustomActionBar((Toolbar) view.findViewById(R.id.toolbar), true);
        ((TextView) actionBar.findViewById(R.id.tvTitle)).setText(R.string.calls_title);

        emptyView = view.findViewById(R.id.tvEmpty);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VideoNotifyListAdapter(getContext(), calls, rowClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // The next page is read once the end of the list is reached.
                if (dy > 0 && hasMore && !recyclerView.canScrollVertically(1))
                    loadCalls(calls.size(), PAGE_SIZE);
            }
        });

        return view;
    }

    /**
     * Shown again (also after a call screen covered it): reads the calls with their unread state,
     * then marks them read and clears the bell.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        loadCalls(0, Math.max(PAGE_SIZE, calls.size()));
        app.chatManager.markVideoCallsRead();
        EventBus.getDefault().post(new AppEvents.VideoNotificationsEvent(true));
    }

    /**
     * Reads rows from start on; start 0 replaces the list.
     */
    private void loadCalls(int start, int count)
    {
        if (start == 0)
            calls.clear();
        ArrayList<RecentVCallInfo> page = app.chatManager.getRecentVideoCalls(start, count);
        hasMore = page.size() == count;
        calls.addAll(page);

        adapter.notifyDataSetChanged();
        emptyView.setVisibility(calls.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
