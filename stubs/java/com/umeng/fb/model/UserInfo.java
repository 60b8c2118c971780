/*
 * Stand-in for Umeng's feedback SDK (com.umeng.fb.model.UserInfo), a vendor jar that is not
 * served. The contact entries (qq, phone, email ...) the user leaves with the feedback.
 */
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {

	private Map<String, String> contact;

	public Map<String, String> getContact() {
		return contact;
	}

	public void setContact(Map<String, String> contact) {
		this.contact = contact;
	}
}
