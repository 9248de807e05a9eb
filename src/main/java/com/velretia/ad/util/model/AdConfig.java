package com.velretia.ad.util.model;

/**
 * Ad settings of one app: its token, whether interstitial and banner ads are on (1) or off (0),
 * and the refresh interval in seconds.
 */
public class AdConfig
{
    public String appToken;
    public int interstitial;
    public int banner;
    public int intervalSec;
}
