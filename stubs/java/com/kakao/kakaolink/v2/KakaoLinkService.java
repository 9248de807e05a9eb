/*
 * Stand-in for com.kakao.kakaolink.v2.KakaoLinkService (Kakao SDK, KakaoLink v2), which is not
 * served here. A custom-template send hands the template id and its arguments to the KakaoTalk app
 * through a kakaolink:// intent; where KakaoTalk is not installed (as here) the send answers with an
 * ErrorResult through onFailure.
 */
package com.kakao.kakaolink.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import org.json.JSONObject;

import java.util.Map;

public class KakaoLinkService
{
    private static final String TALK_PACKAGE = "com.kakao.talk";

    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance()
    {
        return instance;
    }

    public void sendCustom(Context context, String templateId, Map<String, String> templateArgs,
                           ResponseCallback<KakaoLinkResponse> callback)
    {
        Uri uri = new Uri.Builder()
                .scheme("kakaolink")
                .authority("send")
                .appendQueryParameter("template_id", templateId)
                .appendQueryParameter("template_args", new JSONObject(templateArgs).toString())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(TALK_PACKAGE);

        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            callback.onFailure(new ErrorResult("KakaoTalk is not installed."));
            return;
        }
        context.startActivity(intent);
        callback.onSuccess(new KakaoLinkResponse());
    }
}
