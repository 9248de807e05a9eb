package com.allavan.offerwall;

/**
 * Answer of a DPAD call on the main thread: onSuccess or onFailed (code -1: the ad can no longer
 * be taken), then always onComplete.
 */
public interface AdComCallBack
{
    void onSuccess(String msg);

    void onFailed(int code, String msg);

    void onComplete();
}
