/*
 * Shows one moment and its comments, and lets the viewer comment, like, report, send gift points,
 * add the author as a friend, open photos, and edit or delete their own moment. Server answers
 * that carry a moment with its comments go through showDetail, which builds a fresh
 * MomentListAdapter. Like, unlike and report answers only patch counts on the current moment
 * through updateMoment. onCreate fixes momentId from the extras, and every later request uses it.
 * The adapter reports taps back to this activity through MomentActionListener.
 */
package com.ixlefen.meeting.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.MomentListAdapter;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.CommentInfo;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.FriendActionDialog;
import com.ixlefen.meeting.dialog.GiftDialog;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.miniram.friendlay.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One moment with its comments (MomentListAdapter) and a box to write a comment. Extras:
 * "moment_info" (a MomentInfo, shown at once) or "moment_id". The detail is loaded again each time
 * the screen shows, so an edit made in CreateMomentActivity appears on return.
 */
public class MomentDetailActivity extends BaseActivity implements MomentListAdapter.MomentActionListener
{
    /** The gift amounts MomentListAdapter has icons for. */
    private static final int[] GIFT_POINTS = {100, 300, 500, 1000};

    private MyApplication app;
    private ListView listView;
    private ProgressBar loadingBar;
    private EditText commentEdit;

    /**
     * This is replaced on each showDetail. notifyDataSetChanged always goes to the current
     * instance.
     */
    private MomentListAdapter adapter;
    /**
     * Stays null until a moment is first shown. The load failure path uses null to decide to close
     * the screen.
     */
    private MomentInfo moment;
    /**
     * Holds 0 if neither extra is given.
     */
    private int momentId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.moment_detail_title);

        app = (MyApplication) getApplicationContext();

        listView = (ListView) findViewById(R.id.lvMoment);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        commentEdit = (EditText) findViewById(R.id.etComment);
        findViewById(R.id.btSendComment).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendComment();
            }
        });

        MomentInfo given = (MomentInfo) getIntent().getSerializableExtra("moment_info");
        if (given != null)
        {
            momentId = given.id;
            // Shows the passed moment with no comments, so the screen has content before the load
            // started in onResume returns the thread.
            showDetail(given, new ArrayList<CommentInfo>());
        }
        else
        {
            momentId = getIntent().getIntExtra("moment_id", 0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after onCreate and again on every return from another screen.
        loadDetail();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        // onBackPressed has already closed the screen; the superclass result is passed on.
        return super.onSupportNavigateUp();
    }

    private void loadDetail()
    {
        // Shown until either callback hides it.
        loadingBar.setVisibility(View.VISIBLE);
        // The viewer is identified by userId here, while commenting and deleting send the token.
        app.net.getMomentDetail(this, app.myInfo.userId, momentId, new Net.NetCallback()
        {
            @Override
            public void onSuccess(Net.NetResponse response)
            {
                loadingBar.setVisibility(View.GONE);
                Net.MomentDetailResponse result = (Net.MomentDetailResponse) response;
                // Replaces both the moment and its comments with the server's copy.
                showDetail(result.moment, result.comments);
            }

            @Override
            public void onFailure(int code, String message)
            {
                loadingBar.setVisibility(View.GONE);
                Toast.makeText(MomentDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                // Nothing to show without the moment.
                if (moment == null)
                    finish();
            }
        });
    }

    /**
     * The adapter keeps the moment it is given, so a newly loaded moment gets a new adapter; the
     * scroll position stays.
     */
    private void showDetail(MomentInfo detail, ArrayList<CommentInfo> comments)
    {
        moment = detail;
        // The position is read before the adapter swap and restored after it, because a list given
        // a new adapter starts at the top again.
        int first = listView.getFirstVisiblePosition();
        adapter = new MomentListAdapter(this, moment, comments, this);
        listView.setAdapter(adapter);
        listView.setSelection(first);
    }

    /**
     * Takes the counts and my like from an answer into the shown moment and redraws the header.
     */
    private void updateMoment(MomentInfo changed)
    {
        // Only these four fields are taken over. Text, images and author stay as last loaded.
        moment.isLiked = changed.isLiked;
        moment.likeCount = changed.likeCount;
        moment.replyCount = changed.replyCount;
        moment.reportCount = changed.reportCount;
        adapter.notifyDataSetChanged();
    }

    private void sendComment()
    {
        // The text is sent as typed, without trimming, together with the token.
        app.net.addComment(this, app.myInfo.token, momentId, commentEdit.getText().toString(), new Net.NetCallback()
        {
            @Override
            public void onSuccess(Net.NetResponse response)
            {
                Net.MomentDetailResponse result = (Net.MomentDetailResponse) response;
                // The box is cleared and the keyboard hidden only on success, so a failed send
                // keeps the text for another try.
                commentEdit.setText("");
                KeyboardUtils.hideKeyboard(MomentDetailActivity.this);
                showDetail(result.moment, result.comments);
                // Scrolls to the last row of the new adapter. This overrides the position that
                // showDetail restored.
                listView.setSelection(adapter.getCount() - 1);
            }

            @Override
            public void onFailure(int code, String message)
            {
                Toast.makeText(MomentDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * These extras are the ones ImageViewActivity reads. selectedId is the index of the first page
     * shown.
     */
    private void openImageViewer(ArrayList<String> urls, int selectedId)
    {
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", urls);
        intent.putExtra("selected_id", selectedId);
        startActivity(intent);
    }

    // ==============================================================
    // MomentActionListener
    // ==============================================================

    @Override
    public void onUserProfileClick(MomentInfo moment)
    {
        // Tapping one's own name opens nothing.
        if (moment.user.userId != app.myInfo.userId)
            UserProfileDialog.newInstance(this, moment.user).show(getSupportFragmentManager(), null);
    }

    /**
     * The button on one's own comment; the code gives it no action.
     */
    @Override
    public void onMyCommentClick(CommentInfo comment)
    {
    }

    @Override
    public void onMomentImageClick(MomentInfo moment, int photoIndex)
    {
        // The image array is copied into an ArrayList, because the Intent extra takes an
        // ArrayList<String>. The viewer then opens on the tapped photo.
        openImageViewer(new ArrayList<>(Arrays.asList(moment.images)), photoIndex);
    }

    @Override
    public void onSendNoteClick(UserInfo userInfo)
    {
        new FriendActionDialog(this, userInfo).show();
    }

    @Override
    public void onUserIconClick(String profileImage)
    {
        // A one-page viewer for the profile picture, opened at index 0.
        ArrayList<String> urls = new ArrayList<>();
        urls.add(profileImage);
        openImageViewer(urls, 0);
    }

    @Override
    public void onDeleteMomentClick(final MomentInfo moment)
    {
        // The delete request is sent only after the confirm button in MessageDialog is pressed.
        MessageDialog.show(this, getString(R.string.common_confirm_title), getString(R.string.moment_remove_confirm),
                getString(R.string.common_confirm_yes), getString(R.string.common_confirm_no), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                app.net.deleteMoment(MomentDetailActivity.this, app.myInfo.token, moment.id, new Net.NetCallback()
                {
                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        Toast.makeText(MomentDetailActivity.this, R.string.moment_removed, Toast.LENGTH_SHORT).show();
                        // The moment no longer exists, so the screen closes rather than reloading.
                        finish();
                    }

                    @Override
                    public void onFailure(int code, String message)
                    {
                        Toast.makeText(MomentDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onEditMomentClick(MomentInfo moment)
    {
        Intent intent = new Intent(this, CreateMomentActivity.class);
        // The moment travels as a Serializable extra under the same "moment_info" key this screen
        // reads.
        intent.putExtra("moment_info", moment);
        startActivity(intent);
    }

    @Override
    public void onLikeClick(MomentInfo moment)
    {
        // Both like and unlike answer through momentCallback, which patches the counts in place
        // instead of reloading the comments.
        app.net.likeMoment(this, app.myInfo.userId, moment.id, momentCallback);
    }

    @Override
    public void onUnlikeClick(MomentInfo moment)
    {
        app.net.unlikeMoment(this, app.myInfo.userId, moment.id, momentCallback);
    }

    /** Like and unlike answer with the changed moment. */
    private final Net.NetCallback momentCallback = new Net.NetCallback()
    {
        @Override
        public void onSuccess(Net.NetResponse response)
        {
            // Throws ClassCastException if the answer is not a MomentResponse.
            updateMoment(((Net.MomentResponse) response).moment);
        }

        @Override
        public void onFailure(int code, String message)
        {
            Toast.makeText(MomentDetailActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onReportClick(final MomentInfo moment)
    {
        // The author's nickname is formatted into the confirm message.
        MessageDialog.show(this, getString(R.string.moment_report_title), String.format(getString(R.string.moment_report_msg), moment.user.nickname),
                getString(R.string.user_report_yes), getString(R.string.user_report_no), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The reason is the fixed text "moment report". The answer carries the moment with
                // its updated reportCount.
                app.net.reportMoment(MomentDetailActivity.this, app.myInfo.userId, moment.id, "moment report", new Net.NetCallback()
                {
                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        updateMoment(((Net.MomentResponse) response).moment);
                        Toast.makeText(MomentDetailActivity.this, R.string.user_report_completed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int code, String message)
                    {
                        Toast.makeText(MomentDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Choose the amount, confirm it in a GiftDialog, then send it.
     */
    @Override
    public void onGiftClick(final MomentInfo moment)
    {
        // Labels are built in the same order as GIFT_POINTS, so the tapped index maps straight
        // back to the amount. For example, the third item sends 500.
        String[] items = new String[GIFT_POINTS.length];
        for (int i = 0; i < GIFT_POINTS.length; i++)
            items[i] = getString(R.string.moment_gift_item, GIFT_POINTS[i]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.moment_gift_select);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                confirmGift(moment, GIFT_POINTS[which]);
            }
        });
        AlertDialog dialog = builder.create();
        // Tapping outside closes the list, and no gift is sent.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void confirmGift(final MomentInfo moment, final int point)
    {
        // A second confirmation shows the amount and the author's nickname. Nothing is sent unless
        // its send button is pressed.
        GiftDialog.show(this, getString(R.string.moment_gift_title), getString(R.string.moment_gift_msg, point, moment.user.nickname),
                getString(R.string.moment_gift_send), getString(R.string.common_confirm_no), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                app.net.giftMoment(MomentDetailActivity.this, app.myInfo.userId, moment.id, point, new Net.NetCallback()
                {
                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        Net.NetResult result = (Net.NetResult) response;
                        // The new balance returned by the server goes into myInfo and is posted as
                        // PointUpdatedEvent, so subscribers that show points can refresh.
                        app.myInfo.point = result.point;
                        EventBus.getDefault().post(new AppEvents.PointUpdatedEvent(result.point));
                        Toast.makeText(MomentDetailActivity.this, R.string.moment_gift_completed, Toast.LENGTH_SHORT).show();
                        // The gift comment is in the thread now.
                        loadDetail();
                    }

                    @Override
                    public void onFailure(int code, String message)
                    {
                        Toast.makeText(MomentDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, null);
    }

    /**
     * Adds or removes the author as a friend, as the profile card does; one added here is a moment
     * friend, as from the moment list.
     */
    @Override
    public void onFriendClick(MomentInfo moment)
    {
        // The current friend state decides whether this tap removes or adds.
        if (app.chatManager.isFriend(moment.user))
        {
            app.chatManager.removeFriend(moment.user);
            Toast.makeText(this, R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();
        }
        else
        {
            app.chatManager.addFriend(moment.user, true);
            Toast.makeText(this, R.string.dialog_profile_04, Toast.LENGTH_SHORT).show();
        }
        // Redraws the list so the friend button shows the new state.
        adapter.notifyDataSetChanged();
    }
}
