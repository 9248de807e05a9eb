/*
 * Activity with two tab buttons that switch a single container between a bookmarked video-friends
 * list and a moment-friends list. Both fragments are built once in initContent and reused on every
 * switch. Each click handler restyles both button labels, then replaces the container's fragment.
 * The chosen label shows its first word in the primary color, and the other label is all gray. The
 * video tab is shown first.
 */
package com.ixlefen.meeting.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.SpanUtils;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.fragment.BookmarkFriendFragment;
import com.ixlefen.meeting.fragment.MomentFriendsFragment;
import com.miniram.friendlay.R;

public class BookmarkActivity extends BaseActivity {

    /**
     * Created in initContent and kept for the activity's life, so switching tabs reuses the same
     * fragment objects instead of building new ones.
     */
    BookmarkFriendFragment videoFriendsFragment;
    MomentFriendsFragment momentFriendsFragment;
    @BindView(R.id.btVideoFriends)
    Button m_btVideoFriends;

    @BindView(R.id.btMomentFriends)
    Button m_btMomentFriends;

    @BindView(R.id.container)
    FrameLayout m_flContainer;

    private MyApplication app;

    @OnClick(R.id.btVideoFriends)
    void onVideoFriends(){
        // Selected style: the first word is drawn in colorPrimary and the " friends" part in
        // white, while the other button is drawn entirely in 0xFF989898 gray.
        m_btVideoFriends.setText(new SpanUtils().append(getString(R.string.bookmark_video)).setForegroundColor(getResources().getColor(com.fpang.R.color.colorPrimary))
                .append(" "+getString(R.string.bookmark_friends)).setForegroundColor(Color.WHITE).create());

        m_btMomentFriends.setText(new SpanUtils().append(getString(R.string.bookmark_moment)).setForegroundColor(0xFF989898)
                .append(" "+getString(R.string.bookmark_friends)).setForegroundColor(0xFF989898).create());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // replace removes whatever fragment is in the container, so only one list is attached at a
        // time. The fragment must already exist, which initContent guarantees before the first
        // call.
        transaction.replace(R.id.container, videoFriendsFragment);
        transaction.commit();

    }

    @OnClick(R.id.btMomentFriends)
    void onMomentFriends(){
        m_btVideoFriends.setText(new SpanUtils().append(getString(R.string.bookmark_video)).setForegroundColor(0xFF989898)
                .append(" "+getString(R.string.bookmark_friends)).setForegroundColor(0xFF989898).create());

        m_btMomentFriends.setText(new SpanUtils().append(getString(R.string.bookmark_moment)).setForegroundColor(getResources().getColor(com.fpang.R.color.colorPrimary))
                .append(" "+getString(R.string.bookmark_friends)).setForegroundColor(Color.WHITE).create());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.container, momentFriendsFragment);
        transaction.commit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        // Binds the @BindView fields and click handlers; this must come before initContent, which
        // reaches m_btVideoFriends through onVideoFriends.
        ButterKnife.bind(this);

        app = (MyApplication) getApplicationContext();

        initContent();

    }

    public void initContent(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        videoFriendsFragment = BookmarkFriendFragment.newInstance();
        momentFriendsFragment = new MomentFriendsFragment();

        // Called only after both fragments exist; calling it earlier would pass a null fragment to
        // replace.
        onVideoFriends();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up behaves the same as Back.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
