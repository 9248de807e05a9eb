/*
 * Shows an offerwall list inside a lazily loaded fragment. onLazyLoad builds the views and a
 * RecyclerView adapter chain, then loads offers through DPAD.getAdList once the permission and
 * time checks pass. Tapping an offer goes through handleClick, which asks DPAD either to register
 * participation (partInAd) or to confirm completion (completeAd), sometimes after a detail dialog
 * or an install prompt. Both calls show a loading message, find the offer in the shared adapter
 * data with indexOfAd, and notify the outer wrapper. onLazyDestroyView stores an end time in
 * preferences, and the next onLazyLoad compares it with the clock.
 */
package com.allavan.offerwall;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.allavan.offerwall.bean.DPAdInfo;
import com.jaldarix.baselib.PreferenceUtil;
import com.jaldarix.baselib.base.LazyBaseFragment;
import com.jaldarix.baselib.frame.center.CStatic;
import com.jaldarix.baselib.frame.util.CTools;
import com.jaldarix.baselib.frame.util.ToastManager;
import com.jaldarix.baselib.frame.view.widget.AutoSwipeRefreshLayout;
import com.jaldarix.baselib.inter.FilterdOnClickListener;
import com.jaldarix.commonrecyclerviewadpater.MultiItemTypeAdapter;
import com.jaldarix.commonrecyclerviewadpater.base.ItemViewDelegate;
import com.jaldarix.commonrecyclerviewadpater.base.ViewHolder;
import com.jaldarix.commonrecyclerviewadpater.wrapper.EmptyWrapper;
import com.jaldarix.commonrecyclerviewadpater.wrapper.HeaderAndFooterWrapper;
import com.jaldarix.utils.Utils_Alert;
import com.cyririx.volleyhelper.VolleyHelper;
import com.cyririx.volleyhelper.imp.OnRequestCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DPADOfferwallFragment extends LazyBaseFragment {
    /**
     * Holds the offer list. Updates are written to its getmDatas() list, but change notifications
     * go to headerFooterWrapper, which is the adapter actually attached to the RecyclerView.
     */
    MultiItemTypeAdapter<DPAdInfo> adapter;
    /**
     * The outermost adapter in the chain. Only a footer is added to it, so a data index passed to
     * its notify calls matches the row position.
     */
    private HeaderAndFooterWrapper<DPAdInfo> headerFooterWrapper;
    private RecyclerView recyclerView;
    /**
     * Kept as a field so loadAdList can stop the spinner and the permission callbacks in
     * onLazyLoad can start a refresh.
     */
    private AutoSwipeRefreshLayout refreshLayout;

    /**
     * Row delegate for offers. It draws the icon, the texts and the confirm button, and sends taps
     * to handleClick.
     */
    private class AdItemDelegate implements ItemViewDelegate<DPAdInfo> {
        /**
         * Picks the action for a tapped offer. A parted cpi offer is completed. The exception is
         * when it has a package name and CTools.isexit returns null for it: then a dialog offers
         * to open the landing URL, and nothing else happens. Any other parted offer goes to
         * partInAd. An offer not yet parted first gets a detail dialog when its reward text looks
         * like a number.
         */
        private void handleClick(DPAdInfo dPAdInfo) {
            if (dPAdInfo.isParted()) {
                // The revenue type is compared with cpi ignoring case, so CPI or Cpi also take
                // this branch.
                if (dPAdInfo.isParted() && dPAdInfo.getRevenue_type().toLowerCase().equalsIgnoreCase("cpi")) {
                    // cpi
                    if (!TextUtils.isEmpty(dPAdInfo.getPackage_name())) {
                        // A null result from CTools.isexit is handled as the package not being
                        // present. The return skips completeAd for this tap.
                        if (CTools.isexit(getActivity(), dPAdInfo.getPackage_name()) == null) {
                            // 未安装
                            Utils_Alert.showAlertDialog(getActivity(), 0,
                                    "아직 앱 설치가 되지 않았습니다. 스토어로 이동할까요?", false, android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Pressing OK opens the offer's landing URL, the same
                                            // URL that partInAd opens after participation.
                                            CTools.launchUrlInDefaultBrowser(getActivity(), dPAdInfo.getLanding_url());
                                        }
                                    }, android.R.string.cancel, null, null);
                            return;
                        }
                    }
                    completeAd(dPAdInfo);
                    return;
                }
                partInAd(dPAdInfo);
                return;
            }


            // Must match the whole string: any run of digits, commas and dots, then one word
            // character. For example, 1,000P and 500 match. The text 100 coins fails because of
            // the space, and an empty string fails because \w needs one character.
            String reg = "^[0-9,.]*\\w$";

            // 奖励为数字格式时显示详情对话框
            if (Pattern.matches(reg, dPAdInfo.getRwd())) {
                // The dialog gets the same offer object. Its confirm button repeats the cpi check,
                // reading the offer's state at click time.
                DPDetailDialog dPDetailDialog = new DPDetailDialog(getActivity(), dPAdInfo);
                dPDetailDialog.setonConfirmListener(new FilterdOnClickListener() {
                    public void onFilterdClick(View v) {
                        if (dPAdInfo.isParted() && dPAdInfo.getRevenue_type().toLowerCase().equalsIgnoreCase("cpi")) {
                            // cpi
                            if (!TextUtils.isEmpty(dPAdInfo.getPackage_name())) {
                                if (CTools.isexit(getActivity(), dPAdInfo.getPackage_name()) == null) {
                                    // 未安装
                                    Utils_Alert.showAlertDialog(getActivity(), 0,
                                            "아직 앱 설치가 되지 않았습니다. 스토어로 이동할까요?", false, android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    CTools.launchUrlInDefaultBrowser(getActivity(), dPAdInfo.getLanding_url());
                                                }
                                            }, android.R.string.cancel, null, null);
                                    return;
                                }
                            }
                            completeAd(dPAdInfo);
                            return;
                        }
                        partInAd(dPAdInfo);
                    }
                });
                // Returning here means the offer is handled only when the dialog's confirm button
                // is pressed, not on this tap.
                dPDetailDialog.show();
                return;
            }


            if (dPAdInfo.isParted() && dPAdInfo.getRevenue_type().toLowerCase().equalsIgnoreCase("cpi")) {
                // cpi
                if (!TextUtils.isEmpty(dPAdInfo.getPackage_name())) {
                    if (CTools.isexit(getActivity(), dPAdInfo.getPackage_name()) == null) {
                        // 未安装
                        Utils_Alert.showAlertDialog(getActivity(), 0,
                                "아직 앱 설치가 되지 않았습니다. 스토어로 이동할까요?", false, android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CTools.launchUrlInDefaultBrowser(getActivity(), dPAdInfo.getLanding_url());
                                    }
                                }, android.R.string.cancel, null, null);
                        return;
                    }
                }
                completeAd(dPAdInfo);
                return;
            }
            // An unparted offer whose reward text is not number-like goes straight to
            // participation.
            partInAd(dPAdInfo);
        }


        public AdItemDelegate() {
        }

        public int getItemViewLayoutId() {
            return R.layout.dpad_item_list;
        }

        /**
         * This delegate accepts every item. Items with an empty adid are also accepted by BeaconItemDelegate.
         */
        public boolean isForViewType(DPAdInfo item, int position) {
            return true;
        }

        /**
         * Binds one offer. The icon URL is loaded through Volley's shared ImageLoader only when it
         * is non-empty. Each text is prefixed with an empty string so setText receives a String.
         * Any exception from these calls is printed, and binding continues with the button.
         */
        public void convert(ViewHolder holder, final DPAdInfo t, int position) {
            NetworkImageView imageView = (NetworkImageView) holder.getView(R.id.dpad_item_icon);
            if (!TextUtils.isEmpty(t.getIcon())) {
                imageView.setImageUrl(t.getIcon(), VolleyHelper.getImageLoader(getActivity()));
            }

            try {
                holder.setText(R.id.dpad_item_title, "" + t.getTitle());
                holder.setText(R.id.dpad_item_des, "" + t.getDescription());
                holder.setText(R.id.dpad_item_type, "" + t.getRevenue_type_str());

            } catch (Exception e) {
                e.printStackTrace();
            }
            // A parted offer shows the confirm label in white on the pressed blue background. Any
            // other offer shows its reward text in blue on the default background.
            if (t.isParted()) {
                holder.setTextColor(R.id.dpad_item_confirm, Color.parseColor("#ffffffff"));
                holder.setBackgroundRes(R.id.dpad_item_confirm, R.drawable.dpad_bg_round_blue_press);
                holder.setText(R.id.dpad_item_confirm, getString(R.string.dpad_confirm));
            } else {
                holder.setBackgroundRes(R.id.dpad_item_confirm, R.drawable.dpad_bg_round_blue_default);
                holder.setTextColor(R.id.dpad_item_confirm, Color.parseColor("#059ce6"));
                holder.setText(R.id.dpad_item_confirm, "" + t.getRwd());
            }
            // Both the whole row and the confirm button call handleClick through
            // FilterdOnClickListener.
            holder.setOnClickListener(R.id.dpad_item_layout, new FilterdOnClickListener() {
                public void onFilterdClick(View v) {
                    handleClick(t);
                }
            });
            holder.setOnClickListener(R.id.dpad_item_confirm, new FilterdOnClickListener() {
                public void onFilterdClick(View v) {
                    handleClick(t);
                }
            });
        }
    }

    /**
     * Delegate for entries with an empty adid. It uses the beat layout and reflects the
     * CStatic.SP_BECON preference.
     */
    private class BeaconItemDelegate implements ItemViewDelegate<DPAdInfo> {
        public int getItemViewLayoutId() {
            return R.layout.dpad_item_list_beat;
        }

        public boolean isForViewType(DPAdInfo item, int position) {
            if (TextUtils.isEmpty(item.getAdid())) {
                return true;
            }
            return false;
        }

        public void convert(ViewHolder holder, DPAdInfo t, int position) {
            NetworkImageView imageView = (NetworkImageView) holder.getView(R.id.dpad_item_icon);
            if (!TextUtils.isEmpty(t.getIcon())) {
                imageView.setImageUrl(t.getIcon(), VolleyHelper.getImageLoader(getActivity()));
            }


            // The preference is read on every bind, so notifying the wrapper redraws the row with
            // the current on/off texts and the switch's selected state.
            if (PreferenceUtil.getInstance(getActivity().getApplicationContext()).getValue(CStatic.SP_BECON, false)) {
                holder.setText(R.id.dpad_item_title, getString(R.string.dpad_beat_title_on));
                holder.setText(R.id.dpad_item_des, getString(R.string.dpad_beat_des_on));
                holder.getView(R.id.dpad_item_switch).setSelected(true);
            } else {
                holder.setText(R.id.dpad_item_title, getString(R.string.dpad_beat_title_off));
                holder.setText(R.id.dpad_item_des, getString(R.string.dpad_beat_des_off));
                holder.getView(R.id.dpad_item_switch).setSelected(false);
            }

            holder.setOnClickListener(R.id.dpad_item_layout, new FilterdOnClickListener() {
                public void onFilterdClick(View v) {

                }
            });

        }
    }

    /**
     * Returns the position of the first entry whose adid equals the offer's, compared with
     * TextUtils.equals. It returns -1 for null input or when there is no match. Matching is by
     * adid, not by object, so a caller holding an older object with the same adid still gets the
     * right position.
     */
    private int indexOfAd(DPAdInfo dPAdInfo) {
        if (dPAdInfo == null) {
            return -1;
        }

        for (int i = 0; i < adapter.getmDatas().size(); i++) {
            if (TextUtils.equals(adapter.getmDatas().get(i).getAdid(), dPAdInfo.getAdid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks DPAD to confirm that the offer was completed. A loading message is shown here and
     * cleared in onComplete. On success, any non-empty server message is toasted and the row is
     * removed.
     */
    private void completeAd(final DPAdInfo dPAdInfo) {
        showMessageLoading("완료 확인중 입니다.");
        DPAD.conFirmComplete(getActivity(), dPAdInfo, new AdComCallBack() {

            public void onSuccess(String msg) {
                if (!TextUtils.isEmpty(msg)) {
                    ToastManager.showShort(getActivity(), msg);
                }
                int postion = indexOfAd(dPAdInfo);
                if (postion != -1) {
                    adapter.getmDatas().remove(postion);
                    headerFooterWrapper.notifyItemRemoved(postion);
                }

            }

            public void onFailed(int code, String msg) {
                // Code -1 toasts the message and also removes the row. Any other code toasts a
                // failure and reopens the landing URL.
                if (code == -1) {
                    ToastManager.showShort(getActivity(), " 완료확인 할 수 없습니다.\n" + msg);
                    int postion = indexOfAd(dPAdInfo);
                    if (postion != -1) {
                        adapter.getmDatas().remove(postion);
                        headerFooterWrapper.notifyItemRemoved(postion);
                    }
                    return;
                }
                ToastManager.showShort(getActivity(), "완료 확인 실패했습니다.\n" + msg);
                CTools.launchUrlInDefaultBrowser(getActivity(), dPAdInfo.getLanding_url());
            }

            public void onComplete() {
                cancleMessageLoading();
            }
        });
    }

    /**
     * Registers participation through DPAD. On success it opens the landing URL of the tapped
     * offer and replaces its row with the returned adInfo. notifyItemChanged then makes convert
     * redraw the row in the parted style if adInfo reports isParted.
     */
    private void partInAd(final DPAdInfo dPAdInfo) {
        showMessageLoading("참여 신청중 입니다.");
        DPAD.conFirmPartIn(getActivity(), dPAdInfo, new AdPartCallBack() {
            public void onSuccess(DPAdInfo adInfo) {
                CTools.launchUrlInDefaultBrowser(getActivity(), dPAdInfo.getLanding_url());
                int postion = indexOfAd(dPAdInfo);
                if (postion != -1) {
                    adapter.getmDatas().set(postion, adInfo);
                    headerFooterWrapper.notifyItemChanged(postion);
                }
            }

            public void onFailed(int code, String msg) {
                // Code -1 removes the offer from the list. Any other code only shows a toast and
                // leaves the row as it was.
                if (code == -1) {
                    ToastManager.showShort(getActivity(), " 참여할 수 없습니다." + msg);
                    int postion = indexOfAd(dPAdInfo);
                    if (postion != -1) {
                        adapter.getmDatas().remove(postion);
                        headerFooterWrapper.notifyItemRemoved(postion);
                    }
                    return;
                }
                ToastManager.showShort(getActivity(), "참여신청했으나 실패했습니다." + msg);
            }

            public void onComplete() {
                cancleMessageLoading();
            }
        });
    }

    /**
     * Replaces the adapter's data with the fetched list. The wrapper is attached to the
     * RecyclerView on the first success only; later loads just notify it. onFailed leaves the list
     * untouched, and onComplete stops the refresh spinner.
     */
    private void loadAdList() {
        DPAD.getAdList(getActivity(), new AdListCallBack() {
            public void onSuccess(List<DPAdInfo> list) {
                adapter.setmDatas(list);
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(headerFooterWrapper);
                } else {
                    headerFooterWrapper.notifyDataSetChanged();
                }
            }

            public void onFailed(int code, String msg) {
            }

            public void onComplete() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    protected void onLazyDestroyView() {
        // When allow_policu is set, stores an end time one hour ahead. 60 * 60 * 1000L is
        // 3,600,000 ms, so leaving at time t gives end_time t + 3,600,000. The L suffix keeps the
        // arithmetic in long.
        if (PreferenceUtil.getInstance(getActivity().getApplicationContext()).getValue("allow_policu", false)) {
            PreferenceUtil.getInstance(getActivity().getApplicationContext()).setValue("end_time", System.currentTimeMillis() + 60 * 60 * 1000L);
        }
        super.onLazyDestroyView();
    }

    @Override
    protected void onLazyLoad(Bundle savedInstanceState) {
        super.onLazyLoad(savedInstanceState);

        // The layout must be set before any of the findViewBId calls below.
        setContentView(R.layout.dpad_activity);


        findViewBId(R.id.dpad_title_layout).setVisibility(View.GONE);
        findViewBId(R.id.dpad_title_layout_bottom).setVisibility(View.GONE);

        TextView qaView = (TextView) findViewBId(R.id.dpad_qaview);
        refreshLayout = (AutoSwipeRefreshLayout) findViewBId(R.id.dpad_autorefresh);
        // A pull-to-refresh reloads at once only when DPAD.checkPermissionAgree returns true. When
        // it returns false, the load runs only if its callback later reports success.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!DPAD.checkPermissionAgree(getActivity(), new OnRequestCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            loadAdList();
                        }
                    }
                })) {
                    return;
                }
                loadAdList();
            }
        });

        recyclerView = (RecyclerView) findViewBId(R.id.dpad_recyclerview);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Android N and later use the Html.fromHtml overload that takes flags; older versions only
        // have the one-argument form.
        qaView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.dpad_qa_txt),Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.dpad_qa_txt)));

        qaView.setOnClickListener(new FilterdOnClickListener() {
            public void onFilterdClick(View v) {
                Intent mIntent = new Intent(getActivity(), DPADQaActivity.class);
                // The activity starts with FLAG_ACTIVITY_NEW_TASK, and the fragment's arguments,
                // if any, are passed on as extras.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (getArguments() != null) {
                    mIntent.putExtras(getArguments());
                }
                getActivity().startActivity(mIntent);
            }
        });


        // The adapter and its wrappers are built before any refresh is triggered below, so they
        // exist when loadAdList's callback uses them.
        adapter = new MultiItemTypeAdapter<>(getActivity(), new ArrayList<DPAdInfo>());
        adapter.addItemViewDelegate(new AdItemDelegate());
        adapter.addItemViewDelegate(new BeaconItemDelegate());
        // The chain is adapter, then EmptyWrapper holding the empty-list view, then
        // HeaderAndFooterWrapper with DPAD's QA view as footer. Only the outermost wrapper is set
        // on the RecyclerView.
        EmptyWrapper emptyWrapper = new EmptyWrapper<>(adapter);
        View mEmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.dpad_item_empty, null);
        // MATCH_PARENT in both directions, so the empty view fills the list.
        mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((TextView) mEmptyView.findViewById(R.id.id_empty_view)).setText(getString(R.string.dpad_empty_list));
        emptyWrapper.setEmptyView(mEmptyView);
        headerFooterWrapper = new HeaderAndFooterWrapper<>(emptyWrapper);
        headerFooterWrapper.addFootView(DPAD.getQaView(getActivity()));

        // If the permission check returns false, onLazyLoad stops here, and the callback starts
        // the refresh when it reports success.
        if (!DPAD.checkPermissionAgree(getActivity(), new OnRequestCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    refreshLayout.preformRefresh();
                }
            }
        })) {
            return;
        }

        // end_time defaults to 0, which means no end time has been stored yet. If one is stored,
        // the DPAD.showdialog dialog comes first once that time has passed. For example, with
        // end_time stored at t, reopening at t + 30 min refreshes at once. Reopening at t + 2 h
        // shows the dialog and refreshes only if it reports success.
        long endTime = PreferenceUtil.getInstance(getActivity().getApplicationContext()).getValue("end_time", 0L);
        if (endTime != 0L && System.currentTimeMillis() > endTime) {

            DPAD.showdialog(getActivity(), new OnRequestCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        refreshLayout.preformRefresh();
                    }
                }
            });
        } else {
            refreshLayout.preformRefresh();
        }


    }
}
