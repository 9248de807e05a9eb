/*
 * Runs the app's main screen: a bottom tab bar that swaps one fragment into a container, a
 * navigation drawer with a profile header and menu actions, and a custom action bar that shows
 * points and an event badge. onCreate sets these up in a fixed order. It also registers the
 * activity on the EventBus and as an XMPP listener, starts a Google Play location connection and
 * sets up in-app billing. Network callbacks write results into the application's shared myInfo
 * record and post PointUpdatedEvent so the point label refreshes. The location path runs from
 * client connection to a settings check, an optional resolution dialog and a single fix sent to
 * the server. onDestroy releases listeners, location updates and billing.
 */
package com.ixlefen.meeting.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.CheckinAlertDialog;
import com.ixlefen.meeting.dialog.ExitDialog;
import com.ixlefen.meeting.dialog.FriendActionDialog;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.ProfileEventDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.ChargeFragment;
import com.ixlefen.meeting.fragment.IxleFenFragment;
import com.ixlefen.meeting.fragment.LiveUserFragment;
import com.ixlefen.meeting.fragment.MessageListFragment;
import com.ixlefen.meeting.fragment.MomentFragment;
import com.ixlefen.meeting.fragment.VideoRandomSearchFragment;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.ImagePicker;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.xmpp.XmppChatListener;
import com.ixlefen.meeting.xmpp.XmppMessageListener;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements four callback interfaces, so billing results, picked images and XMPP chat and message
 * events all arrive in this activity.
 */
public class MainActivity extends BaseActivity implements BillingProcessor.IBillingHandler, ImagePicker.ImageCallback, XmppChatListener, XmppMessageListener {
	/**
	 * Product ids for in-app purchases, chosen by index in purchasePoint. There are seven entries,
	 * so valid indexes are 0 to 6.
	 */
	public static final String[] pointIds = {
		"point_01",
		"point_02",
		"point_03",
		"point_04",
		"point_05",
		"point_06",
		"point_07",
	};

	public static final String[] phoneNumbers = {
		"0910065681",
		"0910065682",
		"0910065683",
		"0910065684",
		"0910065685",
		"0910065686",
		"0910065687",
	};

	/**
	 * The drawer header views (profileImage, profileImageBg, introText, checkinDot) are bound in
	 * initDrawer and stay null until it runs.
	 */
	ImageView					profileImage;
	ImageView					profileImageBg;
	TextView					introText;
	ImageView					checkinDot;
	/**
	 * eventLayout, eventImage and pointText are bound only in setupCustomActionBar.
	 * updatePointText checks for null, but updateEventButton uses them directly, so it must not
	 * run before the action bar is set up.
	 */
	FrameLayout					eventLayout;
	ImageView					eventImage;
	TextView					pointText;
	/**
	 * Bound at the end of initBottomNavigation. Until then updateUnreadBadge returns without doing
	 * anything.
	 */
	TextView					unreadCountText;		// 메세지 읽지 않은 갯수
	/**
	 * Created in initBilling near the end of onCreate. onActivityResult and purchasePoint use it
	 * without a null check.
	 */
	BillingProcessor			billingProcessor;
	RadioButton					liveClubTab, ixleFenTab, momentTab, messageTab, chargeTab;

	private MyApplication		app;
	/**
	 * Holds the last title passed to setTitle, so setupCustomActionBar can apply a title that was
	 * set before the title view existed.
	 */
	private String				title;
	private FrameLayout			bottomMenu;				// 하단 메뉴
	private DrawerLayout		drawerLayout;			// Drawer 메뉴
	private ImagePicker 		permissionHelper;		// 카메라, 갤러리 접근 권한
	private TextView			titleText;				// 타이틀 뷰
	/**
	 * Index 0 to 4 of the tab last passed to showTab. onBackPressed uses it to return to tab 0
	 * before offering to exit.
	 */
	private int					currentTab = 0;			// 보이는 탭

