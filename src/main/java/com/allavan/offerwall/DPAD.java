/*
 * Runs the offerwall SDK. init stores the publisher id, app id and user key in preferences, sets
 * CConfig.BASE_URL (the requests themselves use only relative paths such as v1/sdk/list) and sends
 * an init request whose answer is ignored. getAdList, conFirmPartIn and conFirmComplete each POST
 * a JSON body through Api and answer with onSuccess or onFailed, then onComplete. Joins are
 * mirrored in one lazily opened DB_Offerwall_PartAds, keyed by ad id, that the list and join
 * answers keep in line with the server. Consent to the terms is a boolean preference, SP_ALLOW,
 * set only by the consent dialog.
 */
package com.allavan.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.allavan.offerwall.bean.DPAdInfo;
import com.allavan.offerwall.bean.PartInfo;
import com.android.volley.Request;
import com.cyririx.volleyhelper.imp.CallBackListener;
import com.cyririx.volleyhelper.imp.OnRequestCallback;
import com.jaldarix.baselib.PreferenceUtil;
import com.jaldarix.baselib.frame.api.DPAdInit_API;
import com.jaldarix.baselib.frame.base.BaseJsonApi;
import com.jaldarix.baselib.frame.center.CConfig;
import com.jaldarix.baselib.frame.center.CStatic;
import com.jaldarix.baselib.frame.db.DB_Offerwall_PartAds;
import com.jaldarix.utils.Utils_Alert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the offerwall SDK. init stores the publisher id, app id and user key that every
 * request carries; the ad calls answer on the main thread through their callbacks. The device's
 * joined ads are mirrored in DB_Offerwall_PartAds.
 */
public class DPAD
{
    /**
     * Opened on first use by getPartDB and then shared by every request. It holds one part-in
     * record per joined ad, found by ad id.
     */
    private static DB_Offerwall_PartAds partDB;

    public static void init(Context context, String pubId, String appId, String userKey)
    {
        // Preferences, CConfig and the init request are all given the application context rather
        // than the caller's.
        Context app = context.getApplicationContext();
        PreferenceUtil.setValue(app, CStatic.PUBID, pubId);
        PreferenceUtil.setValue(app, CStatic.APPID, appId);
        // The user key is stored under SP_MEMNO.
        PreferenceUtil.setValue(app, CStatic.SP_MEMNO, userKey);
        // The offerwall API host is a setting
        CConfig.BASE_URL = System.getProperty("offerwall.url", "http://127.0.0.1:8780/offerwall/");
        CConfig.init(app);
        // Quiet does nothing on response or error, so a failed init is not reported to the caller.
        new DPAdInit_API(app).request(app, new Quiet<DPAdInit_API>());
    }

    public static void showOfferwall(Activity activity)
    {
        // The intent has no extras, so DPADOfferwallActivity passes null arguments to its
        // fragment.
        activity.startActivity(new Intent(activity, DPADOfferwallActivity.class));
    }

    /**
     * ListApi parses the answer and updates the part-in records before this callback runs. The
     * list comes in server order and may include rows with an empty adid.
     */
    public static void getAdList(Activity activity, final AdListCallBack callBack)
    {
        new ListApi(activity).request(activity, new Quiet<Api>()
        {
            @Override
            public void onResponse(Api api)
            {
                // setResponseData swaps in a fresh list on every answer. The list is empty when
                // the answer has no "list" array.
                callBack.onSuccess(((ListApi) api).list);
                callBack.onComplete();
            }

            @Override
            public void onErrorResponse(Api api)
            {
                // code is the server's "code", or BaseRequest.NO_ANSWER (-100) when none could be
                // read. msg is the answer's message, or the transport's when the answer had none.
                callBack.onFailed(api.result.code, api.result.msg);
                callBack.onComplete();
            }
        });
    }

