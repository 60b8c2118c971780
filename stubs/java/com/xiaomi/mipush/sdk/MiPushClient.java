/*
 * Stand-in for Xiaomi's push SDK client (com.xiaomi.mipush.sdk.MiPushClient), a vendor jar that is
 * not served. Registration does nothing here, so no registration id is handed out and no push
 * arrives.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

	private MiPushClient() {
	}

	/** No push service is reachable: the app is not registered. */
	public static void registerPush(Context context, String appId, String appKey) {
	}

	/** The registration id, or null while not registered (always, with this stand-in). */
	public static String getRegId(Context context) {
		return null;
	}
}
