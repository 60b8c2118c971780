/*
 * Stand-in for Umeng's feedback SDK (com.umeng.fb.model.Conversation), a vendor jar that is not
 * served. The conversation is kept on the device (private preferences "umeng_fb_stub", as JSON).
 * A sync marks the user's new replies as sent and answers with no new developer reply.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Conversation {

	static final String PREFS = "umeng_fb_stub";

	private final Context context;
	private final String id;
	private final List<Reply> replies = new ArrayList<Reply>();
	private final List<Reply> pending = new ArrayList<Reply>();

	public Conversation(Context context, String id) {
		this.context = context.getApplicationContext();
		this.id = id;
		load();
	}

	public String getId() {
		return id;
	}

	public List<Reply> getReplyList() {
		return replies;
	}

	/** Queues a reply of the user; the next sync sends it. */
	public void addUserReply(String content) {
		Reply reply = new Reply();
		reply.reply_id = UUID.randomUUID().toString();
		reply.content = content;
		reply.type = Reply.TYPE_USER_REPLY;
		reply.created_at = now();
		replies.add(reply);
		pending.add(reply);
	}

	/** Stores the queued replies on the device and reports them; no developer reply comes in. */
	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>(pending);
		pending.clear();
		save();
		if (listener != null) {
			listener.onSendUserReply(sent);
			listener.onReceiveDevReply(new ArrayList<Reply>());
		}
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private void load() {
		String json = prefs().getString("conversation_" + id, null);
		if (json == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Reply reply = new Reply();
				reply.reply_id = o.optString("reply_id");
				reply.content = o.optString("content");
				reply.type = o.optString("type");
				reply.created_at = o.optString("created_at");
				replies.add(reply);
			}
		} catch (JSONException e) {
			replies.clear();
		}
	}

	private void save() {
		JSONArray array = new JSONArray();
		try {
			for (Reply reply : replies) {
				if (pending.contains(reply)) {
					continue;
				}
				JSONObject o = new JSONObject();
				o.put("reply_id", reply.reply_id);
				o.put("content", reply.content);
				o.put("type", reply.type);
				o.put("created_at", reply.created_at);
				array.put(o);
			}
		} catch (JSONException e) {
			return;
		}
		prefs().edit().putString("conversation_" + id, array.toString()).apply();
	}
}
