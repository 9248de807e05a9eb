/*
 * Plain holder for a title, ad id, action text and part id. Each field starts as an empty string,
 * so a getter returns "" until its setter is called.
 */
package com.jaldarix.baselib.frame.db;

public class HistoryItem {
private String title = "";
private String adid = "";
private String action_str = "";
private String partId = "";
public String getTitle() {
	return title;
}
public void setTitle(String title) {
	this.title = title;
}
public String getAdid() {
	return adid;
}
public void setAdid(String adid) {
	this.adid = adid;
}
public String getAction_str() {
	return action_str;
}
public void setAction_str(String action_str) {
	this.action_str = action_str;
}
public String getPartId() {
	return partId;
}
public void setPartId(String partId) {
	this.partId = partId;
}

}
