/*
 * Opens a comic page in a WebView at an address built from ApiConfig.yichaUrl, the comic id and
 * the page number taken from the intent. It first checks that the page extra parses as a number.
 * The title fragment shows the comic name, or a fixed title when the name is unavailable. A
 * progress bar stays visible until a page finishes loading. Link clicks are intercepted: one fixed
 * address closes the activity, another opens in an external viewer, and all others reload in this
 * WebView.
 */
package net.nornevo.reader.comicviewer.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.AppUtils;

public class ReaderWebViewActivity extends ThemeActivity {

	private ProgressBarItem loadingBar;

	public static final String EXTRA_COMIC_ID = "comic_id";
	public static final String EXTRA_PAGE = "page";
	public static final String EXTRA_COMIC_NAME = "comic_name";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String comic_id = getIntent().getStringExtra(EXTRA_COMIC_ID);
		String comic_name = getIntent().getStringExtra(EXTRA_COMIC_NAME);

		String strPage = getIntent().getStringExtra(EXTRA_PAGE);
		int intPage = -1;
		try {
			// Integer.valueOf also throws NumberFormatException for a null string, so a missing
			// page extra ends the activity too.
			intPage = Integer.valueOf(strPage);
		} catch (NumberFormatException e) {
			Toast.makeText(this, "数据有误", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setContentView(R.layout.activity_reader_webview);
		TitleFragment fragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		if (AppUtils.isNullOrNotAvailable(comic_name)) {
			fragment.setTitle("易查漫画");
		} else {
			fragment.setTitle(comic_name);
		}

		loadingBar = (ProgressBarItem) findViewById(R.id.activity_reader_webview_progressbar);
		loadingBar.setVisibility(View.VISIBLE);

		final WebView webView = (WebView) findViewById(R.id.activity_reader_webview_webview);
		WebSettings webSettings = webView.getSettings();
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(true);
		if (Build.VERSION.SDK_INT >= 11) {
			webSettings.setAllowContentAccess(true);
		}
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// The later call at 476 sets this back to true, and that later value is the one that
		// applies.
		webSettings.setUseWideViewPort(false);
		webSettings
				.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setAllowFileAccess(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		CookieManager.getInstance().setAcceptCookie(true);
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Confirms every JavaScript alert without showing a dialog; returning true tells
				// the WebView it was handled.
				result.confirm();
				return true;
			}
			
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs on every finished page, so the bar is also hidden after later navigations.
				loadingBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(ReaderWebViewActivity.this,
						"Sorry: " + description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any non-empty URL is reported as handled; null or unavailable URLs return false,
				// which leaves loading to the WebView.
				boolean handled = true;
				if (AppUtils.isNullOrNotAvailable(url)) {
					handled = false;
				} else {
					if (url.equals("http://www.comicreader.example/")) {
						ReaderWebViewActivity.this.finish();
					} else if (url
							.equals("http://manhua.yicha.cn/manhua/?site=YOUR_SITE_ID")) {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} else {
						final String tmp = url;
						// Posts the loadUrl call so the load happens after this callback returns,
						// instead of returning false.
						webView.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(tmp);
							}
						});
					}
				}
				return handled;
			}
		});
		webSettings.setGeolocationEnabled(true);
		String tmp2 = ApiConfig.yichaUrl + "/union/u.jsp?p=dmc&site=YOUR_SITE_ID&id=" + comic_id + "&frd="+intPage;
		// A negative page adds kind=fc and any other page adds kind=zc; intPage is appended as frd
		// in both cases.
		if (intPage < 0) {
			tmp2 += "&kind=fc";
		} else {
			tmp2 += "&kind=zc";
		}
		webView.loadUrl(tmp2);
	}
}
