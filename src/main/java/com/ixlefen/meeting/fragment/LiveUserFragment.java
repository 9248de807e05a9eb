/*
 * Lists users in a grid (or a single column) with sex, area and sort filters, pull-to-refresh and
 * endless scrolling in pages of 50. loadUsers is the only path to the server: offset 0 replaces
 * the list, and any other offset appends to it. canLoadMore gates the scroll listener, so
 * scrolling starts at most one page request at a time. Filter fields are read when a request is
 * made, so every spinner change sets its field and then reloads from 0. The notification bell
 * shows the chat manager's unread video-call count; it is set in setupViews and refreshed through
 * EventBus while the fragment is started.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.BookmarkActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.LiveUserAdapter;
import com.ixlefen.meeting.listener.EdgeScrollListener;
import com.ixlefen.meeting.listener.UserInfoListener;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveUserFragment extends Fragment {

    MainActivity activity;
    LiveUserAdapter adapter;
    RecyclerView list;
    SwipeRefreshLayout refreshLayout;
    Spinner sexSpinner;
    Spinner areaSpinner;
    Spinner sortSpinner;
    LinearLayoutManager layoutManager;
    private ProgressBar loadingBar;

    /**
     * The default of 4 columns applies when no arguments are set; a value of 1 or less switches to
     * a plain list.
     */
    private int columnCount = 4;

    /**
     * True while the last page came back full; it is set false when scrolling starts a page
     * request and when a short page arrives.
     */
    private boolean canLoadMore = true;

    /**
     * Scroll metrics are kept as fields but are refreshed on every downward scroll event before
     * use.
     */
    int visibleCount;
    int firstVisible;
    int totalCount;

    ArrayList<UserInfo> users = new ArrayList<>();
    /**
     * -1 means no sex or area filter; sortFilter holds the selected sort position.
     */
    int sexFilter = -1;
    int areaFilter = -1;
    int sortFilter = 0;

    MyApplication app;

    @BindView(R.id.btNotifications)
    ImageButton mBtNotifications;

    @OnClick
    void onWaitingRoom() {
        activity.replaceFragment(new WaitingFragment());
    }

    /**
     * Stores the column count under "column-count", which onCreate reads back; this factory, not
     * the constructor, is how a layout is chosen.
     */
    public static LiveUserFragment newInstance(int columnCount) {
        LiveUserFragment fragment = new LiveUserFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadUsers(final int from, final int count) {
        loadingBar.setVisibility(View.VISIBLE);
        app.net.getUserList(getContext(), app.myInfo.userId, -1, sexFilter, areaFilter, sortFilter, from, count, new Net.NetCallback() {
            @Override
            public void onSuccess(Net.NetResponse response) {
                Net.UserListResponse result = (Net.UserListResponse) response;

                // Offset 0 is a fresh query (first load, refresh or filter change), so the old
                // rows are dropped before the new ones are added.
                if (from == 0) users.clear();
                users.addAll(result.users);

                adapter.notifyDataSetChanged();

                // A full page means more may follow. For example, asking for 50 and getting 30
                // marks the end, and scroll loading stays off until a later load returns a full
                // page.
                if (result.users.size() >= count)
                    canLoadMore = true;
                else
                    canLoadMore = false;

                refreshLayout.setRefreshing(false);
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // The callback can arrive after the fragment is detached; with no context it
                // returns before touching the views.
                if (getContext() == null) return;
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
                loadingBar.setVisibility(View.GONE);
                // Re-enabled so that the next downward scroll retries the page that failed.
                canLoadMore = true;
            }
        });
    }

    private void setupViews(View view) {
        Context context = view.getContext();

        loadingBar = view.findViewById(R.id.pbLoading);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.Green, R.color.Orange, R.color.Blue, R.color.Purple);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers(0, 50);
            }
        });

        list = view.findViewById(R.id.list);
        list.setHasFixedSize(true);
        // GridLayoutManager extends LinearLayoutManager, so the single layoutManager field serves
        // both cases in the scroll listener.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
            list.setLayoutManager(layoutManager);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
            list.setLayoutManager(layoutManager);
        }

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward and horizontal-only scrolls never trigger paging.
                if (dy <= 0) {
                    return;
                }

                firstVisible = layoutManager.findFirstVisibleItemPosition();
                totalCount = layoutManager.getItemCount();
                visibleCount = layoutManager.getChildCount();

                // 목록 끝에 닿으면 다음 페이지 로드
                if (canLoadMore && firstVisible + visibleCount >= totalCount) {
                    // Cleared before the request so that later scroll events do not fire duplicate
                    // loads. For example, with 50 items, firstVisible 40 and 12 children, 40 + 12
                    // >= 50, so users are requested from offset 50.
                    canLoadMore = false;
                    loadUsers(totalCount, 50);
                }
            }
        });

        // A second listener, separate from paging, shows the bottom menu when scrolling up and
        // hides it when scrolling down.
        list.addOnScrollListener(new EdgeScrollListener() {
            @Override
            public void onScrollUp() {
                activity.showBottomMenu();
            }

            @Override
            public void onScrollDown() {
                activity.hideBottomMenu();
            }
        });

        adapter = new LiveUserAdapter(users, userClickListener);
        list.setAdapter(adapter);

        view.findViewById(R.id.btRandom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showRandomSearch(-1);
            }
        });

        areaSpinner = view.findViewById(R.id.sp_area);

        final ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.item_spinner_white_text,
                getResources().getStringArray(R.array.area_spinner_values)
        );
        areaAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        areaSpinner.setAdapter(areaAdapter);
        // The listener is attached in a posted Runnable after the starting selection is applied,
        // so setting the initial position does not by itself trigger loadUsers; all three spinners
        // use this pattern.
        areaSpinner.setSelection(0, false);
        areaSpinner.post(new Runnable() {
            @Override
            public void run() {
                areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 clears the area filter to -1; every other position sends the
                        // value 6.
                        areaFilter = position == 0 ? -1 : 6;
                        loadUsers(0, 50);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });

        sortSpinner = view.findViewById(R.id.sp_sort);
        final ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.item_spinner_white_text,
                getResources().getStringArray(R.array.sort_spinner_values)
        );
        sortAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setSelection(0, false);
        sortSpinner.post(new Runnable() {
            @Override
            public void run() {
                sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The sort position is sent to the server unchanged.
                        sortFilter = position;
                        loadUsers(0, 50);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });
        sexSpinner = view.findViewById(R.id.sp_sex);
        final ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.item_spinner_white_text,
                getResources().getStringArray(R.array.live_list_sex)
        );
        sexAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sexSpinner.setAdapter(sexAdapter);
        // Starts on the opposite sex: gender 0 selects position 2 (sexFilter 1), any other gender
        // selects position 1 (sexFilter 0), which matches the position - 1 rule below.
        if (app.myInfo.gender == 0) {
            sexSpinner.setSelection(2, false);
            sexFilter = 1;
        } else {
            sexSpinner.setSelection(1, false);
            sexFilter = 0;
        }
        sexSpinner.post(new Runnable() {
            @Override
            public void run() {
                sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 gives -1 (no filter), position 1 gives 0 and position 2 gives
                        // 1.
                        sexFilter = position - 1;
                        loadUsers(0, 50);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });

        // Sets the bell's starting state; later changes come through onVideoNotificationsChanged.
        int unreadVideoMsg = app.chatManager.getUnreadVideoCallCount();
        mBtNotifications.setImageResource(unreadVideoMsg > 0 ? R.drawable.ic_bell_on : R.drawable.ic_bell_off);
    }

    /**
     * Opens the profile dialog for a tapped user; it is passed to the adapter in setupViews.
     */
    private UserInfoListener userClickListener = new UserInfoListener() {
        @Override
        public void onUserClick(UserInfo user) {
            activity.showOtherProfileDialog(user);
        }
    };

    /**
     * Public no-argument constructor used when the framework re-creates the fragment; arguments
     * come from newInstance.
     */
    public LiveUserFragment() {
    }


    @OnClick
    void onNotifications() {
        activity.replaceFragment(new VideoNotifyListFragment());
    }

    @OnClick
    void onBookmark() {
        Intent intent = new Intent(activity, BookmarkActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If arguments exist without this key, getInt returns 0 and the list falls back to one
            // column.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_user, container, false);
        // Views are bound and app and activity are assigned before setupViews, which uses all of
        // them; the first page is then requested with the default filters set there.
        ButterKnife.bind(this, view);
        app = (MyApplication) getActivity().getApplicationContext();

        activity = (MainActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        activity.setupCustomActionBar(toolbar, true);

        setupViews(view);
        loadUsers(0, 50);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so bell updates arrive only while the
        // fragment is started; setupViews covers the state at creation.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoNotificationsChanged(AppEvents.VideoNotificationsEvent event) {
        // A cleared event turns the bell off without a query; any other event reads the unread
        // video-call count again.
        if (event.cleared) {
            mBtNotifications.setImageResource(R.drawable.ic_bell_off);
        } else {
            int unreadVideoMsg = app.chatManager.getUnreadVideoCallCount();
            mBtNotifications.setImageResource(unreadVideoMsg > 0 ? R.drawable.ic_bell_on : R.drawable.ic_bell_off);
        }
    }
}
