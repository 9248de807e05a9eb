/*
 * Shows the moment list and reacts to its rows. requestMoments fetches a page through app.net, and
 * loadMoments merges it into the moments list that the adapter renders. The scroll listener and
 * onResume decide which offset to ask for. The canLoadMore flag is shared by the scroll listener
 * and the page callbacks, so only one scroll-triggered page is asked for at a time. getLayoutId,
 * requestMoments and showProfile are the hooks a subclass overrides to change the layout, the data
 * source and the profile view, while the MomentListener actions open screens or dialogs, or call
 * the server and toast the outcome.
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
import com.ixlefen.meeting.activity.CreateMomentActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MomentDetailActivity;
import com.ixlefen.meeting.adapter.MomentRecyclerViewAdapter;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.FriendActionDialog;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.listener.MomentListener;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import java.util.ArrayList;

/**
 * Tab 2: the moment feed, newest first, loaded page by page while scrolling. The floating button
 * opens CreateMomentActivity; the feed is reloaded whenever the tab shows again.
 */
public class MomentFragment extends Fragment implements MomentListener
{
    /**
     * Also the end-of-feed test: a page with fewer rows than this stops further scroll loading.
     */
    protected static final int PAGE_SIZE = 30;

    protected MyApplication app;
    private MomentRecyclerViewAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ProgressBar loadingBar;
    /**
     * Passed to the adapter at creation; every change here is followed by notifyDataSetChanged.
     */
    private final ArrayList<MomentInfo> moments = new ArrayList<>();

    /**
     * Cleared while a page request runs and after a short page (the end of the list).
     */
    private boolean canLoadMore = true;

    public MomentFragment()
    {
    }

    protected int getLayoutId()
    {
        return R.layout.fragment_moment;
    }

    /**
     * One page of the feed.
     */
    protected void requestMoments(int from, int count, Net.NetCallback cb)
    {
        // Asks the server for count moments starting at offset from, as seen by the signed-in
        // user.
        app.net.getMomentList(getContext(), app.myInfo.userId, from, count, cb);
    }

    /**
     * The user's profile card.
     */
    protected void showProfile(UserInfo user)
    {
        ((MainActivity) getActivity()).showUserProfileDialog(user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);
        // app must be set here, before onResume's first loadMoments, since requestMoments and the
        // row actions read app.net and app.myInfo.
        app = (MyApplication) getActivity().getApplicationContext();

        // The main screen's tab has a title bar; the friends' moments in BookmarkActivity have none.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            ((MainActivity) getActivity()).setupCustomActionBar(toolbar, true);
        }

        loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        adapter = new MomentRecyclerViewAdapter(moments, this);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Fires only while scrolling toward the end with the last row in view: with 30
                // rows, first visible 22 and 8 children, 22 + 8 >= 30 triggers the next page.
                if (dy > 0 && canLoadMore
                        && layoutManager.findFirstVisibleItemPosition() + layoutManager.getChildCount() >= layoutManager.getItemCount())
                {
                    // Cleared before the request so further scroll events during the request don't
                    // ask for the same offset again.
                    canLoadMore = false;
                    // The current size is the offset of the next page, e.g. 60 after two full
                    // pages.
                    loadMoments(moments.size());
                }
            }
        });

        View btWrite = view.findViewById(R.id.btWrite);
        // The friends' layout has no write button, hence the null check.
        if (btWrite != null)
        {
            btWrite.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent(getActivity(), CreateMomentActivity.class));
                }
            });
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads from offset 0 each time the fragment resumes, e.g. after returning from
        // creating, editing or viewing a moment, so the first page reflects those changes.
        loadMoments(0);
    }

    /**
     * from 0 replaces the list; any other offset appends the page.
     */
    private void loadMoments(final int from)
    {
        // Shown for every request and hidden again in both callbacks.
        loadingBar.setVisibility(View.VISIBLE);
        requestMoments(from, PAGE_SIZE, new Net.NetCallback()
        {
            @Override
            public void onSuccess(Net.NetResponse response)
            {
                Net.MomentListResponse result = (Net.MomentListResponse) response;
                // Clearing waits for the answer, so the old rows stay visible while the first page
                // loads.
                if (from == 0)
                    moments.clear();
                moments.addAll(result.moments);
                adapter.notifyDataSetChanged();
                // A full page of 30 re-enables scroll loading; 12 rows mean the end was reached,
                // and scrolling asks for nothing more until the next reload.
                canLoadMore = result.moments.size() >= PAGE_SIZE;
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int code, String message)
            {
                // Once the fragment is detached there is no context for the toast, so the failure
                // is dropped.
                if (getContext() == null)
                    return;
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                loadingBar.setVisibility(View.GONE);
                // Re-enabled so the next scroll to the end retries the same offset.
                canLoadMore = true;
            }
        });
    }

    @Override
    public void onUserClick(UserInfo user)
    {
        // Taps on one's own name or avatar open nothing.
        if (user.userId != app.myInfo.userId)
            showProfile(user);
    }

    @Override
    public void onMomentClick(MomentInfo moment)
    {
        Intent intent = new Intent(getActivity(), MomentDetailActivity.class);
        // The tapped moment goes along under the key "moment_info", the same key onMomentEdit
        // uses.
        intent.putExtra("moment_info", moment);
        startActivity(intent);
    }

    @Override
    public void onMomentDelete(final MomentInfo moment)
    {
        MessageDialog.show(getActivity(), getString(R.string.common_confirm_title), getString(R.string.moment_remove_confirm),
                getString(R.string.common_confirm_yes), getString(R.string.common_confirm_no), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Runs only after the user confirms; the request is made with the signed-in user's
                // token.
                app.net.deleteMoment(getActivity(), app.myInfo.token, moment.id, new Net.NetCallback()
                {
                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        // Removes the first element equal to the moment from the rows shown,
                        // without asking the server for the list again.
                        moments.remove(moment);
                        adapter.notifyDataSetChanged();
                        if (getContext() != null)
                            Toast.makeText(getContext(), R.string.moment_removed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int code, String message)
                    {
                        if (getContext() != null)
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onSendMessage(UserInfo user)
    {
        new FriendActionDialog(getContext(), user).show();
    }

    @Override
    public void onMomentEdit(MomentInfo moment)
    {
        Intent intent = new Intent(getActivity(), CreateMomentActivity.class);
        intent.putExtra("moment_info", moment);
        startActivity(intent);
    }

    @Override
    public void onVideoCall(UserInfo user)
    {
        // No call is started here; the profile card opens instead.
        showProfile(user);
    }

    /**
     * The same report as the profile card's, sent as a report about the user's post.
     */
    @Override
    public void onReport(final UserInfo user)
    {
        MessageDialog.show(getActivity(), getString(R.string.user_report_title), String.format(getString(R.string.user_report_msg), user.nickname),
                getString(R.string.user_report_yes), getString(R.string.user_report_no), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // isUser false files the report about the user's post rather than the user, with
                // the fixed reason "moment report" and an empty detail.
                app.net.reportUser(getActivity(), false, app.myInfo.userId, user.userId, "moment report", "", new Net.NetCallback()
                {
                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        if (getContext() != null)
                            Toast.makeText(getContext(), R.string.user_report_completed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int code, String message)
                    {
                        if (getContext() != null)
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
