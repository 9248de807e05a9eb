/*
 * Stand-in for com.kakao.network.callback.ResponseCallback (Kakao SDK), which is not served here:
 * the answer of one Kakao request, success or failure.
 */
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

public abstract class ResponseCallback<T>
{
    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSuccess(T result);
}
