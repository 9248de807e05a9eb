/*
 * Untitled dialog that shows one ad's icon, title, type, description and reward. The confirm
 * button is labelled by the ad's parted flag; it closes the dialog, then runs the listener set
 * through setonConfirmListener, if any. Cancel only closes.
 */
package com.allavan.offerwall;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.allavan.offerwall.bean.DPAdInfo;
import com.android.volley.toolbox.NetworkImageView;
import com.cyririx.volleyhelper.VolleyHelper;
import com.jaldarix.baselib.inter.FilterdOnClickListener;

/**
 * Detail of one ad (icon, title, type, description, reward) with a confirm button that closes the
 * dialog and runs the confirm listener.
 */
public class DPDetailDialog extends Dialog
{
    private FilterdOnClickListener confirmListener;

    public DPDetailDialog(Activity activity, DPAdInfo adInfo)
    {
        super(activity);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dpad_detail_dialog);

        NetworkImageView icon = (NetworkImageView) findViewById(R.id.dpad_detail_icon);
        // An empty icon URL leaves the layout's default image.
        if (!TextUtils.isEmpty(adInfo.getIcon())) {
            icon.setImageUrl(adInfo.getIcon(), VolleyHelper.getImageLoader(activity));
        }
        ((TextView) findViewById(R.id.dpad_detail_title)).setText(adInfo.getTitle());
        ((TextView) findViewById(R.id.dpad_detail_type)).setText(adInfo.getRevenue_type_str());
        ((TextView) findViewById(R.id.dpad_detail_des)).setText(adInfo.getDescription());
        ((TextView) findViewById(R.id.dpad_detail_rwd)).setText(adInfo.getRwd());

        TextView confirm = (TextView) findViewById(R.id.dpad_detail_confirm);
        // An ad already joined shows the confirm label; any other ad shows the join label.
        confirm.setText(adInfo.isParted() ? R.string.dpad_confirm : R.string.dpad_detail_join);
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is closed first. With no listener set, the button only closes it.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
        findViewById(R.id.dpad_detail_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    public void setonConfirmListener(FilterdOnClickListener listener)
    {
        confirmListener = listener;
    }
}
