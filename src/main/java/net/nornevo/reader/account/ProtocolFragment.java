/*
 * Shows the usage agreement in a WebView inside the main activity, with zoom enabled and caching
 * turned off. The activity's loading indicator is shown just before the page request and hidden
 * when the page finishes or an error is reported. Web links are handed to an external viewer, and
 * the back key first walks the WebView's own history.
 */
package net.nornevo.reader.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.nornevo.reader.R;
import net.nornevo.reader.main.base.SavedFragment;

/**
 * 使用协议
 * 
 */
public class ProtocolFragment extends SavedFragment {
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.activity_protocol, container, false);
		initWebView(view);
		return view;
	}

	@Override
	public Bundle buildArguments() {
		return null;
	}

	@Override
	public void onResumeFragment() {
		mainActivity.setTitle(R.string.nornevo_protocol);
	}

	private void initWebView(View view) {
		webView = (WebView) view.findViewById(R.id.protocol_webview);
		webView.getSettings().setBuiltInZoomControls(true); // 设置显示缩放按钮
		webView.getSettings().setSupportZoom(true); // 支持缩放
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			// Returning true for http and https links stops the WebView from loading them and
			// opens them through an ACTION_VIEW intent instead. Any other scheme, or a null url,
			// returns false so the WebView loads it itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null
						&& (url.startsWith("http://") || url.startsWith("https://"))) {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}

				return false;
			}

			public void onPageFinished(WebView view, String url) {
				mainActivity.hideLoading();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Errors also hide the loader, so the indicator started below does not stay on
				// screen after a failed load.
				mainActivity.showToast(R.string.loading_failed);
				mainActivity.hideLoading();
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) v;

					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						// Back goes to the previous page only when there is history; otherwise the
						// event falls through with false so the host handles it.
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}
						break;
					}
				}

				return false;
			}
		});
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// Taking focus on touch lets the WebView receive key events such as back and
					// keyboard input. Returning false leaves the touch for the WebView to handle
					// as usual.
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		// The loader is shown before loadUrl so that the page callbacks above have an indicator to
		// hide.
		mainActivity.showLoading();
		webView.loadUrl("http://www.reader-app.example/agreement.html");
	}
}
