/*
 * Converts a UserInfo to and from a JSON object using snake_case keys such as nick_name and
 * avatar_path. The boolean is_active is held as 1 or 0 in the model, and absent keys read as 0 or
 * an empty string. fromJson reads exactly the thirteen keys that toJson writes.
 */
package net.nornevo.reader.account;

import android.text.TextUtils;

import net.nornevo.reader.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoJson {
	public static UserInfo fromJson(JSONObject object) {
		if (object == null) {
			return null;
		}

		UserInfo userInfo = new UserInfo();
		userInfo.id = object.optInt("id");
		userInfo.nickName = object.optString("nick_name");
		userInfo.email = object.optString("email");
		// true becomes 1, and false or a missing key becomes 0. toJson reverses this by writing
		// isActive == 1, so any other int is written as false.
		userInfo.isActive = object.optBoolean("is_active")? 1: 0;
		userInfo.gender = object.optString("gender");
		userInfo.isValidEmail = object.optInt("is_valid_email");
		userInfo.avatar = object.optString("avatar");
		userInfo.avatarPath = object.optString("avatar_path");
		userInfo.introduction = object.optString("introduction");
		userInfo.lastLogin = object.optString("last_login");
		userInfo.mobile = object.optString("mobile");
		userInfo.aodId = object.optInt("aod_id");
		userInfo.token = object.optString("token");

		return userInfo;
	}

	public static UserInfo fromJsonString(String jsonString) {
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}

		// If parsing throws, o stays null and fromJson returns null, so empty input and malformed
		// input both give null.
		JSONObject o = null;
		try {
			o = new JSONObject(jsonString);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return fromJson(o);
	}

	public static String toJson(UserInfo userInfo) {
		JSONObject o = new JSONObject();
		try {
			o.put("id", userInfo.id);
			o.put("nick_name", userInfo.nickName);
			o.put("email", userInfo.email);
			o.put("is_active", userInfo.isActive == 1);
			o.put("gender", userInfo.gender);
			o.put("is_valid_email", userInfo.isValidEmail);
			o.put("avatar", userInfo.avatar);
			o.put("avatar_path", userInfo.avatarPath);
			o.put("introduction", userInfo.introduction);
			o.put("last_login", userInfo.lastLogin);
			o.put("mobile", userInfo.mobile);
			o.put("aod_id", userInfo.aodId);
			o.put("token", userInfo.token);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// A JSONException from put is only printed, and the object built up to that point is still
		// returned.
		return o.toString();
	}
}
