/*
 * Shows a centered title and message with an OK button and an optional cancel button; a click runs
 * the caller's listener, if any, and then closes the dialog. Every show overload ends in the
 * seven-argument form. The resource-id overload resolves the strings, and the shorter String
 * overloads pass a null cancel label or a null cancel listener. When a cancel listener is given, a
 * cancel such as an outside touch also calls it, with a null view.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;

public class MessageDialog extends BaseDialog implements View.OnClickListener {

	private String title, message, okText, cancelText;
	private View.OnClickListener okListener, cancelListener;

	public MessageDialog(Context context, String title, String message, String okText, String cancelText, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		super(context);
		setContentView(R.layout.dialog_msg);

		setValues(title, message, okText, cancelText, okListener, cancelListener);
		bindViews();
	}

	/**
	 * Every id is resolved, so cancelLabel must be a valid string resource even when only one
	 * button is wanted.
	 */
	public static MessageDialog show(Context context, int title, int message, int okLabel, int cancelLabel, View.OnClickListener okListener) {
		return show(context, context.getString(title), context.getString(message), context.getString(okLabel), context.getString(cancelLabel), okListener,
				null);
	}

	public static MessageDialog show(Context context, String title, String message, String okLabel, View.OnClickListener okListener) {
		// Passing null as the cancel label makes bindViews hide the cancel button.
		return show(context, title, message, okLabel, null, okListener, null);
	}

	public static MessageDialog show(Context context, String title, String message, String okLabel, String cancelLabel, View.OnClickListener okListener) {
		return show(context, title, message, okLabel, cancelLabel, okListener, null);
	}

	public static MessageDialog show(Context context, String title, String message, String okLabel, String cancelLabel, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		MessageDialog dialog = new MessageDialog(context, title, message, okLabel, cancelLabel, okListener, cancelListener);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		// Without a cancel listener, an outside touch just closes the dialog.
		if (cancelListener != null)
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
											 @Override
											 public void onCancel(DialogInterface dialogInterface) {
												 // The listener receives null instead of a view.
												 cancelListener.onClick(null);
											 }
										 });

		dialog.show();
		return dialog;
	}

	private void setValues(String title, String message, String okText, String cancelText, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		this.title = title;
		this.message = message;
		this.okText = okText;
		this.cancelText = cancelText;
		this.okListener = okListener;
		this.cancelListener = cancelListener;
	}

	private void bindViews() {
		((TextView) findViewById(R.id.tvTitle)).setText(title);
		((TextView) findViewById(R.id.tvMsg)).setText(message);
		Button okBtn = (Button) findViewById(R.id.btOk);
		okBtn.setText(okText);
		okBtn.setOnClickListener(this);
		Button cancelBtn = (Button) findViewById(R.id.btCancel);

		// An empty or missing cancel label hides the cancel button and gives the OK button the
		// save background.
		if (StringUtils.isEmpty(cancelText)) {
			cancelBtn.setVisibility(View.GONE);
			okBtn.setBackgroundResource(R.drawable.round_button_selector_save);
		} else {
			cancelBtn.setText(cancelText);
			cancelBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Other view ids return early; for the two buttons, dismiss runs after the listener even
		// when the listener is null.
		switch (v.getId()) {
			case R.id.btOk:
				if (okListener != null)
					okListener.onClick(v);
				break;
			case R.id.btCancel:
				if (cancelListener != null)
					cancelListener.onClick(v);
				break;
			default:
				return;
		}
		dismiss();
	}
}
