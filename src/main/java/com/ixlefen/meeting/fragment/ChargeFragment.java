/*
 * Shows the user's point balance and a set of rows for buying or earning points: six purchase
 * tiers handed to MainActivity, two offerwall SDKs and a Facebook dialog. onCreateView binds the
 * views and caches the activity and MyApplication. It then draws the cached balance, asks the
 * server for fresh point data and initialises both SDKs. The balance label is redrawn whenever a
 * PointUpdatedEvent arrives while the fragment is registered with EventBus.
 */
package com.ixlefen.meeting.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.allavan.offerwall.DPAD;
import com.fpang.lib.FpangSession;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.dialog.FacebookDialog;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import java.text.NumberFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChargeFragment extends Fragment {

    private MainActivity activity;
    private MyApplication app;

    private boolean isVip;

    @BindView(R.id.tvTitle)
    TextView m_tvTitle;
    @BindView(R.id.tvMyPoint)
    TextView m_tvMyPoint;

    /**
     * Skips the request when the fragment has no activity. On success it copies point, rank and
     * the VIP flag into the shared app.myInfo and into isVip; a failure is ignored, and the
     * previously cached values stay.
     */
    private void loadPointInfo() {
        if (activity != null) {
            app.net.getChargeInfo(activity, app.myInfo.userId, new Net.NetCallback() {
                @Override
                public void onSuccess(Net.NetResponse response) {
                    Net.ChargeInfo result = (Net.ChargeInfo) response;

                    app.myInfo.point = result.point;
                    app.myInfo.rank = result.rank;
                    isVip = result.vip;
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {

                }
            });
        }
    }

    private void setupViews(View view) {
        // The two offerwall rows are hidden unless the server_lang string is "korean" in any
        // letter case; INVISIBLE keeps their space in the layout, so the other rows do not shift.
        if (!"korean".equalsIgnoreCase(getString(R.string.server_lang))) {
            view.findViewById(R.id.llItemAdSync).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.llItemTnk).setVisibility(View.INVISIBLE);
        }

        // Formats with the default locale's digit grouping, for example 12500 becomes "12,500" in
        // an English locale.
        m_tvMyPoint.setText(NumberFormat.getNumberInstance().format(app.myInfo.point));
        m_tvTitle.setShadowLayer(2, 2, 2, Color.GRAY);
    }

    private void initFpang() {
        FpangSession.init(getActivity());
        FpangSession.setMarket("google");
    }

    private void initDpad() {
        DPAD.init(getActivity(), getString(R.string.areajoy_pubid), getString(R.string.areajoy_appid), String.valueOf(app.myInfo.userId));
    }

    private void showAdSync() {
        // The user id is set just before the list opens, so the list is shown for the current
        // account's id.
        FpangSession.setUserId(String.valueOf(app.myInfo.userId));
        FpangSession.showAdsyncList(getActivity(), getString(R.string.charge_05));
    }

    private void showOfferwall() {
        DPAD.showOfferwall(getActivity());
    }

    @OnClick
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llItem2:
                activity.purchasePoint(1);
                break;
            case R.id.llItem3:
                activity.purchasePoint(2);
                break;
            case R.id.llItem4:
                activity.purchasePoint(3);
                break;
            case R.id.llItem5:
                activity.purchasePoint(4);
                break;
            case R.id.llItem6:
                activity.purchasePoint(5);
                break;
            case R.id.llItem7:
                activity.purchasePoint(6);
                break;
            case R.id.llItemAdSync:
                showAdSync();
                break;
            case R.id.llItemTnk:
                showOfferwall();
                break;
            case R.id.llItemFbLike:
                FacebookDialog.show(getContext());
                break;
        }
    }

    /**
     * A fragment needs a public no-argument constructor so the framework can re-create it from
     * saved state.
     */
    public ChargeFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_charge, container, false);
        // Binding has to come before setupViews, which writes to m_tvMyPoint, and app has to be
        // set before setupViews, loadPointInfo and initDpad read app.myInfo.
        ButterKnife.bind(this, view);

        activity = (MainActivity) getActivity();
        activity.getSupportActionBar().hide();
        app = (MyApplication) activity.getApplicationContext();

        setupViews(view);
        loadPointInfo();

        initFpang();
        initDpad();

        // Registered here and released in onDestroy, so point updates are received from view
        // creation until the fragment is destroyed.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyPointUpdated(AppEvents.PointUpdatedEvent event) {
        m_tvMyPoint.setText(NumberFormat.getNumberInstance().format(app.myInfo.point));
    }
}