	// 드로어 메뉴 클릭
	View.OnClickListener navClickListener = new View.OnClickListener() {
		// Dispatches on the clicked view's id. Items that open another screen only set intent,
		// which is started once after the switch. Items handled inline leave intent null. The
		// drawer closes for every id except the profile-image button, so it stays open behind the
		// picker dialog.
		@Override
		public void onClick(View v) {
			Intent  intent = null;
			switch (v.getId()) {
				case R.id.btEditProfileImage:
					permissionHelper.showPickerDialog(R.string.permissions_camera_3, R.string.permissions_gallery_3);
					break;
				case R.id.btEditProfile:		// 프로파일 수정
					intent = new Intent(MainActivity.this, ProfileActivity.class);
					break;
				case R.id.nav_history:			// 사용내역
					intent = new Intent(MainActivity.this, HistoryListActivity.class);
					break;
				case R.id.nav_chulcheck:			// 출석체크
					// On success the server's point and extraPoint replace the local values,
					// PointUpdatedEvent refreshes the point label, and the stored time lets
					// updateCheckinDot hide the dot.
					app.net.checkin(MainActivity.this, app.myInfo.userId, new Net.NetCallback() {
						@Override
						public void onFailure (int resultCode, String resultMessage) {
							Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
							// A failure with result code -1 also stores the current time, so the
							// dot stays hidden until the day changes. Any other failure code
							// leaves the dot showing.
							if (resultCode == -1) {
								SPUtils.getInstance("LastCheckin").put("CheckinTime", TimeUtils.getNowMills());
							}

						}

						@Override
						public void onSuccess (Net.NetResponse response) {
							Net.CheckinResult result = (Net.CheckinResult) response;
							app.myInfo.point = result.point;
							app.myInfo.extraPoint = result.extraPoint;
							EventBus.getDefault().post(new AppEvents.PointUpdatedEvent(result.point));
							SPUtils.getInstance("LastCheckin").put("CheckinTime", TimeUtils.getNowMills());

							CheckinAlertDialog.show(MainActivity.this);
						}
					});
					break;
				case R.id.nav_gift:
					intent = new Intent(MainActivity.this, RefundActivity.class);
					break;
				case R.id.nav_share:			// 공유
					shareKakao();
					break;
				case R.id.nav_facebook:			// 페이스북 공유
					shareFacebook();
					break;
				case R.id.nav_qna:				// 질문과 답변
					intent = new Intent(MainActivity.this, SupportActivity.class);
					break;
				case R.id.nav_terms:				// 약관 및 정책
					intent = new Intent(MainActivity.this, TermsActivity.class);
					break;
				case R.id.nav_help:				// 튜토리얼
					intent = new Intent(MainActivity.this, TutorialActivity.class);
					break;
				case R.id.nav_about:			// 앱 정보
					// The title joins the app name and the version name. The button opens
					// Net.HOMEPAGE_URL through ACTION_VIEW, so whichever app handles web URLs
					// shows it.
					MessageDialog.show(MainActivity.this, String.format("%s %s %s", getString(com.allavan.offerwall.R.string.app_name), AppUtils.getVersionName(MainActivity.this), ""), getString(com.allavan.offerwall.R.string.app_name) + getString(R.string.main_about_desc), getString(R.string.main_about_button), new View.OnClickListener() {
						@Override
						public void onClick (View view) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
		 					intent.setData(Uri.parse(Net.HOMEPAGE_URL));
							startActivity(intent);
						}
					});
					break;
			}
			if (intent != null) {
				startActivity(intent);
			}
			// Leaving the drawer open for the image button keeps the user in context while the
			// camera or gallery choice is shown.
			if (v.getId() != R.id.btEditProfileImage) {
				drawerLayout.closeDrawer(Gravity.START);
			}
		}
	};

	/**
	 * Stores the fix in myInfo as floats, which keep about seven significant digits, and saves it
	 * locally. It then sends the same values to the server with a null callback, so the result of
	 * that call is ignored. A null location changes nothing.
	 */
	private void updateLocation(Location location) {
		if (location == null)
			return;
		double lat = 0, lng = 0;
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
		}

		app.myInfo.latitude = (float)lat;
		app.myInfo.longitude = (float)lng;
		app.myInfo.save(this);

		app.net.updateLocation(this, app.myInfo.userId, (float)lat, (float)lng, null);
	}

	/**
	 * The Yes button starts the system resolution with request code 1. onActivityResult checks for
	 * code 1 with RESULT_OK and then continues with requestLocationUpdates. If the resolution
	 * cannot start, the exception is dropped and the location flow stops. The No button only
	 * dismisses the dialog.
	 */
	private void showLocationSettingsDialog(ResolvableApiException exception) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String message = "Are you sure to turn on location service?";

		builder.setMessage(message).setCancelable(true)
			.setPositiveButton("Yes",
				new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface d,final int id) {
					try {
						exception.startResolutionForResult(MainActivity.this, 1);
					} catch (IntentSender.SendIntentException sendEx) {
						//ignore the error.
					}
				}
			});
		builder.setNegativeButton(R.string.common_confirm_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Registers a file URL that was already uploaded as the profile photo. Success sets eventState
	 * to 1 and a non-empty photo, so updateEventButton hides the event badge. Failure calls
	 * refreshProfileImage to replace the preview from onImagePicked with the stored photo.
	 */
	private void uploadProfileImage(String imageUrl) {
		app.net.updateProfileImage(this, app.myInfo.userId, imageUrl, new Net.NetCallback (){
			@Override
			public void onFailure(int resultCode, String resultMessage) {
				Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
				refreshProfileImage();
			}

			@Override
			public void onSuccess (Net.NetResponse response) {
				Net.ProfileImageResult result = (Net.ProfileImageResult)response;
				app.myInfo.photo = result.userInfo.photo;
				app.myInfo.eventState = 1;
				app.myInfo.save(MainActivity.this);

				Toast.makeText(MainActivity.this, R.string.profile_image_update_requested, Toast.LENGTH_LONG).show();
				refreshProfileImage();
				updateEventButton();
			}
		});
	}

	/**
	 * Built once in initLocationClient. Its onConnected callback starts the permission and
	 * settings checks.
	 */
	private com.google.android.gms.common.api.GoogleApiClient			locationClient = null;
	/**
	 * Recreated on each initLocationClient call. It provides the last known location and the
	 * update stream that locationCallback ends.
	 */
	private com.google.android.gms.location.FusedLocationProviderClient	fusedLocationClient = null;
	private com.c.a.a_2.a_3		emptyListener = new com.c.a.a_2.a_3() {};

	// Interface called when location provider's location is changed.
	com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {
		// Handles only the first location in the result, then removes this callback, so one fix
		// ends the update stream. The break stops any further elements from being used. An empty
		// result does nothing and leaves updates running.
		@Override
		public void onLocationResult(LocationResult locationResult) {
			for (Location location : locationResult.getLocations()) {
				updateLocation(location);
				fusedLocationClient.removeLocationUpdates(this);
				break;
			}
		}
	};

	/**
	 * Sends the order id, raw response data and signature to the server for verification. On
	 * success it shows the charged amount with locale digit grouping, posts the new balance and
	 * consumes the product so it can be bought again. On failure the purchase stays owned, so
	 * onBillingInitialized submits it again on the next start.
	 */
	private void purchaseProduct(final String productId, TransactionDetails details) {
		app.net.verifyPurchase(this, app.myInfo.userId, productId, details.purchaseInfo.purchaseData.orderId, details.purchaseInfo.responseData, details.purchaseInfo.signature, new Net.NetCallback() {
			@Override
			public void onFailure(int resultCode, String resultMessage) {
				Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(Net.NetResponse response) {
				Net.NetResult result = (Net.NetResult)response;
				app.myInfo.point = result.point;
				Toast.makeText(MainActivity.this, String.format(getString(R.string.charge_06), NumberFormat.getNumberInstance().format(result.chargedPoint)), Toast.LENGTH_SHORT).show();
				EventBus.getDefault().post(new AppEvents.PointUpdatedEvent(result.point));
				billingProcessor.consumePurchase(productId);
			}
		});
	}

	/**
	 * Each call builds a new fragment and replaces the container's content, tagged with the
	 * localized title. replace is not added to the back stack, so Back never walks through tab
	 * switches. The local title is used only as the tag; setTitle updates the field and the action
	 * bar.
	 */
	private void showTab(int tabType) {
		currentTab = tabType;
		Fragment fragment = null;
		String title = "";
		switch(tabType) {
			case 0:
				setTitle(R.string.main_title_liveclub);
				fragment = LiveUserFragment.newInstance(3);
				title = getString(R.string.main_title_liveclub);
				break;
			case 1:
				setTitle(R.string.main_title_ixlefen);
				fragment = new IxleFenFragment();
				title = getString(R.string.main_title_ixlefen);
				break;
			case 2:
				setTitle(R.string.main_title_moment);
				fragment = new MomentFragment();
				title = getString(R.string.main_title_moment);
				break;
			case 3:
				setTitle(R.string.main_title_message);
				fragment = new MessageListFragment();
				title = getString(R.string.main_title_message);
				break;
			case 4:
				setTitle(R.string.main_title_charge);
				fragment = new ChargeFragment();
				title = getString(R.string.main_title_charge);
				break;
		}
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.fm_container, fragment, title);
		trans.commit();
	}

	// 튜토리얼 보여주기
	private void showTutorialIfNeeded() {
		// The tutorial opens whenever the stored "day_after" time is earlier than now. The default
		// of 0 makes it show when nothing is stored, and a stored future time suppresses it until
		// that moment passes.
		long lastShown = getSharedPreferences("tutorial", MODE_PRIVATE).getLong("day_after", 0);
		if (lastShown < Calendar.getInstance().getTimeInMillis()) {
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
		}
	}

	// 프로파일 이벤트 창 보여주기
	private void showProfileEventDialog() {
		// Uses the same condition as the event badge: eventState 0 and an empty photo. photo must
		// be non-null here. The dialog follows the same "day_after" time rule, and is posted 500
		// ms later rather than shown right away.
		if (app.myInfo.eventState != 0 || !app.myInfo.photo.isEmpty()) {
			return;
		}

		long	lastShown = getSharedPreferences("profile_event_dialog", MODE_PRIVATE).getLong("day_after", 0);
		if (lastShown < Calendar.getInstance().getTimeInMillis()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run () {
					ProfileEventDialog.show(MainActivity.this);
				}
			}, 500);
		}
	}

	// 권한 초기화
	private void initPermissionHelper() {
		// This activity serves as both the host and the ImageCallback, so a picked and
		// square-cropped image comes back through onImagePicked.
		permissionHelper = new ImagePicker(this, this);
		permissionHelper.setCropSquare(true);
	}

	// 하단 메뉴 초기화
	private void initBottomNavigation() {
		bottomMenu = (FrameLayout)findViewById(R.id.flBottomMenu);

		liveClubTab = (RadioButton)findViewById(R.id.navigation_liveclub);
		liveClubTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View view) {
				showTab(0);
			}
		});

		ixleFenTab = (RadioButton)findViewById(R.id.navigation_ixlefen);
		ixleFenTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View view) {
				showTab(1);
			}
		});

		momentTab = (RadioButton)findViewById(R.id.navigation_moment);
		momentTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View view) {
				showTab(2);
			}
		});

		messageTab = (RadioButton)findViewById(R.id.navigation_message);
		messageTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View view) {
				showTab(3);
			}
		});

		chargeTab = (RadioButton)findViewById(R.id.navigation_charge);
		chargeTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View view) {
				showTab(4);
			}
		});

		// type 이 1 이면 메시지 탭, 아니면 첫 탭
		Intent intent = getIntent();
		// setChecked only updates the radio state and does not fire the click listeners, so
		// showTab is called directly. An intent extra "type" of 1 opens the message tab; any other
		// value, including a missing extra, opens tab 0.
		if (intent != null && intent.getIntExtra("type", -1) == 1) {
			messageTab.setChecked(true);
			showTab(3);
		} else {
			liveClubTab.setChecked(true);
			showTab(0);
		}

		// Bound after the first showTab call, so any badge update before this line is skipped.
		unreadCountText = (TextView)findViewById(R.id.tvUnreadCount);
	}

	// 전체 드로어 초기화
	private void initDrawer() {
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			// Refreshes the check-in dot and the header each time the drawer opens, so changes
			// made elsewhere show up without a restart.
			@Override
			public void onDrawerOpened(View drawerView) {
				updateCheckinDot();
				refreshNavHeader();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});
		profileImage = (ImageView)drawerLayout.findViewById(R.id.iv_profile_image);
		profileImageBg = (ImageView)drawerLayout.findViewById(R.id.iv_profile_image_bg);
		introText = (TextView)drawerLayout.findViewById(R.id.tvIntro);
		checkinDot = (ImageView)drawerLayout.findViewById(R.id.ivCheckinPossibleDot);
		NavigationView	nav = (NavigationView) findViewById(R.id.nav_view);
	// 이미지 수정
		nav.findViewById(R.id.btEditProfileImage).setOnClickListener(navClickListener);
	// 프로파일 수정
		nav.findViewById(R.id.btEditProfile).setOnClickListener(navClickListener);
	// 이용 내역
		nav.findViewById(R.id.nav_history).setOnClickListener(navClickListener);
	// 출석 체크
		nav.findViewById(R.id.nav_chulcheck).setOnClickListener(navClickListener);
		nav.findViewById(R.id.nav_gift).setOnClickListener(navClickListener);
	// 카카오톡 공유하기
		nav.findViewById(R.id.nav_share).setOnClickListener(navClickListener);
	// 페이스북 공유하기
		nav.findViewById(R.id.nav_facebook).setOnClickListener(navClickListener);
	// 질문과 답변
		nav.findViewById(R.id.nav_qna).setOnClickListener(navClickListener);
	// 이용약관 및 정책
		nav.findViewById(R.id.nav_terms).setOnClickListener(navClickListener);
	// 사용법
		nav.findViewById(R.id.nav_help).setOnClickListener(navClickListener);
	// 앱 정보
		nav.findViewById(R.id.nav_about).setOnClickListener(navClickListener);

		// Fills the nav_06 format string with myInfo.facebookSharePoint as it is at creation time.
		// It is not refreshed later.
		TextView facebookText = drawerLayout.findViewById(R.id.tvFacebookShare);
		facebookText.setText(String.format(getString(R.string.nav_06), app.myInfo.facebookSharePoint));
	}

	// 결재 초기화
	private void initBilling() {
		// Passes this activity as the handler, so onBillingInitialized, onProductPurchased and
		// onBillingError are delivered here.
		billingProcessor = new BillingProcessor(this, getString(R.string.google_iab_pub_key), this);
	}

	// Drawer Nav Header 업데이트
	private void refreshNavHeader() {
		// Shows the nickname followed by getDisplayInfo in parentheses, then refreshes the point
		// text and profile images.
		NavigationView	nav = (NavigationView) findViewById(R.id.nav_view);
		if (introText != null) {
			introText.setText(app.myInfo.intro);
		}
		TextView	nickText = (TextView) nav.findViewById(R.id.tvNickName);
		nickText.setText(String.format("%s(%s)", app.myInfo.nickname, app.myInfo.getDisplayInfo(this)));
		updatePointText();
		refreshProfileImage();
	}

	// 출석 체크 가능 표시 업데이트
	private void updateCheckinDot() {
		// The dot is hidden only if the stored check-in time falls on the current day. The default
		// of 0 is not today, so the dot shows until the first check-in. checkinDot must already be
		// bound by initDrawer.
		long lastCheckin = SPUtils.getInstance("LastCheckin").getLong("CheckinTime", 0);
		boolean isToday = TimeUtils.isToday(lastCheckin);
		checkinDot.setVisibility(isToday ? View.INVISIBLE : View.VISIBLE);
	}

	// 카카오톡 공유
	private void shareKakao() {
		// %23 is the URL-encoded '#'. For user id 42 the value is "referrer=kakaolink%2342%23".
		// Success is ignored; failure shows a toast with the error message.
		Map<String, String> serverCallbackArgs = new HashMap<String, String>();
		serverCallbackArgs.put("market_param", "referrer=kakaolink%23" + app.myInfo.userId + "%23");
		com.kakao.kakaolink.v2.KakaoLinkService.getInstance()
				.sendCustom(this, getString(R.string.kakao_share_template_id), serverCallbackArgs, new com.kakao.network.callback.ResponseCallback<com.kakao.kakaolink.v2.KakaoLinkResponse>() {
					@Override
					public void onSuccess(com.kakao.kakaolink.v2.KakaoLinkResponse linkResponse) {
					}

					@Override
					public void onFailure(final com.kakao.network.ErrorResult errorResult) {
						Toast.makeText(MainActivity.this, "카카오톡 공유에 실패하였습니다." + errorResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
					}
				});
	}

	// 페이스북 공유
	private void shareFacebook() {
		// Calls the server first. Only on success are points credited and the share dialog
		// offered. If the Facebook share dialog cannot show link content, the points are still
		// credited but no dialog appears.
		app.net.facebookShare(this, app.myInfo.userId, new Net.NetCallback() {
			@Override
			public void onFailure(int resultCode, String resultMessage) {
				Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(Net.NetResponse response) {
				Net.CheckinResult result = (Net.CheckinResult)response;
				app.myInfo.point = result.point;
				app.myInfo.extraPoint = result.extraPoint;
				EventBus.getDefault().post(new AppEvents.PointUpdatedEvent(result.point));

				ShareDialog	shareDialog = new ShareDialog(MainActivity.this);
				if (ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
				    com.facebook.share.model.ShareLinkContent cont = new com.facebook.share.model.ShareLinkContent.Builder()
		                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.videochat"))
		                    .build();
				    shareDialog.show(cont);
				}
			}
		});
	}

	// XMPP 리스너 등록
	private void registerXmppListeners() {
		// Connects first if needed, then adds the message and chat listeners and sends a presence
		// update. unregisterXmppListeners undoes the listener registration.
		if (!app.xmppClient.isConnected()) {
			app.xmppClient.connect();
		}
		app.xmppClient.addMessageListener(this);
		app.xmppClient.updatePresence(false, null);
		app.xmppClient.addChatListener(this);
	}

	// XMPP 리스너 해제
	private void unregisterXmppListeners() {
		app.xmppClient.removeMessageListener(this);
		app.xmppClient.updatePresence(false, null);
		app.xmppClient.removeChatListener(this);
	}

	private void initLocationClient() {
		// The GoogleApiClient is built only when locationClient is null. connect is called only
		// when it is not already connected; the onConnected callback then moves on to
		// onLocationClientConnected.
		fusedLocationClient = new com.google.android.gms.location.FusedLocationProviderClient(this);
		if (locationClient == null) {
			locationClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
					.addConnectionCallbacks(new				// make connection with the google play location services.
							com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
								@Override
								public void onConnectionSuspended(int cause) {
								}

								@Override
								public void onConnected(Bundle connectionHint) {
									onLocationClientConnected();
								}
							})
					.addOnConnectionFailedListener(new
							com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
								@Override
								public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
									Toast.makeText(MainActivity.this, "Can't connect to Google Play Services Location API!", Toast.LENGTH_SHORT).show();
								}
							}
					)// OnConnectionFailedListener
					.addApi(com.google.android.gms.location.LocationServices.API)
					.build();
		}
		if (locationClient != null && !locationClient.isConnected()) {
			locationClient.connect();
		}
	}

	private void onLocationClientConnected() {
		// Checks the connection again, because this runs from a connection callback.
		if (locationClient == null || !locationClient.isConnected()) {
			Toast.makeText(this, "Can't connect to Google Play Services", Toast.LENGTH_SHORT).show();
			return;
		}

		// With location permissions granted, check the location settings
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			requestLocationSettings();
		}
	}

	/**
	 * Tries the last known location first. If it is null, requests high-accuracy updates at 1000
	 * ms intervals, and locationCallback removes itself after the first fix. The success listener
	 * is tied to this activity, so it runs on the main thread.
	 */
	private void requestLocationUpdates() {
		fusedLocationClient.getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				// Got last known location. In some rare situations this can be null.
				if (location != null) {
					updateLocation(location);
				} else {
					LocationRequest mLocationRequest = new LocationRequest();
					mLocationRequest.setInterval(1000);
					mLocationRequest.setFastestInterval(1000);
					mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

					if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
					}
				}
			}
		});
	}

	/**
	 * The order matters. The picker must exist before drawer clicks use it. initBottomNavigation
	 * calls showTab, which uses setTitle. initDrawer reads myInfo and binds the views that later
	 * refreshes use. Billing is set up last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		app = (MyApplication)getApplicationContext();
		EventBus.getDefault().register(this);
		com.b.a.b_2.a(this, 1, 106);
		initPermissionHelper();
		registerXmppListeners();
		initBottomNavigation();
		initDrawer();
		initLocationClient();
		showTutorialIfNeeded();
		showProfileEventDialog();
		initBilling();
		initBaseActivity();

		// The application-level open chat user id is reset on every creation of this activity.
		app.openChatUserId = 0;
	}

	@Override
	protected void onResume() {
		// Refreshes the drawer header and unread badge each time the activity returns to the
		// foreground.
		super.onResume();
		refreshNavHeader();
		updateUnreadBadge();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the image picker asks for permissions here, so every result is forwarded to it.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to billing, then the location check, then the picker. Request code 1
		// with RESULT_OK means the user accepted the location settings change, so updates are
		// requested.
		billingProcessor.handleActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			requestLocationUpdates();
		}
		permissionHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setTitle(int titleId) {
		title = getString(titleId);
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/**
	 * Installs the toolbar and replaces its title with the custom layout. The more button opens
	 * the drawer, so it relies on initDrawer having run. The method binds the title, event and
	 * point views, refreshes them, and returns the layout so the caller can reach its views.
	 */
	public View setupCustomActionBar(Toolbar toolbar, boolean showBackBtn) {
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
		RelativeLayout actionBarLayout = (RelativeLayout)View.inflate(this, R.layout.custom_action_bar, null);
		supportActionBar.setCustomView(actionBarLayout);
		supportActionBar.setDisplayShowTitleEnabled(false);
		supportActionBar.setDisplayShowCustomEnabled(true);
		actionBarLayout.findViewById(R.id.btMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});
		titleText = actionBarLayout.findViewById(R.id.tvTitle);
		if (titleText != null && title != null) {
			titleText.setText(title);
		}
		eventLayout = actionBarLayout.findViewById(R.id.flEvent);;
		eventImage = actionBarLayout.findViewById(R.id.ivEvent);
		pointText = (TextView)actionBarLayout.findViewById(R.id.tvPoint);
		updateEventButton();
		updatePointText();
		return actionBarLayout;
	}

	/**
	 * ThreadMode.MAIN delivers these EventBus events on the UI thread, so the handlers can touch
	 * views directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProfileImageUpdated(AppEvents.ProfileImageUpdatedEvent event) {
		refreshProfileImage();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMyPointUpdated(AppEvents.PointUpdatedEvent event) {
		updatePointText();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onShowMainActivityLeftDrawer(AppEvents.LeftDrawerEvent event) {
		// The null check covers events posted before initDrawer has bound the drawer.
		if(drawerLayout!=null) {
			if(!drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.openDrawer(Gravity.START);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onShowMainActivityChargeTab(AppEvents.VideoCallEndedEvent event) {
		// Switches to the charge tab 500 ms after a video call ends. Any exception, for example
		// from views that are not ready, is printed and swallowed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					chargeTab.setChecked(true);
					showTab(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMsgBoxUpdated(AppEvents.MsgBoxUpdateEvent event) {
		updateUnreadBadge();
	}

	/**
	 * With a photo URL, it loads the photo into both views and blurs the background copy only
	 * after loading completes, with radius 25 and sampling 2. With no photo, gender 0 gets the
	 * male placeholder and any other value the female one. The blur is posted so it runs after
	 * layout, and its errors are ignored.
	 */
	void refreshProfileImage() {
		if (!StringUtils.isEmpty(app.myInfo.photo)) {
			ImageLoader.getInstance().displayImage(app.myInfo.photo, profileImage);
			ImageLoader.getInstance().displayImage(app.myInfo.photo, profileImageBg, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					jp.wasabeef.blurry.Blurry.with(MainActivity.this).radius(25).sampling(2).capture(profileImageBg).into(profileImageBg);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		} else {
			profileImage.setImageResource(app.myInfo.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
			profileImageBg.setImageResource(app.myInfo.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
			profileImageBg.post(new Runnable() {
				@Override
				public void run() {
					try {
						jp.wasabeef.blurry.Blurry.with(MainActivity.this).radius(25).sampling(2).capture(profileImageBg).into(profileImageBg);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Uses locale digit grouping. In an English locale, 12345 becomes "P : 12,345". The check is
	 * needed because pointText is null until setupCustomActionBar.
	 */
	void updatePointText() {
		if (pointText != null) {
			String pointString = NumberFormat.getNumberInstance().format(app.myInfo.point);
			pointText.setText(String.format("P : %s", pointString));
		}
	}

	void updateEventButton() {
		// The badge is visible only when eventState is 0 and photo is empty, the same rule as
		// showProfileEventDialog. The click listener is set again on every call.
		eventLayout.setVisibility(app.myInfo.eventState == 0 && app.myInfo.photo.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		eventLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ProfileEventDialog.show(MainActivity.this);
			}
		});

		// The event image's drawable must be an AnimationDrawable or the cast throws. The
		// animation runs only while the badge is visible.
		AnimationDrawable drawable = (AnimationDrawable)eventImage.getDrawable();
		if (eventLayout.getVisibility() == View.VISIBLE) {
			eventImage.setVisibility(View.VISIBLE);
			drawable.start();
		} else {
			eventImage.setVisibility(View.INVISIBLE);
			drawable.stop();
		}
	}

	@Override
	public void onBillingInitialized() {
		billingProcessor.loadOwnedPurchasesFromGoogle();
		List<String> listStr = billingProcessor.listOwnedProducts();
		for (String str : listStr) {
			purchaseProduct(str, billingProcessor.getPurchaseTransactionDetails(str));
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
	}

	@Override
	public void onProductPurchased (String s, TransactionDetails transactionDetails) {
		purchaseProduct(s, transactionDetails);
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		// Any error code other than 1 shows the failure toast; code 1 produces no message.
		if (errorCode != 1) {
			Toast.makeText(this, R.string.charge_iap_purchase_failed, Toast.LENGTH_LONG).show();
		}
	}

	public void purchasePoint(int index) {
		// index selects a product from pointIds and must be 0 to 6. If the billing service is
		// unavailable, a toast is shown and no purchase starts.
		if (!BillingProcessor.isIabServiceAvailable(this)) {
			Toast.makeText(this, R.string.charge_iap_unavailable, Toast.LENGTH_LONG).show();
			return;
		}

		billingProcessor.purchase(this, pointIds[index]);
	}

	public void replaceFragment(Fragment fragment) {
		// Despite the name, this adds the fragment on top of the current one and pushes the change
		// onto the back stack. Back or goBackFragment then pops it and reveals the tab fragment
		// underneath.
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.add(R.id.fm_container, fragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent() still returns the launch intent. Only an extra
		// "type" of 1 switches tabs; any other value leaves the current tab.
		super.onNewIntent(intent);
		// type 이 1 이면 메시지 탭으로 이동
		if (intent != null && intent.getIntExtra("type", -1) == 1) {
			messageTab.setChecked(true);
			showTab(3);
		}
	}

	@Override
	public void onChatMessageReceived(UserInfo sender, String message) {
		MessageInfo.MessageStatus	msgStatus = MessageInfo.MessageStatus.MessageStatus_Unread;
		if (app.xmppClient.isInChat()) {
			UserInfo	toUser = app.xmppClient.getChatPartner();
			if (toUser.userId == sender.userId) {
				msgStatus = MessageInfo.MessageStatus.MessageStatus_Read;
			}
		}
		if (msgStatus == MessageInfo.MessageStatus.MessageStatus_Unread) {
			updateUnreadBadge();
		}
	}

	@Override
	public void onChatMessageSent(UserInfo receiver, String message) {
		// Same rule for sent messages: no badge refresh when the receiver is the current chat
		// partner.
		MessageInfo.MessageStatus	msgStatus = MessageInfo.MessageStatus.MessageStatus_Unread;
		if (app.xmppClient.isInChat()) {
			UserInfo toUser = app.xmppClient.getChatPartner();
			if (toUser.userId == receiver.userId) {
				msgStatus = MessageInfo.MessageStatus.MessageStatus_Read;
			}
		}
		if (msgStatus == MessageInfo.MessageStatus.MessageStatus_Unread) {
			updateUnreadBadge();
		}
	}

	@Override
	public void onChatMessageDelivered(UserInfo receiver, String receiptId) {
		// Delivery receipts refresh the badge unless they belong to the open conversation.
		MessageInfo.MessageStatus	msgStatus = MessageInfo.MessageStatus.MessageStatus_Unread;
		if (app.xmppClient.isInChat()) {
			UserInfo toUser = app.xmppClient.getChatPartner();
			if (toUser.userId == receiver.userId) {
				msgStatus = MessageInfo.MessageStatus.MessageStatus_Read;
			}
		}
		if (msgStatus == MessageInfo.MessageStatus.MessageStatus_Unread) {
			updateUnreadBadge();
		}
	}

	@Override
	public void onChatMessageUpdated(UserInfo chatPartner, String partnerId) {
		// Compares the updated partner with the open chat partner and refreshes the badge only on
		// a mismatch.
		MessageInfo.MessageStatus	msgStatus = MessageInfo.MessageStatus.MessageStatus_Unread;
		if (app.xmppClient.isInChat()) {
			UserInfo toUser = app.xmppClient.getChatPartner();
			if (toUser.userId == chatPartner.userId) {
				msgStatus = MessageInfo.MessageStatus.MessageStatus_Read;
			}
		}
		if (msgStatus == MessageInfo.MessageStatus.MessageStatus_Unread) {
			updateUnreadBadge();
		}
	}

	public void goBackFragment() {
		// Pops only when there is an entry, so calling it on an empty back stack does nothing.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Wraps the single photo URL in a one-item list and opens the viewer at index 0.
	 */
	public void openUserImage(UserInfo user) {
		ArrayList<String>	urls = new ArrayList<String>();
		urls.add(user.photo);
		openImageViewer(urls, 0);
	}

	/**
	 * The viewer receives the URL list under "image_list" and the starting position under
	 * "selected_id".
	 */
	public void openImageViewer(ArrayList<String> urls, int curIndex) {
		Intent intent = new Intent(this, ImageViewActivity.class);
		intent.putStringArrayListExtra("image_list", urls);
		intent.putExtra("selected_id", curIndex);
		startActivity(intent);
	}

	// 다른 사용자 프로파일 창 보여주기
	public void showOtherProfileDialog(UserInfo otherUser) {
		// Shows the profile sheet through the fragment manager with a null tag.
		UserProfileDialog	sheet = UserProfileDialog.newInstance(this, otherUser);
		sheet.show(getSupportFragmentManager(), null);
	}

	// 유저 액션 창 보여주기
	public void showUserInfoDialog(UserInfo otherUser) {
		FriendActionDialog dialog = new FriendActionDialog(this, otherUser);
		dialog.show();
	}

	// 랜덤 검색 창 보여주기
	public void showRandomSearch(int searchType) {
		// Adds the search fragment through replaceFragment, so Back returns to the current tab.
		replaceFragment(VideoRandomSearchFragment.newInstance());
	}

	// 유저 프로파일 창 보여주기
	public void showUserProfileDialog(UserInfo profileUser) {
		UserProfileDialog	sheet = UserProfileDialog.newInstance(this,  profileUser);
		sheet.show(getSupportFragmentManager(), null);
	}

	// 선택한 이미지를 보여주고 프로파일 이미지로 변경할지 확인
	@Override
	public void onImagePicked(final String imagePath) {
		ImageLoader.getInstance().displayImage("file://" + imagePath, profileImage);
		ImageLoader.getInstance().displayImage("file://" + imagePath, profileImageBg);
		jp.wasabeef.blurry.Blurry.with(MainActivity.this).radius(25).sampling(2).capture(profileImageBg).into(profileImageBg);
		MessageDialog.show(this, getString(R.string.profile_image),
			getString(R.string.profile_image_update_confirm),
			getString(R.string.profile_image_update), getString(R.string.common_confirm_no),
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<String>	paths = new ArrayList<>();
					paths.add(imagePath);
					app.net.uploadFiles(MainActivity.this, 0, paths.toArray(new String[paths.size()]), new Net.NetCallback() {
						@Override
						public void onFailure (int resultCode, String resultMessage) {
							Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(Net.NetResponse response) {
							Net.UploadResponse rc = (Net.UploadResponse)response;
							// Only one path is uploaded, so the first returned URL belongs to it.
							String fileUrl = rc.urls.get(0);
							uploadProfileImage(fileUrl);
						}
					});
				}
			},
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshProfileImage();
				}
			});
	}

	@Override
	public void onBackPressed() {
		// Back is handled in priority order: close the drawer, show a hidden bottom menu, pop an
		// added fragment, return to tab 0, and only then ask to exit.
		DrawerLayout	drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
			return;
		}

		if (bottomMenu.getVisibility() == View.GONE) {
			showBottomMenu();
			return;
		}

		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else if (currentTab != 0) {		// 방송 탭이 아닌상태에서는 방송 탭으로 이동
			liveClubTab.setChecked(true);
			// performClick runs the tab's listener, which calls showTab(0) and updates currentTab.
			liveClubTab.performClick();
		} else {
			ExitDialog.show(this, new ExitDialog.ExitListener() {
				@Override
				public void onExit (boolean stopPush, boolean allNight) {
					// The choices are saved only for a logged-in user. allNight and nightOnly are
					// set only when push is stopped, and always as opposites. The push setting is
					// sent to the server in either case, then the activity finishes.
					if (app.myInfo.isLoggedIn()) {
						app.myInfo.stopPush = stopPush;			// 푸쉬 알림 거부를 하면 전체 메시지 수신거부를 옵션해준다.
						if (stopPush) {
							app.myInfo.allNight = allNight;
							app.myInfo.nightOnly = !allNight;
						}
						app.myInfo.save(MainActivity.this);
					}
					app.net.updatePushSetting(MainActivity.this, app.myInfo.userId, AppUtils.getDeviceId(MainActivity.this), app.myInfo.stopPush, null);
					MainActivity.this.finish();
				}
			});
		}
	}

	public void hideBottomMenu() {
		// Slides the menu down by its own height with acceleration and sets it to GONE when the
		// slide ends. onBackPressed checks for that GONE state.
		bottomMenu.animate().translationY(bottomMenu.getHeight()).setInterpolator(new AccelerateInterpolator(2)).withEndAction(new Runnable() {
			@Override
			public void run() {
				bottomMenu.setVisibility(View.GONE);
			}
		}).start();
	}

	public void showBottomMenu() {
		// Makes the menu visible as the slide starts, so it is drawn while it moves back to offset
		// 0.
		bottomMenu.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).withStartAction(new Runnable() {
			@Override
			public void run() {
				bottomMenu.setVisibility(View.VISIBLE);
			}
		}).start();
	}

	public void updateUnreadBadge() {
		// runOnUiThread lets callers on any thread update the badge. The count is read inside the
		// runnable. 0 hides the badge, 1 to 99 show the number, and 100 or more show "+99".
		if (unreadCountText == null) return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int unreadCount = app.chatManager.getUnreadCount();
				if (unreadCount == 0) {
					unreadCountText.setVisibility(View.INVISIBLE);
				} else {
					unreadCountText.setVisibility(View.VISIBLE);
					unreadCountText.setText(unreadCount < 100 ? Integer.toString(unreadCount) : "+99");
				}
			}
		});
	}


	/**
	 * Checks whether the device settings allow high-accuracy updates at 1000 ms. If they do, a
	 * location is fetched. If the problem can be resolved, the settings dialog is offered. Other
	 * failures are ignored and no location is sent.
	 */
	public void requestLocationSettings() {
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(1000);
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
		Task<com.google.android.gms.location.LocationSettingsResponse> task = com.google.android.gms.location.LocationServices.getSettingsClient(MainActivity.this).checkLocationSettings(builder.build());
		task.addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>() {
			@Override
			public void onSuccess(com.google.android.gms.location.LocationSettingsResponse response) {
				requestLocationUpdates();
			}
		});
		task.addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener(){
			@Override
			public void onFailure(Exception e) {
				if(e instanceof ResolvableApiException) {
					// 위치 정보 설정이 꺼져있음 사용자 설정 변경으로 유도 사용자가 위치정보 설정을 변경하면 콜백 메소드로 결과가 들어옴
					ResolvableApiException resolvableApi = (ResolvableApiException) e;
					showLocationSettingsDialog(resolvableApi);
				}
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation uses the same back handling, including the exit dialog when the activity
		// is on tab 0.
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the EventBus, stops location updates, disconnects the location client,
		// removes the XMPP listeners and releases billing, undoing what onCreate set up.
		EventBus.getDefault().unregister(this);
		// 위치 정보 연결 종료
		if (fusedLocationClient != null) fusedLocationClient.removeLocationUpdates(locationCallback);
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.disconnect();
		}
		unregisterXmppListeners();
		if (billingProcessor != null) {
			billingProcessor.release();
		}
		super.onDestroy();
	}

}
