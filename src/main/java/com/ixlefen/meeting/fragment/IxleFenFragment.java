/*
 * Shows the talk board as a RecyclerView filled from app.net.getTalkList in pages of 30. onResume
 * reloads from offset 0, replacing the list. Scrolling down to the last row requests the next page
 * at offset talks.size(). canLoadMore blocks further scroll requests while one is pending and
 * stops paging after a page shorter than 30. Row actions arrive through TalkActionListener:
 * another user's talk or video button opens MainActivity's profile dialog, and the note button
 * opens FriendActionDialog.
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
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.CreateTalkActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.IxleFenRecyclerViewAdapter;
import com.ixlefen.meeting.data.TalkInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.FriendActionDialog;
import com.ixlefen.meeting.listener.TalkActionListener;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import java.util.ArrayList;

/**
 * Tab 1: the live talk board, announcements first, loaded page by page while scrolling. The
 * floating button opens CreateTalkActivity; the list is reloaded whenever the tab shows again.
 */
public class IxleFenFragment extends Fragment implements TalkActionListener
{
    /**
     * One page size serves both as the request count and as the end-of-list test in onSuccess.
     */
    private static final int PAGE_SIZE = 30;

    private MyApplication app;
    private IxleFenRecyclerViewAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ProgressBar loadingBar;
    private final ArrayList<TalkInfo> talks = new ArrayList<>();

    /**
     * Cleared while a page request runs and after a short page (the end of the list).
     */
    private boolean canLoadMore = true;

    public IxleFenFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ixlefen, container, false);
        // The host activity must be a MainActivity, since the toolbar setup and the profile
        // callbacks cast it.
        app = (MyApplication) getActivity().getApplicationContext();

        ((MainActivity) getActivity()).setupCustomActionBar((Toolbar) view.findViewById(R.id.toolbar), true);

        loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        adapter = new IxleFenRecyclerViewAdapter(talks, this);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // For example, with 10 rows visible from position 25 and 30 items loaded, 25 + 10
                // >= 30, so the page at offset 30 is requested. The dy > 0 test keeps upward
                // scrolls and layout passes from triggering it.
                if (dy > 0 && canLoadMore
                        && layoutManager.findFirstVisibleItemPosition() + layoutManager.getChildCount() >= layoutManager.getItemCount())
                {
                    // This is cleared before the call, so further scroll events wait for the
                    // response.
                    canLoadMore = false;
                    loadTalks(talks.size());
                }
            }
        });

        view.findViewById(R.id.btWrite).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), CreateTalkActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume, including the first one after onCreateView, starts again from offset 0.
        loadTalks(0);
    }

    /**
     * from 0 replaces the list; any other offset appends the page.
     */
    private void loadTalks(final int from)
    {
        loadingBar.setVisibility(View.VISIBLE);
        app.net.getTalkList(getContext(), app.myInfo.userId, from, PAGE_SIZE, new Net.NetCallback()
        {
            @Override
            public void onSuccess(Net.NetResponse response)
            {
                Net.TalkListResponse result = (Net.TalkListResponse) response;
                // The callback captures from, so each response replaces or appends according to
                // the request it answers.
                if (from == 0)
                    talks.clear();
                talks.addAll(result.talks);
                adapter.notifyDataSetChanged();
                // A full page of 30 keeps paging on, while a page of 12 stops it until the next
                // reload from 0 resets it.
                canLoadMore = result.talks.size() >= PAGE_SIZE;
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int code, String message)
            {
                // The fragment may be detached by the time the failure arrives; in that case
                // nothing is shown.
                if (getContext() == null)
                    return;
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                loadingBar.setVisibility(View.GONE);
                // This is set again so that the next downward scroll retries the same offset.
                canLoadMore = true;
            }
        });
    }

    @Override
    public void onTalkClick(TalkInfo talk)
    {
        // Taps on one's own talk do nothing.
        if (talk.user.userId != app.myInfo.userId)
            ((MainActivity) getActivity()).showUserProfileDialog(talk.user);
    }

    @Override
    public void onNoteClick(UserInfo user)
    {
        // getContext() is the host MainActivity here, not a MessageItemActivity, so the dialog
        // keeps its Chat button.
        new FriendActionDialog(getContext(), user).show();
    }

    /**
     * The button on one's own post; the code gives it no action.
     */
    @Override
    public void onVideoClick(TalkInfo talk)
    {
    }

    /**
     * Another user's video button opens the same profile dialog as a talk tap, without the own-id
     * check.
     */
    @Override
    public void onVideoClick(UserInfo user)
    {
        ((MainActivity) getActivity()).showUserProfileDialog(user);
    }
}
