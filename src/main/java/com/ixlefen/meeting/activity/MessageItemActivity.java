/*
 * Shows a one-to-one chat screen with the user passed in the launching intent. It sends text,
 * image and emoticon messages over the app's XMPP client and receives them back through its
 * listener callbacks and an EventBus subscription. Every change to the shared `messages` list is
 * followed by `rebuildMessageList`, which rebuilds `displayMessages` with date separators, and
 * then by `notifyDataSetChanged` so the adapter redraws. `onCreate` has to run `initMessages`
 * before `initViews`, because the adapter and scroll target it builds are used when the list view
 * is set up. The listeners, EventBus registration and `app.openChatUserId` set in `onCreate` are
 * undone in `onDestroy`.
 */
package com.ixlefen.meeting.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.MessageAdapter;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.FriendActionDialog;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.MessageDropdownMenuFragment;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FileUtils;
import com.ixlefen.meeting.utils.ImagePicker;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.xmpp.XmppChatListener;
import com.ixlefen.meeting.xmpp.XmppMessageListener;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 
 * 개별 메시지 액티비티
 *
 */
public class MessageItemActivity extends BaseActivity implements MessageAdapter.MessageActionListener, ImagePicker.ImageCallback, XmppChatListener, XmppMessageListener {

    /**
     * Application object, cast from `getApplicationContext()` in `onCreate`; it supplies the chat
     * manager, XMPP client, network layer and own profile used throughout.
     */
    private MyApplication app;

    /**
     * Chat partner, read from the `user_info` intent extra; every incoming callback compares its
     * sender's `userId` with this one and drops messages from anyone else.
     */
    private UserInfo user;
    /**
     * Raw message history in arrival order, without date separators; initially taken from
     * `chatManager.getMessages(user)`.
     */
    private ArrayList<MessageInfo> messages = new ArrayList<>();
    /**
     * List backing `messageAdapter`, holding separators plus messages. After the adapter is
     * created it is only cleared and refilled in place, never reassigned, so the adapter keeps
     * pointing at the live data.
     */
    private ArrayList<MessageInfo> displayMessages = new ArrayList<>();

    private ListView noteList;
    private MessageAdapter messageAdapter;
    /**
     * Index in `displayMessages` to scroll to on open; -1 when the list is empty.
     */
    private int scrollTargetIndex;

    private Button sendButton;
    private EditText messageInput;
    private TextView moreButton;

    private ProgressBar loadingBar;

    private ImagePicker photoPermissionHelper;
    /**
     * Local path of the last picked photo; it is deleted in `onDestroy`.
     */
    private String selectedImagePath = null;

    /**
     * Tracks whether the dropdown fragment was added, so the action bar button can toggle between
     * `showDropdown` and `hideDropdown`.
     */
    private boolean dropdownShown = false;

    private LinearLayout emoticonPanel;
    private EmoticonPagerAdapter emoticonPagerAdapter;
    private ViewPager emoticonPager;
    private CirclePageIndicator pageIndicator;

    /**
     * Stays null until `loadEmoticons` succeeds; the pager adapter that reads it is created only
     * after that.
     */
    private ArrayList<String> emoticonUrls;

    private RelativeLayout emoticonViewPanel;
    private ImageView emoticonPreview;
    /**
     * URL of the emoticon tapped in the pager; reset to "" when the preview is closed, the
     * emoticon is sent or back is pressed.
     */
    private String selectedEmoticonUrl;

    /**
     * Creates the photo picker, loads the history and builds the adapter. It must run before
     * `initViews`, which attaches `messageAdapter` and reads `scrollTargetIndex`.
     */
    private void initMessages() {
        photoPermissionHelper = new ImagePicker(this, this);
        photoPermissionHelper.setCropSquare(false);

        // The list returned here is the one later appended to and cleared by the send and receive
        // paths.
        messages = app.chatManager.getMessages(user);

        // A fresh list is allowed here only because the adapter does not exist yet.
        displayMessages = new ArrayList<>();

        rebuildMessageList();

        messageAdapter = new MessageAdapter(MessageItemActivity.this, displayMessages, this);

        // Scroll to the first unread text message, or to the end if there is none
        scrollTargetIndex = displayMessages.size() - 1;
        // If there is no unread text message the end index stays in place; with an empty history
        // it is -1, which `initViews` skips.
        for (int i = 0; i < displayMessages.size(); i++) {
            if (displayMessages.get(i).type == MessageInfo.TYPE_TEXT && displayMessages.get(i).status == MessageInfo.MessageStatus.MessageStatus_Unread) {
                scrollTargetIndex = i;
                break;
            }
        }
    }

