/*
 * Shows a centered alert with one OK button that closes it; show builds the dialog, centers its
 * window, lets an outside touch cancel it and then displays it.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.miniram.friendlay.R;

public class CheckinAlertDialog extends BaseDialog implements View.OnClickListener {

	public CheckinAlertDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_checkin_alert);
		findViewById(R.id.btOk).setOnClickListener(this);
	}

	public static CheckinAlertDialog show(Context context) {
		CheckinAlertDialog dialog = new CheckinAlertDialog(context);
		
		// The gravity is changed on the window's own attribute object and written back with
		// setAttributes so the window applies it.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btOk:
				dismiss();
				break;
		}
	}
}
