package com.ixlefen.meeting.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.miniram.friendlay.R;

import java.util.Calendar;

/**
 * Invites the user to set a profile photo. However it is closed, it stores in SharedPreferences
 * "profile_event_dialog"/"day_after" a time one day ahead, before which MainActivity does not show
 * it again by itself. OK opens the activity's profile-photo picker (its R.id.btEditProfileImage
 * button, in MainActivity's drawer) when the activity has one.
 */
public class ProfileEventDialog extends BaseDialog implements View.OnClickListener
{
    private Activity activity;

    public ProfileEventDialog(Activity activity)
    {
        super(activity);
        this.activity = activity;
        setContentView(R.layout.dialog_profile_event);

        findViewById(R.id.btOk).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
    }

    public static ProfileEventDialog show(Activity activity)
    {
        ProfileEventDialog dialog = new ProfileEventDialog(activity);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    @Override
    public void dismiss()
    {
        // 3600 * 24 * 1000 = 86,400,000 ms, one day.
        long dayAfter = Calendar.getInstance().getTimeInMillis() + (3600 * 24 * 1000);
        SharedPreferences.Editor editor = context.getSharedPreferences("profile_event_dialog", Context.MODE_PRIVATE).edit();
        editor.putLong("day_after", dayAfter);
        editor.commit();
        super.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btOk:
                dismiss();
                View pickButton = activity.findViewById(R.id.btEditProfileImage);
                if (pickButton != null)
                {
                    pickButton.performClick();
                }
                break;
            case R.id.btCancel:
                dismiss();
                break;
        }
    }
}
