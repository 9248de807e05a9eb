package com.allavan.offerwall;

import com.allavan.offerwall.bean.DPAdInfo;

/**
 * Answer of a DPAD call on the main thread: onSuccess or onFailed (code -1: the ad can no longer
 * be taken), then always onComplete.
 */
public interface AdPartCallBack
{
    void onSuccess(DPAdInfo adInfo);

    void onFailed(int code, String msg);

    void onComplete();
}
