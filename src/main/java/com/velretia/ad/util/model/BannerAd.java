package com.velretia.ad.util.model;

/**
 * One banner creative: its link id (reported on click), where a click goes and the image to show.
 */
public class BannerAd
{
    public int id;
    public String clickUrl;
    public String imageUrl;
}
