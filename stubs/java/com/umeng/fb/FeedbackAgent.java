/*
 * Stand-in for Umeng's feedback SDK (com.umeng.fb.FeedbackAgent), a vendor jar that is not served.
 * Conversations and the contact info are kept on the device; a sync answers with no new developer
 * reply.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {

	private static final String PREFS = "umeng_fb_stub";
	private static final String DEFAULT_ID = "default";

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public Conversation getDefaultConversation() {
		return getConversationById(DEFAULT_ID);
	}

	/** The conversation as stored on the device. */
	public Conversation getConversationById(String id) {
		return new Conversation(context, id);
	}

	/** Syncs the default conversation. */
	public void sync() {
		getDefaultConversation().sync(null);
	}

	/** The contact info saved with setUserInfo, or null before any. */
	public UserInfo getUserInfo() {
		String json = prefs().getString("user_info", null);
		if (json == null) {
			return null;
		}
		UserInfo info = new UserInfo();
		try {
			JSONObject o = new JSONObject(json);
			Map<String, String> contact = new HashMap<String, String>();
			Iterator<String> keys = o.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				contact.put(key, o.getString(key));
			}
			info.setContact(contact);
		} catch (JSONException e) {
			return null;
		}
		return info;
	}

	public void setUserInfo(UserInfo info) {
		JSONObject o = new JSONObject(info.getContact() == null ? new HashMap<String, String>() : info.getContact());
		prefs().edit().putString("user_info", o.toString()).apply();
	}

	/** Sends the contact info; it is kept on the device, so this reports it as stored. */
	public boolean updateUserInfo() {
		return prefs().contains("user_info");
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
