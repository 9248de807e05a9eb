/*
 * Shows a fixed page in a WebView and reports to the server whether the user liked or unliked it
 * there. The WebView client shows the progress bar while a page loads. It also checks each
 * outgoing request URL against four like/unlike patterns and records in two flags that an action
 * happened and what its latest state is. When the dialog leaves its window, a recorded action is
 * sent once with updateFacebookLike, and the server's reply replaces the local point total.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

public class FacebookDialog extends BaseDialog {

	private MyApplication app;

	// Set on the WebView's request thread, read on the main thread.
	private volatile boolean liked = false;
	/**
	 * actionDone tells "no action seen" apart from an unlike, since liked alone is false in both
	 * cases.
	 */
	private volatile boolean actionDone = false;
	private ProgressBar progressBar;

	public FacebookDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_facebook);
		this.app = (MyApplication) context.getApplicationContext();

		initWebView();
	}

	/**
	 * Builds the dialog, centers it and lets an outside touch cancel it; the page already starts
	 * loading in the constructor, before the dialog is shown.
	 */
	public static FacebookDialog show(Context context) {
		FacebookDialog dialog = new FacebookDialog(context);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	@Override
	protected void onStart() {
	}

	private void initWebView() {
		progressBar = (ProgressBar) findViewById(R.id.pbLoading);
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		WebView webView = (WebView) findViewById(R.id.wv_content);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			// Track like/unlike actions from the requested URLs.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

				// Each request overwrites the flags, so the last matching request wins: a like
				// followed by an unlike leaves liked false and actionDone true.
				if (url.contains("https://m.facebook.com/a/profile.php?fan&id=123456789012345")) {
					Log.i("AdDetailActivity", "Liked");
					actionDone = true;
					liked = true;
				}
				else if (url.contains("https://m.facebook.com/a/profile.php?unfan&id=123456789012345")) {
					Log.i("AdDetailActivity", "Unliked");
					actionDone = true;
					liked = false;
				}
				else if(url.contains("https://m.facebook.com/a/like.php?ul&perm&ifab&ft_ent_identifier=123456789012345")){
					Log.i("AdDetailActivity", "Article Liked");
					actionDone = true;
					liked = true;
				}
				else if(url.contains("https://m.facebook.com/a/like.php?ul=1&perm&ifab&ft_ent_identifier=123456789012345")){
					Log.i("AdDetailActivity", "Article Unliked");
					actionDone = true;
					liked = false;
				}
				// Requests are only observed here; returning the default response lets the WebView
				// load everything as usual.
				return super.shouldInterceptRequest(view, url);
			}
		});

		String adUrl = "https://m.facebook.com/123456789012345";
		webView.loadUrl(adUrl);
	}

	@Override
	public void onDetachedFromWindow() {
		// Nothing is sent when no like or unlike request was seen, so opening and closing the page
		// alone has no server effect.
		if (actionDone) {
			app.net.updateFacebookLike(getContext(), app.myInfo.userId, liked,
					new Net.NetCallback() {
						@Override
						public void onFailure(int code, String errMsg) {
						}

						@Override
						public void onSuccess(Net.NetResponse result) {
							// The local point total is replaced by the server's. A toast appears
							// only when chargedPoint is non-zero, with separate messages for a
							// gain and a loss.
							Net.NetResult retVal = (Net.NetResult) result;
							app.myInfo.point = retVal.point;
							if (retVal.chargedPoint > 0) {
								Toast.makeText(getContext(), String.format(getContext().getString(R.string.facebook_01), retVal.chargedPoint), Toast.LENGTH_SHORT).show();
							} else if (retVal.chargedPoint < 0) {
								Toast.makeText(getContext(), String.format(getContext().getString(R.string.facebook_02), retVal.chargedPoint), Toast.LENGTH_SHORT).show();
							}
						}
					});
		}

		super.onDetachedFromWindow();
	}
}
