/*
 * Plain holder of one offerwall ad as DPAD.toAdInfo builds it from the server's JSON. Every text
 * field starts as "", so getters return null only after a setter was given null. parted and
 * part_id carry the join state that DPAD mirrors in its part-in database.
 */
package com.allavan.offerwall.bean;

/**
 * One ad of the offerwall list. An empty adid marks the beacon row. parted and part_id tell
 * whether the user has joined the ad and under which participation id.
 */
public class DPAdInfo {
    /**
     * An empty adid keeps a row out of the part-in database in DPAD's list parsing.
     */
    private String adid = "";
    private String title = "";
    private String description = "";
    private String icon = "";
    private String rwd = "";
    private String revenue_type = "";
    private String revenue_type_str = "";
    private String package_name = "";
    private String landing_url = "";
    /**
     * Stays "" until a join. DPAD.conFirmComplete falls back to the stored record when this is
     * empty.
     */
    private String part_id = "";
    /**
     * Selects the confirm or join label in DPDetailDialog.
     */
    private boolean parted = false;

    public String getAdid() {
        return adid;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getLanding_url() {
        return landing_url;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getPart_id() {
        return part_id;
    }

    public String getRevenue_type() {
        return revenue_type;
    }

    public String getRevenue_type_str() {
        return revenue_type_str;
    }

    public String getRwd() {
        return rwd;
    }

    public String getTitle() {
        return title;
    }

    public boolean isParted() {
        return parted;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLanding_url(String landing_url) {
        this.landing_url = landing_url;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setPart_id(String part_id) {
        this.part_id = part_id;
    }

    public void setParted(boolean parted) {
        this.parted = parted;
    }

    public void setRevenue_type(String revenue_type) {
        this.revenue_type = revenue_type;
    }

    public void setRevenue_type_str(String revenue_type_str) {
        this.revenue_type_str = revenue_type_str;
    }

    public void setRwd(String rwd) {
        this.rwd = rwd;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
