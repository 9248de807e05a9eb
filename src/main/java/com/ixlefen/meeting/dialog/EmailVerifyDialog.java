/*
 * Asks the user for a code that was sent to a given email address, and checks that code with the
 * server. The constructor shows the address and wires the send and cancel buttons. Send first
 * requires a non-empty code, then calls verifyEmail with the stored user id, the address and the
 * code. On success the listener, if there is one, gets the address and the dialog closes; on
 * failure the server's message is shown and the dialog stays open for another try.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;

public class EmailVerifyDialog extends BaseDialog implements View.OnClickListener {

	private MyApplication app;

	private String email;
	private EditText codeInput;
	private VerifiedListener listener;

	public interface VerifiedListener {
		void onVerified(String email);
	}

	public EmailVerifyDialog(Context context, String email, VerifiedListener listener) {
		super(context);
		app = (MyApplication) context.getApplicationContext();

		setContentView(R.layout.dialog_email_verify);
		this.listener = listener;
		this.email = email;

		bindViews();
	}

	private void bindViews() {
		((TextView) findViewById(R.id.tvEmail)).setText(email);
		codeInput = (EditText) findViewById(R.id.etNote);
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btCancel).setOnClickListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		View v = getCurrentFocus();
		if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText &&
				!v.getClass().getName().startsWith("android.webkit.")) {
			int[] scrCoords = new int[2];
			v.getLocationOnScreen(scrCoords);
			// The raw screen point is shifted into the focused view's parent coordinates: raw x
			// 500, with the view at screen x 300 and left 20, gives 500 + 20 - 300 = 220, which is
			// then compared with left and right.
			float x = event.getRawX() + v.getLeft() - scrCoords[0];
			float y = event.getRawY() + v.getTop() - scrCoords[1];
			// Hide the keyboard when touching outside the focused input.
			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
				KeyboardUtils.hideKeyboard(this);
			}
		}
		// The event is always passed on, so hiding the keyboard never swallows the touch.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	private void sendVerificationCode() {
		// An empty code stops here with a short message and makes no network call.
		if (StringUtils.isEmpty(codeInput.getText().toString())) {
			Toast.makeText(context, R.string.msg_input_email_code, Toast.LENGTH_SHORT).show();
			return;
		}

		app.net.verifyEmail(getContext(), app.myInfo.userId, email, codeInput.getText().toString(),
				new Net.NetCallback() {
					@Override
					public void onFailure(int code, String errMsg) {
						Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(Net.NetResponse result) {
						Toast.makeText(getContext(), R.string.msg_email_verify_completed, Toast.LENGTH_SHORT).show();

						if (listener != null) {
							listener.onVerified(EmailVerifyDialog.this.email);
						}

						dismiss();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btSend:
				sendVerificationCode();
				break;
			case R.id.btCancel:
				dismiss();
				break;
		}
	}
}
