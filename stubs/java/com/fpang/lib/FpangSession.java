/*
 * Stand-in for com.fpang.lib.FpangSession (Fpang AdSync ad offerwall SDK), which is not served
 * here. The offerwall list lives on the partner's ad network, which needs no session set-up here,
 * so showing it tells the user that it is not available here.
 */
package com.fpang.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class FpangSession
{
    public static void init(Context context)
    {
    }

    public static void setMarket(String market)
    {
    }

    public static void setUserId(String userId)
    {
    }

    /** Shows the offerwall list under the given title; here a dialog saying it is not available. */
    public static void showAdsyncList(Activity activity, String title)
    {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(com.fpang.R.string.fpang_offerwall_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
