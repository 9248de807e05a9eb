/*
 * Shows the user's recent conversations from the app's chat manager as a scrolling list, one row
 * per recent message. Each row offers a note dialog or a profile dialog for the message's user.
 * onCreateView gets the application object, builds the list in initViews and then loads the first
 * page of 50. Later pages of 50 are appended when a downward scroll reaches the end of the list.
 * The friends list is shared with the adapter, so loadFriends changes it in place and then
 * notifies the adapter.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.BookmarkFriendRecyclerViewAdapter;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.dialog.FriendActionDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.miniram.friendlay.R;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class BookmarkFriendFragment extends Fragment {

    /**
     * Set in onCreateView before initViews and the first loadFriends call; loadFriends reads
     * chatManager through it, so no load may run before this assignment.
     */
    MyApplication app;

    /**
     * Scroll metrics, refreshed on each downward scroll and read only inside the scroll listener.
     */
    int visibleItemCount;
    int firstVisibleItem;
    int totalItemCount;
    LinearLayoutManager layoutManager;

    /**
     * Only ever 1 here, so initViews takes the LinearLayoutManager branch.
     */
    private int columnCount = 1;
    private ProgressBar loadingBar;

    RecyclerView recyclerView;
    BookmarkFriendRecyclerViewAdapter adapter;
    /**
     * The scroll listener sets this to false before it requests a page, so further scroll events
     * cannot request the same page again; loadFriends then sets it again from the size of the
     * returned page.
     */
    private boolean hasMore = true;
    /**
     * The same list instance is given to the adapter and is never replaced, only cleared and
     * appended to, so the adapter keeps seeing its contents.
     */
    ArrayList<RecentMessageInfo> friends = new ArrayList<>();
    private BookmarkFriendRecyclerViewAdapter.OnFriendActionListener friendActionListener =
            new BookmarkFriendRecyclerViewAdapter.OnFriendActionListener() {
        @Override
        public void onItemClick(RecentMessageInfo info) {

        }

        @Override
        public void onSendNoteClick(RecentMessageInfo info) {
            // The note action opens FriendActionDialog for the user of the row's last message.
            FriendActionDialog dialog = new FriendActionDialog(getContext(), info.lastMessage.user);
            dialog.show();
        }

        @Override
        public void onSendVideoClick(RecentMessageInfo info) {
            // Shown through the child fragment manager, so the dialog belongs to this fragment.
            UserProfileDialog dialog = UserProfileDialog.newInstance(getActivity(), info.lastMessage.user);
            dialog.show(getChildFragmentManager(), null);
        }
    };


    /**
     * Android recreates fragments through this no-argument constructor, so it must stay public and
     * empty.
     */
    public BookmarkFriendFragment() {
    }


    public static BookmarkFriendFragment newInstance() {
        BookmarkFriendFragment fragment = new BookmarkFriendFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reads synchronously from chatManager, with no network call. Offset 0 replaces the list, and
     * any other offset appends. A full page means there may be more.
     */
    private void loadFriends(final int start, final int count) {
        // Offset 0 comes from onCreateView and clears old rows; a scroll load such as
        // loadFriends(50, 50) keeps the first 50 rows and appends after them.
        if (start == 0) {
            friends.clear();
        }
        ArrayList<RecentMessageInfo> temps = app.chatManager.getRecentMessages(start, count);
        // Example: 50 requested and 50 returned gives true; 23 returned gives false and stops
        // scroll loading. An exactly full last page leaves it true, so the next load returns 0
        // rows and then sets it to false.
        hasMore = temps.size() == count;
        friends.addAll(temps);

        adapter.notifyDataSetChanged();
    }


    // ===============================================================
    // General
    // ===============================================================
    private void initViews(View view) {
        Context context = view.getContext();

        // Hide loading bar
        loadingBar = (ProgressBar)view.findViewById(R.id.pbLoading);
        loadingBar.setVisibility(View.GONE);

        // Load friends to the list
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
                    // Example: first visible position 40, 10 visible children and 50 items gives
                    // 50 >= 50, so the next page is requested from offset 50, the current item
                    // count.
                    if (hasMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        hasMore = false;
                        loadFriends(totalItemCount, 50);
                    }
                }
            }
        });


        adapter = new BookmarkFriendRecyclerViewAdapter(friends, friendActionListener);
        recyclerView.setAdapter(adapter);
    }


    // ===============================================================
    // Callbacks
    // ===============================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark_friend, container, false);
        app = (MyApplication)getActivity().getApplicationContext();

        initViews(view);

        // Must come after initViews, because loadFriends notifies the adapter that initViews
        // creates.
        loadFriends(0, 50);

        return view;
    }

}
