/*
 * Stand-in for Umeng's update SDK (com.umeng.update.UmengUpdateAgent), a vendor jar that is not
 * served. There is no update server to ask, so a check finds no newer version and shows nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	private UmengUpdateAgent() {
	}

	/** Checks for a newer version; none is ever offered here. */
	public static void update(Context context) {
	}
}
