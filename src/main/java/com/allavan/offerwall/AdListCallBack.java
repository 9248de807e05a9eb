package com.allavan.offerwall;

import com.allavan.offerwall.bean.DPAdInfo;

import java.util.List;

/**
 * Answer of a DPAD call on the main thread: onSuccess or onFailed (code -1: the ad can no longer
 * be taken), then always onComplete.
 */
public interface AdListCallBack
{
    void onSuccess(List<DPAdInfo> list);

    void onFailed(int code, String msg);

    void onComplete();
}
