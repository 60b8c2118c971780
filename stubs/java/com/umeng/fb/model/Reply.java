/*
 * Stand-in for Umeng's feedback SDK (com.umeng.fb.model.Reply), a vendor jar that is not served.
 * One message of a feedback conversation; created_at is a UTC time "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
 */
package com.umeng.fb.model;

public class Reply {

	public static final String TYPE_USER_REPLY = "user_reply";
	public static final String TYPE_DEV_REPLY = "dev_reply";

	public String reply_id;
	public String content;
	public String type;
	public String created_at;
}
