package com.ixlefen.meeting.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.MyInfo;
import com.miniram.friendlay.R;

/**
 * Asks before leaving the app. The user may also turn push notifications off, either all the
 * time ("all night") or at night only. OK reports the choice to the listener; cancel, back or a
 * touch outside just close the dialog.
 */
public class ExitDialog extends BaseDialog implements View.OnClickListener
{
    public interface ExitListener
    {
        void onExit(boolean stopPush, boolean allNight);
    }

    private ExitListener listener;
    private CheckBox stopPushCheck;
    private RadioButton allNightRadio;
    private RadioButton nightOnlyRadio;

    public ExitDialog(Context context, ExitListener listener)
    {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_exit);

        stopPushCheck = (CheckBox) findViewById(R.id.cbStopPush);
        allNightRadio = (RadioButton) findViewById(R.id.rbAllNight);
        nightOnlyRadio = (RadioButton) findViewById(R.id.rbNightOnly);

        // Starts from the stored choice.
        MyInfo myInfo = ((MyApplication) context.getApplicationContext()).myInfo;
        stopPushCheck.setChecked(myInfo.stopPush);
        allNightRadio.setChecked(myInfo.allNight);
        nightOnlyRadio.setChecked(!myInfo.allNight);
        setTimeChoiceEnabled(myInfo.stopPush);

        // The time choice only matters while push is turned off.
        stopPushCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setTimeChoiceEnabled(isChecked);
            }
        });

        findViewById(R.id.btOk).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
    }

    public static ExitDialog show(Activity activity, ExitListener listener)
    {
        ExitDialog dialog = new ExitDialog(activity, listener);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    private void setTimeChoiceEnabled(boolean enabled)
    {
        allNightRadio.setEnabled(enabled);
        nightOnlyRadio.setEnabled(enabled);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btOk:
                // Closed first, because the listener may finish the activity.
                dismiss();
                if (listener != null)
                {
                    listener.onExit(stopPushCheck.isChecked(), allNightRadio.isChecked());
                }
                break;
            case R.id.btCancel:
                dismiss();
                break;
        }
    }
}
