/*
 * Holds the text of one question or contact submission (name, email, phone, title and body)
 * together with the adid and partid strings it is tied to. Every field starts as an empty string,
 * so a new instance can be read field by field without null checks. Setters store whatever they
 * are given, including null, and nothing here checks format or length.
 */
package com.allavan.offerwall.bean;

public class QaInfo {
    private String name = "";
    private String email = "";
    private String phone = "";
    private String body = "";
    private String title = "";
    private String adid = "";
    private String partid = "";

    public String getAdid() {
        return adid;
    }

    public String getBody() {
        return body;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPartid() {
        return partid;
    }

    public String getPhone() {
        return phone;
    }

    public String getTitle() {
        return title;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPartid(String partid) {
        this.partid = partid;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
