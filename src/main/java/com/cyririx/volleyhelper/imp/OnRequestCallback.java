/*
 * Yes/no answer; DPAD's consent dialog passes whether the user agreed.
 */
package com.cyririx.volleyhelper.imp;

public interface OnRequestCallback
{
    void onResult(boolean success);
}
