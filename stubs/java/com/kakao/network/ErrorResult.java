/*
 * Stand-in for com.kakao.network.ErrorResult (Kakao SDK), which is not served here: the error a
 * Kakao request answers with.
 */
package com.kakao.network;

public class ErrorResult
{
    private final String errorMessage;

    public ErrorResult(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
