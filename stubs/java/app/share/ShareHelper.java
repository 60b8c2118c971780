/*
 * Stand-in for the app's share module (app.share.ShareHelper), which is not in the tree: it
 * collects the title, text, image and link of a comic and shows them in the system share chooser
 * (Intent.ACTION_SEND, text/plain).
 */
package app.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

public class ShareHelper {

	private static ShareHelper instance;

	private Activity activity;
	private String title;
	private String shareContent;
	private String imageUrl;
	private String targetUrl;
	private Intent shareIntent;

	public static synchronized ShareHelper getInstance() {
		if (instance == null) {
			instance = new ShareHelper();
		}
		return instance;
	}

	public void init(Activity activity) {
		this.activity = activity;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * Builds the share intent from the values set so far: subject = title, text = description,
	 * link and image address, one per line.
	 */
	public void prepareShareContents() {
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		if (!TextUtils.isEmpty(title)) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			shareIntent.putExtra(Intent.EXTRA_TITLE, title);
		}
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { shareContent, targetUrl, imageUrl }) {
			if (!TextUtils.isEmpty(part)) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(part);
			}
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
	}

	/**
	 * Shows the chooser. The given text is shared as the message; the prepared description, link
	 * and image address follow it.
	 */
	public void showShareDialog(String text) {
		if (shareIntent == null) {
			prepareShareContents();
		}
		Intent intent = new Intent(shareIntent);
		String prepared = shareIntent.getStringExtra(Intent.EXTRA_TEXT);
		if (!TextUtils.isEmpty(text)) {
			intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(prepared) ? text : text + "\n" + prepared);
		}
		shareIntent = null;
		Intent chooser = Intent.createChooser(intent, TextUtils.isEmpty(title) ? text : title);
		activity.startActivity(chooser);
	}
}