    /**
     * Joins the ad. On success the server's copy (joined, with its part id) is recorded and
     * handed back; code -1 means the ad cannot be joined any more.
     */
    public static void conFirmPartIn(Activity activity, final DPAdInfo adInfo, final AdPartCallBack callBack)
    {
        // The callbacks reach the database through the application context, so they don't depend
        // on the activity.
        final Context app = activity.getApplicationContext();
        JSONObject body = new JSONObject();
        // Only the ad id is sent, so the caller's other fields have no effect on the join.
        put(body, "adid", adInfo.getAdid());
        new Api(activity, "v1/sdk/join", body).request(activity, new Quiet<Api>()
        {
            @Override
            public void onResponse(Api api)
            {
                // The server's "data" object, not the passed adInfo, becomes the record and the
                // result, so the part id is the one the server issued. If "data" is missing, every
                // field is empty or false.
                DPAdInfo joined = toAdInfo(api.data);
                // This record lets conFirmComplete find the part id later, even when the caller
                // passes a list copy whose part_id is empty.
                getPartDB(app).pushPartInfo(toPartInfo(joined));
                callBack.onSuccess(joined);
                callBack.onComplete();
            }

            @Override
            public void onErrorResponse(Api api)
            {
                // Only code -1 drops the stored record of the passed ad. Any other failure keeps
                // it, so a later call can still use its part id.
                if (api.result.code == -1) {
                    getPartDB(app).removePartInfo(toPartInfo(adInfo));
                }
                callBack.onFailed(api.result.code, api.result.msg);
                callBack.onComplete();
            }
        });
    }

    /**
     * Asks the server to confirm the joined ad as complete and credit its reward. The part-in
     * record goes away on success and on code -1 (nothing left to confirm).
     */
    public static void conFirmComplete(Activity activity, final DPAdInfo adInfo, final AdComCallBack callBack)
    {
        final Context app = activity.getApplicationContext();
        // The part id is looked up in order: the caller's object, then the stored record for the
        // same ad id, else "". For example, an ad joined earlier but passed in with part_id ""
        // sends the id saved by conFirmPartIn.
        String partId = adInfo.getPart_id();
        if (TextUtils.isEmpty(partId)) {
            PartInfo stored = getPartDB(app).getInfo(adInfo.getAdid());
            partId = stored == null ? "" : stored.getPart_id();
        }
        JSONObject body = new JSONObject();
        put(body, "adid", adInfo.getAdid());
        put(body, "part_id", partId);
        new Api(activity, "v1/sdk/complete", body).request(activity, new Quiet<Api>()
        {
            @Override
            public void onResponse(Api api)
            {
                // The record is removed by the passed ad's id, whatever the server sends back. The
                // server's msg is the success text.
                getPartDB(app).removePartInfo(toPartInfo(adInfo));
                callBack.onSuccess(api.result.msg);
                callBack.onComplete();
            }

            @Override
            public void onErrorResponse(Api api)
            {
                if (api.result.code == -1) {
                    getPartDB(app).removePartInfo(toPartInfo(adInfo));
                }
                callBack.onFailed(api.result.code, api.result.msg);
                callBack.onComplete();
            }
        });
    }

    /**
     * True when the user has agreed to the offerwall terms. Otherwise the consent dialog is shown,
     * false is returned and the callback gets the answer.
     */
    public static boolean checkPermissionAgree(Activity activity, OnRequestCallback callback)
    {
        // The default is false, so the first call on a device always shows the dialog.
        if (PreferenceUtil.getValue(activity.getApplicationContext(), CStatic.SP_ALLOW, false)) {
            return true;
        }
        // false is returned at once. The user's answer comes later through callback.
        showConsent(activity, R.string.dpad_policy_title, callback);
        return false;
    }

    /**
     * Asks for the consent again; declining withdraws it.
     */
    public static void showdialog(Activity activity, OnRequestCallback callback)
    {
        // Same dialog under another title. Declining stores false, so the next
        // checkPermissionAgree shows the consent again.
        showConsent(activity, R.string.dpad_policy_again_title, callback);
    }

    public static DpadQaLayout getQaView(Activity activity)
    {
        return new DpadQaLayout(activity);
    }

