/*
 * Stand-in for com.kakao.kakaolink.v2.KakaoLinkResponse (Kakao SDK), which is not served here: the
 * answer of a KakaoLink send that reached KakaoTalk. The app reads nothing from it.
 */
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse
{
    KakaoLinkResponse()
    {
    }
}
