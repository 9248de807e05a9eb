/*
 * Holds three strings for one history entry; each starts as an empty string, so a getter returns
 * "" rather than null until a setter stores another value.
 */
package com.allavan.offerwall.bean;

public class HistoryInfo {
    private String title = "";
    private String time = "";
    private String rwd = "";

    public String getRwd() {
        return rwd;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setRwd(String rwd) {
        this.rwd = rwd;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
