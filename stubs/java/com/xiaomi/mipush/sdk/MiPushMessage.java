/*
 * Stand-in for Xiaomi's push message (com.xiaomi.mipush.sdk.MiPushMessage), a vendor jar that is
 * not served. A tapped push notification hands it to the opened activity as the Serializable
 * extra "key_message"; its content is the payload the server sent.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
