package com.cyririx.volleyhelper.imp;

/**
 * Callbacks of a StringRequest. onStringResponse gets the raw body before onResponse or
 * onErrorResponse.
 */
public interface StringCallBackListener<T>
{
    void cancelLoadingUI();

    void onStringResponse(T request, String response);

    void onResponse(T request);

    void onErrorResponse(T request);
}