    private static void showConsent(Activity activity, int titleRes, final OnRequestCallback callback)
    {
        final Context app = activity.getApplicationContext();
        // Each button stores its answer in SP_ALLOW before calling back, so a later
        // checkPermissionAgree already sees it.
        Utils_Alert.showAlertDialog(activity, titleRes, activity.getString(R.string.dpad_policy_msg), false,
                R.string.dpad_policy_agree, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PreferenceUtil.setValue(app, CStatic.SP_ALLOW, true);
                        callback.onResult(true);
                    }
                }, R.string.dpad_policy_disagree, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PreferenceUtil.setValue(app, CStatic.SP_ALLOW, false);
                        callback.onResult(false);
                    }
                }, null);
    }

    /**
     * Synchronized because ListApi calls this on the worker thread that parses answers, while the
     * other callbacks call it on the main thread. Without the lock, two instances could be
     * created.
     */
    static synchronized DB_Offerwall_PartAds getPartDB(Context context)
    {
        if (partDB == null) {
            partDB = new DB_Offerwall_PartAds(context.getApplicationContext(), null);
        }
        return partDB;
    }

    /**
     * optString gives "" and optBoolean gives false for a missing key, so absent fields keep
     * DPAdInfo's defaults.
     */
    static DPAdInfo toAdInfo(JSONObject o)
    {
        DPAdInfo info = new DPAdInfo();
        info.setAdid(o.optString("adid"));
        info.setTitle(o.optString("title"));
        info.setDescription(o.optString("description"));
        info.setIcon(o.optString("icon"));
        info.setRwd(o.optString("rwd"));
        info.setRevenue_type(o.optString("revenue_type"));
        info.setRevenue_type_str(o.optString("revenue_type_str"));
        info.setPackage_name(o.optString("package_name"));
        info.setLanding_url(o.optString("landing_url"));
        info.setPart_id(o.optString("part_id"));
        info.setParted(o.optBoolean("parted"));
        return info;
    }

    /**
     * The ad id goes into campaign_id. Only the ad id, part id and landing URL are kept.
     */
    private static PartInfo toPartInfo(DPAdInfo adInfo)
    {
        PartInfo part = new PartInfo();
        part.setCampaign_id(adInfo.getAdid());
        part.setPart_id(adInfo.getPart_id());
        part.setLandingUrl(adInfo.getLanding_url());
        return part;
    }

    /**
     * A JSONException is printed and the key is left out of the body, so callers never handle the
     * exception.
     */
    static void put(JSONObject o, String key, Object value)
    {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A POST of body to path of the offerwall API; data holds the answer's "data" object.
     */
    static class Api extends BaseJsonApi<Api>
    {
        private final String path;
        private final JSONObject body;
        JSONObject data = new JSONObject();

        Api(Context context, String path, JSONObject body)
        {
            super(context);
            this.path = path;
            this.body = body;
        }

        /**
         * BaseRequest sends whatever getHeaders returns as the JSON body, so the body goes out
         * here.
         */
        @Override
        public JSONObject getHeaders()
        {
            return body;
        }

        @Override
        public int getRequestType()
        {
            return Request.Method.POST;
        }

        @Override
        public String getRequestUrl()
        {
            // Relative path under CConfig.BASE_URL, as set by init.
            return path;
        }

        @Override
        public void setResponseData(Context context, JSONObject jsonObject)
        {
            JSONObject d = jsonObject.optJSONObject("data");
            // data is never null, so readers such as ListApi and DPADQaActivity can call opt
            // methods on it without a check.
            data = d == null ? new JSONObject() : d;
        }
    }

    /**
     * The ad list. The part-in records are brought in line with what the server says was joined.
     */
    private static class ListApi extends Api
    {
        List<DPAdInfo> list = new ArrayList<>();

        ListApi(Context context)
        {
            // The list request has an empty body. The ids go out through whatever BaseJsonApi
            // adds.
            super(context, "v1/sdk/list", new JSONObject());
        }

        @Override
        public void setResponseData(Context context, JSONObject jsonObject)
        {
            // The parent call fills data first; this loop then reads "list" from it.
            super.setResponseData(context, jsonObject);
            List<DPAdInfo> ads = new ArrayList<>();
            JSONArray array = data.optJSONArray("list");
            // When "list" is missing, the loop doesn't run and an empty list is returned.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                DPAdInfo info = toAdInfo(o);
                // Rows with an empty adid skip the database but still go into the returned list.
                if (!TextUtils.isEmpty(info.getAdid())) {
                    // Each listed ad sets its record by the server's flag: parted pushes it,
                    // otherwise it is removed. Records of ads that are missing from the list are
                    // left as they are.
                    if (info.isParted()) {
                        getPartDB(context).pushPartInfo(toPartInfo(info));
                    } else {
                        getPartDB(context).removePartInfo(toPartInfo(info));
                    }
                }
                ads.add(info);
            }
            // list is assigned only after the whole array is parsed.
            list = ads;
        }
    }

    /**
     * A request listener with no loading UI of its own; the callers show their own.
     */
    static class Quiet<T> implements CallBackListener<T>
    {
        /**
         * Loading hooks are left empty; callers that want loading UI show their own.
         */
        @Override
        public void showloadingUI()
        {
        }

        @Override
        public void cancleloadingUI()
        {
        }

        @Override
        public void onResponse(T request)
        {
        }

        @Override
        public void onErrorResponse(T request)
        {
        }
    }
}
