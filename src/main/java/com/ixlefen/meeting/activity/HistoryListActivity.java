/*
 * Screen that lists the signed-in user's point history. On create it sets up a RecyclerView whose
 * adapter shares the histories list, then asks app.net once for the history of app.myInfo.userId.
 * Success replaces the list and toggles the empty text. Failure shows the message as a toast and
 * leaves the list as it was.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.HistoryAdapter;
import com.ixlefen.meeting.data.HistoryInfo;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists my point earnings and spendings, newest first, as the server keeps them.
 */
public class HistoryListActivity extends BaseActivity
{
    private MyApplication app;

    /**
     * The adapter holds this same list, so the list is changed in place and never reassigned.
     */
    private final List<HistoryInfo> histories = new ArrayList<>();
    private HistoryAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_list);
        setTitle(R.string.label_nav_history);

        ActionBar actionBar = getSupportActionBar();
        // The back arrow is shown unconditionally; this screen doesn't call initBaseActivity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The application object holds the network client and the signed-in user's info.
        app = (MyApplication) getApplicationContext();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new HistoryAdapter(histories);
        recyclerView.setAdapter(adapter);
        emptyText = (TextView) findViewById(R.id.tvEmpty);

        loadHistory();
    }

    private void loadHistory()
    {
        app.net.getPointHistory(this, app.myInfo.userId, new Net.NetCallback()
        {
            @Override
            public void onFailure(int code, String message)
            {
                Toast.makeText(HistoryListActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Net.NetResponse response)
            {
                histories.clear();
                // The response is assumed to be a HistoryListResponse, whose list replaces the old
                // rows.
                histories.addAll(((Net.HistoryListResponse) response).list);
                adapter.notifyDataSetChanged();
                // The empty text shows only after a successful answer with no entries.
                emptyText.setVisibility(histories.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up behaves as back, so the screen returns to its caller rather than to a fixed parent.
        onBackPressed();
        return true;
    }
}
