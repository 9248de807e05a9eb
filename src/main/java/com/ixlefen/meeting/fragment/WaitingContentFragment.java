/*
 * Shows waiting users from the server in a grid, page by page, filtered by a sex value and a
 * country code. Pull-to-refresh and filter changes reload from offset 0, and a downward scroll
 * that reaches the end appends the next page of 50. Tapping a user asks MainActivity to show that
 * user's profile dialog, and scroll direction hides or shows MainActivity's bottom menu. The users
 * list is shared with the adapter and changed in place by the network callbacks.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.LiveUserAdapter;
import com.ixlefen.meeting.listener.EdgeScrollListener;
import com.ixlefen.meeting.listener.UserInfoListener;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class WaitingContentFragment extends Fragment {

    MyApplication app;

    /**
     * Set in onCreateView; the click listener and the edge-scroll listener use it.
     */
    private MainActivity mainActivity;

    int visibleItemCount;
    int firstVisibleItem;
    int totalItemCount;
    LinearLayoutManager layoutManager;
    private ProgressBar loadingBar;
    private TextView countView;

    /**
     * Three columns, so initViews builds a GridLayoutManager. It extends LinearLayoutManager,
     * which lets the scroll listener use the same position calls.
     */
    private int columnCount = 3;
    /**
     * Starts at -1. WaitingFragment sets it to the spinner position minus one or from the user's
     * gender, and loadUsers passes it to requestWaitingUsers unchanged.
     */
    private int sexFilter = -1;
    /**
     * The empty string is what WaitingFragment passes for its world-wide choice.
     */
    private String countryCode = "";

    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    LiveUserAdapter adapter;
    /**
     * Set to false by the scroll listener before each page request, so only one scroll load runs
     * at a time until a callback sets it again.
     */
    private boolean hasMore = true;
    ArrayList<UserInfo> users = new ArrayList<>();
    private UserInfoListener userClickListener = new UserInfoListener() {
        @Override
        public void onUserClick(UserInfo user) {
            mainActivity.showOtherProfileDialog(user);
        }
    };


    public WaitingContentFragment() {
    }


    /**
     * Shows the spinner and sends an asynchronous request. The callbacks below may run after the
     * fragment is gone, and they change users, the adapter and the views.
     */
    private void loadUsers(final int start, final int count) {
        loadingBar.setVisibility(View.VISIBLE);
        app.net.requestWaitingUsers(getContext(), app.myInfo.userId, sexFilter, countryCode,
                start, count, new Net.NetCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        // Returns early if the fragment is no longer attached, before any view or
                        // Toast is touched.
                        if (getContext() == null) {
                            return;
                        }

                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        refreshLayout.setRefreshing(false);
                        loadingBar.setVisibility(View.GONE);
                        // Reset to true so a later downward scroll retries the load that failed.
                        hasMore = true;
                    }

                    @Override
                    public void onSuccess(Net.NetResponse response) {
                        Net.UserListResponse userListResponse =
                                (Net.UserListResponse)response;
                        // Offset 0 (refresh or filter change) replaces the list; a scroll load
                        // appends after the rows already shown.
                        if (start == 0) {
                            users.clear();
                        }
                        users.addAll(userListResponse.users);
                        adapter.notifyDataSetChanged();

                        // Example: 50 requested and 50 returned keeps scroll loading on; 12
                        // returned turns it off until the next reload from offset 0.
                        if (userListResponse.users.size() >= count) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }

                        // Stop loading spinner
                        refreshLayout.setRefreshing(false);
                        loadingBar.setVisibility(View.GONE);

                        // getString needs an attached fragment, so the count text is only updated
                        // while an activity is present.
                        if (getActivity() != null) {
                            // Show a random number of users between 300 and 499
                            int currentUserCount = new Random().nextInt(200) + 300;
                            countView.setText(String.format(getString(R.string.waiting_01),
                                    currentUserCount));

                        }
                    }
                });
    }


    // ===============================================================
    // General
    // ===============================================================
    private void initViews(View view) {
        Context context = view.getContext();

        // Show user count
        countView = (TextView)view.findViewById(R.id.tvCount);
        // Shows a count of 0 until the first successful load.
        countView.setText(String.format(getString(R.string.waiting_01), 0));

        loadingBar = (ProgressBar)view.findViewById(R.id.pbLoading);

        // Pull to refresh
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.Green, R.color.Orange,
                R.color.Blue, R.color.Purple);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh always restarts from offset 0 with a page of 50.
                loadUsers(0, 50);
            }
        });

        // Load users to the list
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        // Set the layout manager
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
            recyclerView.setLayoutManager(layoutManager);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();
                    // Example: first visible position 45, 6 visible children and 50 items gives 51
                    // >= 50, so loading continues from offset 50.
                    if (hasMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        hasMore = false;
                        loadUsers(totalItemCount, 50);
                    }
                }
            }
        });

        // Edge scroll
        recyclerView.addOnScrollListener(new EdgeScrollListener() {
            @Override
            public void onScrollDown() {
                // Scrolling down hides MainActivity's bottom menu, and scrolling up shows it
                // again.
                mainActivity.hideBottomMenu();
            }

            @Override
            public void onScrollUp() {
                mainActivity.showBottomMenu();
            }
        });

        adapter = new LiveUserAdapter(users, userClickListener);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Only reloads while the fragment is visible; otherwise the new value is just stored and is
     * used by the next load.
     */
    public void setSexFilter(int sex) {
        sexFilter = sex;
        if (isVisible()) {
            loadUsers(0, 50);
        }
    }


    /**
     * Works like setSexFilter: the code is stored, and the list reloads from 0 only while visible.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        if (isVisible()) {
            loadUsers(0, 50);
        }
    }


    // ===============================================================
    // Callbacks
    // ===============================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // sexFilter is read from the "column-count" argument and countryCode from
            // "country-code"; without arguments both keep their defaults.
            sexFilter = getArguments().getInt("column-count");
            countryCode = getArguments().getString("country-code");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting_content, container, false);
        // app and mainActivity must be set before initViews, whose listeners and loads use them.
        app = (MyApplication)getActivity().getApplicationContext();
        mainActivity = (MainActivity)getActivity();

        initViews(view);

        return view;
    }

}
