/*
 * Presents one user's profile as a full-width sheet on a transparent background and carries the
 * actions offered on it. onCreateView reads the user back from the arguments and binds the
 * annotated views, then bindProfile fills in the photo, a styled block of name, details and intro,
 * and the state of the call button. A video call first checks camera and audio permissions and
 * requests them when they are missing; once they are granted, the annotated checkPermissions runs
 * again and opens the outgoing call screen. Report asks for confirmation through MessageDialog and
 * then posts to the server. The friend button toggles friendship in the chat manager, and message
 * closes this sheet in favour of FriendActionDialog.
 */
package com.ixlefen.meeting.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.ImageViewActivity;
import com.ixlefen.meeting.activity.VideoCallSendActiviy;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Full-width profile sheet for one user, with call, report, friend and message actions. Build it
 * through newInstance, which keeps the user in the arguments for a dialog the system recreates.
 */
public class UserProfileDialog extends DialogFragment
    implements EasyPermissions.PermissionCallbacks {

    @BindView(R.id.ivProfileImage)
    ImageView m_ivProfileImage;
    @BindView(org.appspot.apprtc.R.id.tvNickname)
    TextView m_tvNickname;
    @BindView(R.id.btVideoCall)
    ImageButton m_btVideoCall;

    private MyApplication app;
    private UserInfo user;

    /**
     * All three permissions must be granted before a call can start.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * The same constant is used for the permission request and for the AfterPermissionGranted
     * method, which ties the two together.
     */
    private static final int requestCode = 1;

    /**
     * The app and user set here serve only this instance; onCreateView sets both again, from the
     * context and from the serialized argument, so a recreated dialog gets them too.
     */
    public static UserProfileDialog newInstance(Context context, UserInfo user)
    {
        UserProfileDialog dialog = new UserProfileDialog();
        dialog.app = (MyApplication) context.getApplicationContext();
        dialog.user = user;
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        dialog.setArguments(args);
        return dialog;
    }

    private void bindProfile(View view) {
        // A photo URL makes the image tappable, opening the viewer at index 0 of a one-item list;
        // without a photo, a placeholder is chosen by gender, where 0 means male.
        if (!StringUtils.isEmpty(user.photo)) {
            ImageLoader.getInstance().displayImage(user.photo, m_ivProfileImage);
            m_ivProfileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            m_ivProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> imgList = new ArrayList<>();
                    imgList.add(user.photo);

                    openImageViewer(imgList, 0);
                }
            });
        } else {
            m_ivProfileImage.setImageResource(user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
        }

        // The text has three parts: the bold 17sp nickname, an 11sp line "gender / age / region"
        // set off by newlines, and the 11sp intro, which is empty when intro is null.
        m_tvNickname.setText(new SpanUtils()
                .append(user.nickname).setBold().setFontSize(SizeUtils.sp2px(17))
                .append(String.format("\n%s / %d / %s\n", getString(user.gender == 0 ? R.string.common_sex_male : R.string.common_sex_female), user.age, user.region)).setFontSize(SizeUtils.sp2px(11))
                .append(user.intro != null ? user.intro : "").setFontSize(SizeUtils.sp2px(11))
                .create());

        // The call button works only when meetingStatus is 0, and any other value shows the busy
        // icon.
        m_btVideoCall.setEnabled(user.meetingStatus == 0);
        m_btVideoCall.setImageResource(user.meetingStatus == 0 ? R.drawable.ic_video_call : R.drawable.ic_video_call_ing);
    }

    @OnClick(R.id.btBack)
    void onBack() {
        dismiss();
    }

    @OnClick(R.id.btVideoCall)
    void onVideoCall() {
        checkPermissions();
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be dropped before the dialog's content is set, which the
        // fragment does only after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        app = (MyApplication) inflater.getContext().getApplicationContext();
        user = (UserInfo) getArguments().getSerializable("user");
        View v = inflater.inflate(R.layout.dialog_user_profile, container, false);
        // Binding must come before bindProfile, because bindProfile uses the bound views.
        ButterKnife.bind(this, v);

        bindProfile(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and then the window
        // changes are skipped.
        if (dialog == null) {
            return;
        }

        dialog.getWindow().getAttributes().horizontalMargin = 0;
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * selectedId is the index in imageList that the viewer opens at.
     */
    public void openImageViewer(ArrayList<String> imageList, int selectedId) {
        Intent contentIntent = new Intent(getActivity(), ImageViewActivity.class);
        contentIntent.putStringArrayListExtra("image_list", imageList);
        contentIntent.putExtra("selected_id", selectedId);
        getActivity().startActivity(contentIntent);
    }

    @OnClick(R.id.btReport)
    void onReport() {
        // The report is sent only when the confirm label is tapped; the no label has no listener,
        // so it only closes the confirmation.
        MessageDialog.show(getActivity(), getActivity().getString(R.string.user_report_title), String.format(getActivity().getString(R.string.user_report_msg), user.nickname), getActivity().getString(R.string.user_report_yes), getActivity().getString(R.string.user_report_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Results are shown as toasts with the application context, which stays valid even
                // if this sheet and its activity are gone when the reply arrives.
                app.net.reportUser(getActivity(), true, app.myInfo.userId, user.userId, "user profile report", "", new Net.NetCallback() {
                    @Override
                    public void onFailure(int code, String errMsg) {
                        Toast.makeText(app, errMsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Net.NetResponse result) {
                        Toast.makeText(app, R.string.user_report_completed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @OnClick(R.id.btAddFriend)
    void onAddFriend() {
        // Each tap flips the user's friend state in the chat manager, and the sheet stays open.
        if (app.chatManager.isFriend(user) == true) {
            app.chatManager.removeFriend(user);
            Toast.makeText(getActivity(), R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();
        } else {
            app.chatManager.addFriend(user);
            app.chatManager.updateFriend(user, false);
            Toast.makeText(getActivity(), R.string.dialog_profile_04, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.btSendMessage)
    void onSendMessage() {
        dismiss();
        new FriendActionDialog(getActivity(), user).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are handed to EasyPermissions, which runs checkPermissions again when
        // permissions are granted for this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(UserProfileDialog.requestCode)
    private void checkPermissions() {
        if (EasyPermissions.hasPermissions(getActivity(), PERMISSIONS)) {
            // Ignore calls started less than 3 seconds after callCancelTime.
            if (System.currentTimeMillis() - MyApplication.callCancelTime < 3000) {
                return;
            }

            dismiss();

            // Open video call activity.
            Intent contentIntent = new Intent(getActivity(), VideoCallSendActiviy.class);
            contentIntent.putExtra("user_info", user);
            getActivity().startActivity(contentIntent);
        } else {
            EasyPermissions.requestPermissions(this, null, UserProfileDialog.requestCode, PERMISSIONS);
        }
    }

    /**
     * Both callbacks are empty: a grant is handled through the AfterPermissionGranted method, and
     * a denial does nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

}
