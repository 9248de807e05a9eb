/*
 * Builds JSON request bodies for three ad-server endpoints, sends them through HttpClient and
 * turns the JSON replies into typed results for a ResultCallback. Each public method fills a body
 * with app_token (plus package name and library version for the fetch calls) and passes a numeric
 * method id to sendRequest. sendRequest maps that id to an endpoint path and joins it to the base
 * URL. A reply whose result_code is 0 has its result_data parsed by parseResult under the same id.
 * Any other code, a JSON error or a transport error reaches onFailure instead.
 */
package com.velretia.ad.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import com.velretia.ad.util.model.AdConfig;
import com.velretia.ad.util.model.BannerAd;
import com.velretia.ad.util.http.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Empty common supertype so onSuccess can carry either result kind; the receiver casts to
     * ConfigResult or BannerListResult according to the request it made.
     */
    public static class BaseResult {}

    public static class ConfigResult extends BaseResult {
        public AdConfig config;
    }

    public static class BannerListResult extends BaseResult {
        public ArrayList<BannerAd> banners;
    }

    /**
     * Read once at class load from the adnet.url system property, with a local default; endpoint
     * paths are appended directly, so the value must end with a slash.
     */
    private static String baseUrl = System.getProperty("adnet.url", "http://127.0.0.1:8780/adnet/");
    /**
     * Maps method ids to endpoint paths; sendRequest and parseResult both key on these ids (1
     * config, 2 banner list, 3 click), so a new endpoint needs an entry here and, if it returns
     * data, a case in parseResult.
     */
    HashMap<Integer, String> endpoints = null;

    public ApiClient() {
        endpoints = new HashMap<>();
        endpoints.put(1, "ads/getConfig");
        endpoints.put(2, "ads/loadBannerAdList");
        endpoints.put(3, "ads/clickUrl");
    }

    /**
     * onFailure receives either the server's nonzero result_code or -100 for unparsable replies
     * and transport errors.
     */
    public interface ResultCallback {
        void onFailure(int errorCode);
        void onSuccess(BaseResult result);
    }

    /**
     * Returns null for ids without a case, such as 3 for clicks; a missing or mistyped key throws
     * JSONException, which sendRequest turns into onFailure(-100).
     */
    private BaseResult parseResult(int method, JSONObject resultData) throws JSONException {
        BaseResult result = null;
        switch (method) {
            case 1: {
                result = new ConfigResult();
                ((ConfigResult)result).config = new AdConfig();
                ((ConfigResult)result).config.appToken = resultData.getString("app_token");
                ((ConfigResult)result).config.interstitial = resultData.getInt("interstitial");
                ((ConfigResult)result).config.banner = resultData.getInt("banner");
                ((ConfigResult)result).config.intervalSec = resultData.getInt("interval_sec");
            }   break;
            case 2: {
                result = new BannerListResult();
                ((BannerListResult)result).banners = new ArrayList<>();
                // A missing banners key yields an empty list rather than an error, but every item
                // that is present must have id, click_url and image_url.
                if(resultData.has("banners")) {
                    JSONArray bannerArray = resultData.getJSONArray("banners");
                    for (int i = 0; i < bannerArray.length(); i++) {
                        JSONObject itemData = (JSONObject) bannerArray.get(i);
                        BannerAd bannData = new BannerAd();
                        bannData.id = itemData.getInt("id");
                        bannData.clickUrl = itemData.getString("click_url");
                        bannData.imageUrl = itemData.getString("image_url");
                        ((BannerListResult) result).banners.add(bannData);
                    }
                }
            }
            break;
        }

        return result;
    }

    private void sendRequest(Context context, final int method, String requestData, final ResultCallback callback) {
        HttpClient client = new HttpClient();
        // For example, id 2 gives baseUrl followed by ads/loadBannerAdList.
        final String url = baseUrl + endpoints.get(method);
        client.setTimeout(10000);
        client.request(context, url, requestData, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(HttpClient client, String result) {
                try {
                    final JSONObject response = new JSONObject(result);
                    int resultCode = response.getInt("result_code");
                    // Any nonzero code is passed to onFailure unchanged as the error code.
                    if(resultCode == 0) { // success
                        BaseResult parsed = parseResult(method, response.getJSONObject("result_data"));
                        if(callback != null) callback.onSuccess(parsed);
                    }
                    else if(callback != null) callback.onFailure(resultCode);
                } catch (JSONException ex) {
                    // Malformed JSON, a missing result_code or result_data, and parse failures
                    // inside parseResult all end here.
                    if(callback != null) callback.onFailure(-100);
                }

            }

            @Override
            public void onError(HttpClient client, Exception ex) {
                // Uses the same -100 as the parse failure above, so a callback cannot tell a
                // transport error from a malformed reply.
                if(callback != null) callback.onFailure(-100);
            }
        });
    }

    /**
     * Passes a null callback, so the outcome is ignored; sendRequest checks for null before each
     * callback call.
     */
    public void reportClick(Context context, String app_token, int link_id) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("app_token", app_token);
            requestData.put("link_id", link_id);
        } catch (JSONException e) {
            // A failed put is only logged; the request is still sent with whichever fields were
            // added.
            e.printStackTrace();
        }

        this.sendRequest(context, 3, requestData.toString(), null);
    }


    /**
     * On success the callback receives a ConfigResult built from app_token, interstitial, banner
     * and interval_sec.
     */
    public void fetchConfig(Context context, String app_token, final ResultCallback callback) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("app_token", app_token);
            requestData.put("app_package", context.getPackageName());
            requestData.put("lib_version", "1.0.04");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.sendRequest(context, 1, requestData.toString(), callback);
    }

    /**
     * Same body as fetchConfig; only the endpoint id differs, and success delivers a
     * BannerListResult.
     */
    public void fetchBannerAds(Context context, String app_token, final ResultCallback callback) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("app_token", app_token);
            requestData.put("app_package", context.getPackageName());
            requestData.put("lib_version", "1.0.04");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.sendRequest(context, 2, requestData.toString(), callback);
    }
}
