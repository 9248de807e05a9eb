/*
 * Holds the part id, campaign id and landing URL for one part as strings; each defaults to an
 * empty string, so reading a field before its setter runs yields "" instead of null.
 */
package com.allavan.offerwall.bean;

public class PartInfo {
    private String part_id = "";
    private String campaign_id = "";
    private String landingUrl = "";

    public String getCampaign_id() {
        return campaign_id;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getPart_id() {
        return part_id;
    }

    public void setCampaign_id(String campaign_id) {
        this.campaign_id = campaign_id;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public void setPart_id(String part_id) {
        this.part_id = part_id;
    }
}
