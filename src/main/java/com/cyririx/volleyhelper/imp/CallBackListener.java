package com.cyririx.volleyhelper.imp;

/**
 * Callbacks of a JsonRequest. The request itself is handed back, with its result and parsed data.
 */
public interface CallBackListener<T>
{
    void showloadingUI();

    void cancleloadingUI();

    void onResponse(T request);

    void onErrorResponse(T request);
}