    /**
     * Finds the views and wires their listeners. It depends on `messageAdapter` and
     * `scrollTargetIndex` from `initMessages`.
     */
    private void initViews() {
        noteList = (ListView) findViewById(R.id.lvNoteList);
        noteList.setAdapter(messageAdapter);

        messageInput = (EditText) findViewById(R.id.etMsg);
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping or focusing the input hides the emoticon grid, so the keyboard and the
                // grid never show together.
                emoticonPanel.setVisibility(View.GONE);
            }
        });

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focus listener fires for both gaining and losing focus; only gaining focus
                // hides the panel.
                if (v == messageInput) {
                    if (hasFocus) {
                        emoticonPanel.setVisibility(View.GONE);
                    }
                }
            }
        });

        moreButton = (TextView) findViewById(R.id.btMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the photo source dialog opens.
                KeyboardUtils.hideKeyboard(MessageItemActivity.this);
                showPhotoPicker();
            }
        });

        sendButton = (Button) findViewById(R.id.btSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible preview panel is what decides the send type: while an emoticon is
                // previewed the send button sends it, otherwise it sends the typed text.
                if (emoticonViewPanel.getVisibility() == View.VISIBLE) {
                    sendEmoticonMessage();
                } else {
                    sendTextMessage();
                }
            }
        });

        findViewById(R.id.btVideoCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button opens the partner's profile dialog, the same action as the
                // dropdown's video call entry.
                UserProfileDialog.newInstance(MessageItemActivity.this, user).show(getSupportFragmentManager(), null);
            }
        });

        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        loadingBar.setVisibility(View.GONE);

        // Scrolling happens before the emoticon views below are looked up; both calls together
        // move the list to the target row.
        if (scrollTargetIndex > -1) {
            noteList.smoothScrollToPosition(scrollTargetIndex);
            noteList.setSelection(scrollTargetIndex);
        }

        emoticonPanel = (LinearLayout) findViewById(R.id.llEmoticon);
        emoticonPanel.setVisibility(View.GONE);
        emoticonPager = (ViewPager) findViewById(R.id.container);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        findViewById(R.id.btEmoticon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(MessageItemActivity.this);
                // Toggles the emoticon grid: GONE becomes VISIBLE, anything else becomes GONE.
                emoticonPanel.setVisibility(emoticonPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        emoticonViewPanel = (RelativeLayout) findViewById(R.id.rlEmoticonView);
        emoticonViewPanel.setVisibility(View.GONE);
        emoticonPreview = (ImageView) findViewById(R.id.ivEmoticonVeiw);
        findViewById(R.id.tvEmoticonViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the preview clears the selection, so the next send goes back to the text
                // path.
                selectedEmoticonUrl = "";
                emoticonViewPanel.setVisibility(View.GONE);
            }
        });
    }

    private void showPhotoPicker() {
        // A partner with userId 0 cannot receive photos; the text and emoticon send paths apply
        // the same check and toast.
        if (user.userId == 0) {
            Toast.makeText(this, R.string.msg_input_chat_admin, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_select_photo);
        builder.setItems(R.array.photo_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 of `R.array.photo_select` starts the camera flow and any other item
                // starts the gallery flow. The picker checks permissions first, and results come
                // back through `onRequestPermissionsResult` and `onActivityResult`.
                if (which == 0) {
                    photoPermissionHelper.checkCameraPermissions();
                } else {
                    photoPermissionHelper.checkGalleryPermissions();
                }

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Adds the menu fragment over `flContent` and records it on the back stack.
     */
    private void showDropdown() {
        dropdownShown = true;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.flContent, MessageDropdownMenuFragment.newInstance(user), "dropdown_menu");
        // The back stack entry is what lets `hideDropdown` remove the fragment with
        // `popBackStack`, and lets the system back button close it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // =========================================================================
    // Actions

    private void sendTextMessage() {
        if (user.userId == 0) {
            Toast.makeText(this, R.string.msg_input_chat_admin, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only an empty string is rejected; input made only of spaces passes and is sent.
        if (messageInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
            return;
        }

        String text = messageInput.getText().toString();
        // The message is shown and stored only after the XMPP send reports success; on failure the
        // typed text stays in the input so it can be resent.
        if (!app.xmppClient.sendText(user, text)) {
            Toast.makeText(this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // `true` marks the message as outgoing, and own messages are created already read.
        MessageInfo newMessage = new MessageInfo(user, MessageInfo.TYPE_TEXT, true, text, AppUtils.getCurrentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read);
        messages.add(newMessage);
        // The whole display list is rebuilt on every new message, so separators stay correct when
        // the date rolls over.
        rebuildMessageList();
        messageAdapter.notifyDataSetChanged();

        // Stored through the chat manager after the screen is updated.
        app.chatManager.addMessage(newMessage);

        messageInput.setText("");
    }

    /**
     * Uploads the picked photo and, once the server returns its URL, sends that URL as an image
     * message.
     */
    private void sendImageMessage() {
        ArrayList<String> files = new ArrayList<>();
        // An empty or null path gives an empty file array rather than an exception.
        if (!StringUtils.isEmpty(selectedImagePath))
            files.add(selectedImagePath);

        app.net.uploadFiles(this, 3, files.toArray(new String[files.size()]), new Net.NetCallback() {
            @Override
            public void onFailure(int nResultCode, String szResultMsg) {
                Toast.makeText(MessageItemActivity.this, szResultMsg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Net.NetResponse oNetResponse) {
                Net.UploadResponse oRes = (Net.UploadResponse) oNetResponse;

                // Only the first returned URL is used, because at most one file is uploaded.
                if (!app.xmppClient.sendImage(user, oRes.urls.get(0))) {
                    Toast.makeText(MessageItemActivity.this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Created only after both the upload and the XMPP send succeed, so a failed step
                // leaves no local message.
                MessageInfo newMessage = new MessageInfo(user, MessageInfo.TYPE_IMAGE, true, oRes.urls.get(0), AppUtils.getCurrentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read);
                messages.add(newMessage);
                rebuildMessageList();
                messageAdapter.notifyDataSetChanged();

                app.chatManager.addMessage(newMessage);
            }
        });
    }

    /**
     * Reached only while the preview panel is visible, which happens after an emoticon was tapped
     * and `selectedEmoticonUrl` was set.
     */
    private void sendEmoticonMessage() {
        if (user.userId == 0) {
            Toast.makeText(this, R.string.msg_input_chat_admin, Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedEmoticonUrl.isEmpty()) {
            Toast.makeText(this, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!app.xmppClient.sendEmoticon(user, selectedEmoticonUrl)) {
            Toast.makeText(this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        MessageInfo newMessage = new MessageInfo(user, MessageInfo.TYPE_EMOTICON, true, selectedEmoticonUrl, AppUtils.getCurrentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read);
        messages.add(newMessage);
        rebuildMessageList();
        messageAdapter.notifyDataSetChanged();

        app.chatManager.addMessage(newMessage);

        // Clearing the selection and hiding the panel sends the next tap of the send button back
        // to the text path.
        selectedEmoticonUrl = "";
        emoticonViewPanel.setVisibility(View.GONE);
    }

    // Rebuilds the displayed list, inserting a date separator before the first message of each day
    private void rebuildMessageList() {
        // Clearing in place, instead of allocating a new list, keeps the adapter's reference
        // valid.
        displayMessages.clear();

        Calendar calendar = Calendar.getInstance();
        int nLastDay = -1;
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo item = messages.get(i);

            // `regDate` is expected as "yyyy-MM-dd HH:mm:ss"; the separator built from it gets the
            // same raw string.
            DateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                calendar.setTime(dtFormat.parse(item.regDate));
            } catch (ParseException e) {
                // An unparsable date is treated as the current time, so the message is grouped
                // under today.
                calendar.setTime(new Date());
            }
            // Day key is year * 1000 + day of year. `DAY_OF_YEAR` never exceeds 366, so keys from
            // different years never collide; day 45 of year Y gives Y*1000+45.
            int day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

            // The first message always gets a separator. Setting `nLastDay` here stops the check
            // below from adding a second one.
            if (nLastDay == -1) {
                nLastDay = day;
                displayMessages.add(new MessageInfo(item.regDate));
            }

            // A separator goes in whenever the date differs from the previous message's.
            // For days 5, 5, 6 the result is: separator, message, message, separator, message.
            if (nLastDay != day) {
                displayMessages.add(new MessageInfo(item.regDate));
            }

            // The real message always follows any separator inserted for it.
            displayMessages.add(item);
            nLastDay = day;
        }
    }

    // =========================================================================
    // Callbacks

    public void hideDropdown() {
        // The flag is cleared even when the back stack is empty, so the toggle button stays
        // consistent.
        dropdownShown = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
    }

    /**
     * Handles a selection from the dropdown; every branch ends by closing the dropdown at the
     * bottom.
     */
    public void onMenuItemSelected(int menuId) {
        switch (menuId) {
            case R.id.btMsgSend: {
                FriendActionDialog dialog = new FriendActionDialog(MessageItemActivity.this, user);
                dialog.show();
                break;
            }

            case R.id.btVideoCall: {
                UserProfileDialog.newInstance(this, user).show(getSupportFragmentManager(), null);
                break;
            }

            case R.id.btAddFriend: {
                // Acts as a toggle: adds a friend if not one yet, otherwise removes them; only
                // adding shows a toast.
                if (!app.chatManager.isFriend(user)) {
                    app.chatManager.addFriend(user, false);
                    Toast.makeText(this, R.string.message_item_friend_add_toast, Toast.LENGTH_SHORT).show();
                } else {
                    app.chatManager.removeFriend(user);
                }
                break;
            }

            case R.id.btUserBlock: {
                // Same toggle pattern for blocking; only blocking shows a toast.
                if (!app.chatManager.isBlocked(user)) {
                    app.chatManager.blockUser(user);
                    Toast.makeText(this, R.string.message_item_block_add_toast, Toast.LENGTH_SHORT).show();
                } else {
                    app.chatManager.unblockUser(user);
                }
                break;
            }

            case R.id.btMsgDelete: {
                MessageDialog.show(this, R.string.message_item_delete_title,
                                   R.string.message_item_delete_desc, R.string.common_confirm_yes, R.string.common_confirm_no,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Runs only after the user confirms. Stored messages are deleted
                                // first, then both local lists are emptied and the adapter is
                                // refreshed.
                                app.chatManager.deleteMessages(user);

                                messages.clear();
                                displayMessages.clear();

                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                break;
            }

            case R.id.btReport: {
                MessageDialog.show(this, getString(R.string.user_report_title),
                                   String.format(getString(R.string.user_report_msg), user.nickname),
                                   getString(R.string.user_report_yes), getString(R.string.user_report_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the partner from the own `userId` after confirmation, and shows
                        // the server's message on failure.
                        app.net.reportUser(MessageItemActivity.this, true, app.myInfo.userId, user.userId, "user profile report", "", new Net.NetCallback() {
                            @Override
                            public void onFailure(int nResultCode, String szResultMsg) {
                                Toast.makeText(MessageItemActivity.this, szResultMsg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Net.NetResponse oNetResponse) {
                                Toast.makeText(MessageItemActivity.this, R.string.user_report_completed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                break;
            }
        }

        // Runs after every case, including ids that match no case.
        hideDropdown();
    }

    @Override
    public void onTranslate(MessageInfo message) {
        // Translation is only answered with a not-implemented toast.
        Toast.makeText(this, R.string.common_not_implemented_yet, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTextReceived(UserInfo sender, String szText) {
        // Messages from other chats are ignored here; the same sender filter guards the image,
        // emoticon and clear callbacks.
        if (sender.userId != user.userId)
            return;

        // `false` marks an incoming message. It is shown as read because this chat is open, and it
        // is not passed to the chat manager from here.
        messages.add(new MessageInfo(sender, MessageInfo.TYPE_TEXT, false, szText, AppUtils.getCurrentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read));
        rebuildMessageList();
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImagePicked(String szImagePath) {
        // Keeps the path so `sendImageMessage` can upload it and `onDestroy` can delete the file.
        selectedImagePath = szImagePath;
        sendImageMessage();
    }

    @Override
    public void onImageClick(String szImageUrl) {
        // The viewer receives a one-item list with index 0 selected.
        ArrayList<String> images = new ArrayList<>();
        images.add(szImageUrl);

        openImageViewer(images, 0);
    }

    @Override
    public void onImageReceived(UserInfo sender, String szImageUrl) {
        if (sender.userId != user.userId)
            return;

        messages.add(new MessageInfo(sender, MessageInfo.TYPE_IMAGE, false, szImageUrl, AppUtils.getCurrentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read));
        rebuildMessageList();
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEmoticonReceived(UserInfo sender, String szEmoticonUrl) {
        if (sender.userId != user.userId)
            return;

        messages.add(new MessageInfo(sender, MessageInfo.TYPE_EMOTICON, false, szEmoticonUrl, AppUtils.getCurrentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read));
        rebuildMessageList();
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChatCleared(UserInfo sender, String szEmoticonUrl) {
        if (sender.userId != user.userId)
            return;

        // The partner cleared the chat: the history is emptied locally and a toast names them.
        messages.clear();
        rebuildMessageList();
        messageAdapter.notifyDataSetChanged();
        Toast.makeText(this, String.format(getString(R.string.message_item_deleted), user.nickname), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens `ImageViewActivity` with the list under `image_list` and the starting index under
     * `selected_id`.
     */
    public void openImageViewer(ArrayList<String> oImageList, int nSelected) {
        Intent intent = new Intent(this, ImageViewActivity.class);

        intent.putStringArrayListExtra("image_list", oImageList);
        intent.putExtra("selected_id", nSelected);

        startActivity(intent);
    }

    // =========================================================================
    // Overrides

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the camera or gallery result can reach the picker, which then calls
        // `onImagePicked`.
        photoPermissionHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the emoticon grid together with its preview and selection; only when
        // the grid is hidden does the activity handle back normally.
        if (emoticonPanel.getVisibility() == View.VISIBLE) {
            emoticonPanel.setVisibility(View.GONE);
            emoticonViewPanel.setVisibility(View.GONE);
            selectedEmoticonUrl = "";
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_item);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar mActionBar = getSupportActionBar();
        RelativeLayout actionbar_layout = (RelativeLayout) View.inflate(this, R.layout.custom_action_bar_message_item, null);

        mActionBar.setCustomView(actionbar_layout);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);

        actionbar_layout.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        actionbar_layout.findViewById(R.id.btDropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropdownShown) {
                    hideDropdown();
                } else {
                    showDropdown();
                }
            }
        });

        app = (MyApplication) getApplicationContext();
        // The title below combines nickname, a gender label (0 means male, anything else female),
        // age and the distance from the own profile.
        user = (UserInfo) getIntent().getSerializableExtra("user_info");
        ((TextView) actionbar_layout.findViewById(R.id.tvTitle)).setText(String.format("%s (%s%d%s, %s)", user.nickname, getString(user.gender == 0 ? R.string.common_sex_male : R.string.common_sex_female), user.age, getString(R.string.common_age), app.myInfo.getDistance(user)));

        // Registered before the message lists exist; `onMsgBoxUpdated` checks `messages` for null.
        EventBus.getDefault().register(this);

        initMessages();
        initViews();

        // Listeners are added only after the adapter and views exist, because every callback
        // touches them.
        registerChatListeners();

        // The emoticon list loads asynchronously, so the pager stays empty until the response
        // arrives.
        loadEmoticons();

        // Marks this partner's chat as open in the application state; `onDestroy` resets it to 0.
        app.openChatUserId = user.userId;
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in `onCreate`.
        EventBus.getDefault().unregister(this);
        app.openChatUserId = 0;

        // Removes the local copy of the last picked photo.
        FileUtils.deleteFile(selectedImagePath);

        unregisterChatListeners();

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgBoxUpdated(AppEvents.MsgBoxUpdateEvent event) {
        // Events without a message or a user are ignored, as are events for other partners.
        if (event.message != null && event.message.user != null) {
            if (event.message.user.userId != user.userId)
                return;

            // Types below `TYPE_CLEARED` are appended as messages, `TYPE_CLEARED` empties the
            // chat, and larger types are ignored.
            if (event.message.type < MessageInfo.TYPE_CLEARED) {
                if (messages != null) {
                    messages.add(event.message);
                    rebuildMessageList();
                    messageAdapter.notifyDataSetChanged();
                }
            } else if (event.message.type == MessageInfo.TYPE_CLEARED) {
                if (messages != null) {
                    messages.clear();
                    rebuildMessageList();
                    messageAdapter.notifyDataSetChanged();
                }

                Toast.makeText(this, String.format(getString(R.string.message_item_deleted), user.nickname), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the picker, which continues the camera or gallery flow started
        // in `showPhotoPicker`.
        photoPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the up button through the custom back handling, so an open emoticon panel closes
        // first.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Pages the emoticon grid, eight cells per page, reading `emoticonUrls` from the outer
     * activity.
     */
    private class EmoticonPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public EmoticonPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Fills one cell: an existing index loads the image and makes it tappable; an index past
         * the end hides the cell.
         */
        private void loadEmoticon(ImageView imageView, int idx) {
            if (emoticonUrls.size() > idx) {
                String url = emoticonUrls.get(idx);
                ImageLoader.getInstance().displayImage(url, imageView);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping selects the URL and previews the drawable already shown in the
                        // cell; this visible preview then switches the send button to the emoticon
                        // path.
                        selectedEmoticonUrl = url;
                        emoticonPreview.setImageDrawable(imageView.getDrawable());
                        emoticonViewPanel.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        // Each page shows up to 8 emoticons
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = inflater.inflate(R.layout.fragment_emoticon, null);

            // Page n covers indices n*8 to n*8+7; page 2 starts at 16.
            int base = position * 8;
            loadEmoticon((ImageView) layout.findViewById(R.id.imageView1), base + 0);
            loadEmoticon((ImageView) layout.findViewById(R.id.imageView2), base + 1);
            loadEmoticon((ImageView) layout.findViewById(R.id.imageView3), base + 2);
            loadEmoticon((ImageView) layout.findViewById(R.id.imageView4), base + 3);
            loadEmoticon((ImageView) layout.findViewById(R.id.imageView5), base + 4);
            loadEmoticon((ImageView) layout.findViewById(R.id.imageView6), base + 5);
            loadEmoticon((ImageView) layout.findViewById(R.id.imageView7), base + 6);
            loadEmoticon((ImageView) layout.findViewById(R.id.imageView8), base + 7);

            ((ViewPager) container).addView(layout, 0);
            // The inflated layout is both the page view and its key, which `isViewFromObject`
            // matches by identity.
            return layout;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Rounds up so a partial last page still appears: 17 URLs give 3 pages, and the last
            // page shows index 16 with seven hidden cells; an empty list gives 0 pages.
            return (int) Math.ceil(emoticonUrls.size() / 8.0);
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No page state is saved, so the pager rebuilds its pages from `emoticonUrls`.
            return null;
        }
    }

    private void registerChatListeners() {
        // Marks this partner's chat as active in the XMPP client before adding the listeners that
        // feed the callbacks above.
        app.xmppClient.setActiveChat(true, user);
        app.xmppClient.addMessageListener(this);
        app.xmppClient.addChatListener(this);
    }

    private void unregisterChatListeners() {
        // Clears the active chat and removes both listeners, so no callback reaches this activity
        // after it is destroyed.
        app.xmppClient.setActiveChat(false, null);
        app.xmppClient.removeMessageListener(this);
        app.xmppClient.removeChatListener(this);
    }

    private void loadEmoticons() {
        // On failure nothing happens: `emoticonUrls` stays null and the pager never gets an
        // adapter.
        app.net.requestEmoticonList(this, app.myInfo.userId, new Net.NetCallback() {
            @Override
            public void onFailure(int nResultCode, String szResultMsg) {

            }

            @Override
            public void onSuccess(Net.NetResponse oNetResponse) {
                Net.EmoticonListResponse oRes = (Net.EmoticonListResponse) oNetResponse;

                emoticonUrls = oRes.urls;

                setupEmoticonPager();
            }
        });
    }

    private void setupEmoticonPager() {
        // Built only after `emoticonUrls` is set, because `getCount` reads its size straight away.
        emoticonPagerAdapter = new EmoticonPagerAdapter(getApplicationContext());
        emoticonPager.setAdapter(emoticonPagerAdapter);
        pageIndicator.setViewPager(emoticonPager);
    }
}
