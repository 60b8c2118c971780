/*
 * Plays an animation in a WebView. It takes an id from the intent or saved state, fetches its
 * contents through ComicApi, picks one enabled "html/text" content by edition and loads its URL
 * with autoplay. A missing id, an empty or unusable result, or a parse failure shows a toast and
 * finishes the activity two seconds later through finishRunnable on the shared handler. The
 * progress bar hides on page finish, on load error, or one second after the page starts, whichever
 * comes first. WebView timers follow onPause/onResume, and onDestroy removes pending runnables and
 * tears the WebView down.
 */
package net.nornevo.reader.main.animation;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.result.AnimationContentResult;
import net.nornevo.reader.database2.ContentDb;
import net.nornevo.reader.model.animation.Content;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.Logger2;

public class AnimationPlayActivity extends ThemeActivity {
	private WebView webView;
	private Handler handler;
	private int animationId;
	private View backView;

	/**
	 * Skips finish when the delayed post runs after the activity is already finishing.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				finish();
			}
		}
	};

	private ProgressBarItem progressBar;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_animation_play);
		handler = new Handler();

		// A saved id overrides the intent extra. 0 means no id, since getIntExtra returns that
		// default when the extra is absent.
		animationId = getIntent().getIntExtra("id", 0);
		if (savedInstanceState != null) {
			animationId = savedInstanceState.getInt("id");
		}
		if (animationId == 0) {
			showNoResourceAndFinish();
		} else {
			webView = (WebView) findViewById(R.id.play_web_view);
			progressBar = (ProgressBarItem) findViewById(R.id.animation_play_progress);
			progressBar.setVisibility(View.VISIBLE);
			setupWebView();
			loadContent(animationId);
		}
	}

	private void setupWebView() {
		backView = findViewById(R.id.animation_detail_back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		webView.setBackgroundColor(0);
		final WebSettings settings = webView.getSettings();
		// Before KitKat, images stay off during loading until onPageFinished turns them on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setLoadsImagesAutomatically(true);
		} else {
			settings.setLoadsImagesAutomatically(false);
		}
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {


	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);

		        progressBar.setVisibility(View.GONE);

	        }

	        @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
	            if (webView != null) {
		            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	            }

	            // Hides the progress bar after one second even if the page is still loading.
	            handler.postDelayed(hideProgressRunnable, 1000);
            }

	        @Override
	        public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        if (!settings.getLoadsImagesAutomatically()) {
			        settings.setLoadsImagesAutomatically(true);
		        }

		        progressBar.setVisibility(View.GONE);
	        }
        });
	}

	private void loadContent(final int id) {
		ComicApi.loadAnimationContents(id, new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String result) {
				// The response may arrive after the activity is finishing or after onDestroy has
				// nulled webView; in either case it is dropped.
				if (!isFinishing() && webView != null) {
					try {
						Logger2.e("获取的content", result);
						AnimationContentResult contentResult = ComicKongApp.getInstance().getObjectMapper().readValue(result, AnimationContentResult.class);
						if (contentResult == null) {
							showNoResourceAndFinish();
						} else {
							final List<Content> contentList = contentResult.getResults();
							if (contentList == null || contentList.isEmpty()) {
								showNoResourceAndFinish();
							} else {
								Content currentContent;
								HashMap<String , Content> contentHashMap = new HashMap<String, Content>();

								// Keeps only non-null, enabled contents that have an edition with
								// a non-empty name and a mimetype equal to "html/text" in any
								// letter case. A later content with the same edition replaces an
								// earlier one in the map.
								for(int i = 0;i< contentList.size();i++){
									if(contentList.get(i) != null) {
										if (contentList.get(i).getEdition() != null){
											if (contentList.get(i).getMimetype() != null){
												if (contentList.get(i).isEnabled()){
													if ("html/text".equalsIgnoreCase(contentList.get(i).getMimetype().getMimetype()) && !TextUtils.isEmpty(contentList.get(i).getEdition().getEdition())){
														Logger2.e("contentList", "当前的Edition:" + contentList.get(i).getEdition().getEdition());
														contentHashMap.put(contentList.get(i).getEdition().getEdition(), contentList.get(i));
													}
												}
											}
										}
									}
								}
								if (contentHashMap.size() == 0){
									showNoResourceAndFinish();
								}else{
									// Prefer the default edition, then mobview, then webview
									currentContent = contentHashMap.get("default");
									if (currentContent == null){
										currentContent = contentHashMap.get("mobview");
									}
									if (currentContent == null){
										currentContent = contentHashMap.get("webview");
									}

									// None of the three named editions was found, even if other
									// html editions were kept in the map.
									if (currentContent == null){
										showNoResourceAndFinish();
									}else{
										Logger2.e("获取content", "获取到的链接：" + currentContent.getUrl());
										webView.loadUrl(ComicApi.withAutoplay(currentContent.getUrl()));

										// The whole fetched list, including the filtered-out
										// entries, is saved off the UI thread.
										ComicKongApp.getInstance().postToBackground(new Runnable() {
											@Override
											public void run() {
												ContentDb.saveAll(AnimationPlayActivity.this, contentList);
											}
										});
									}
								}


							}
						}
					} catch (JsonParseException e) {
						// All three parse failures end the same way: the progress bar is hidden
						// and the activity closes with the no-resource message.
						progressBar.setVisibility(View.GONE);
						showNoResourceAndFinish();
						e.printStackTrace();
					} catch (JsonMappingException e) {
						progressBar.setVisibility(View.GONE);
						showNoResourceAndFinish();
						e.printStackTrace();
					} catch (IOException e) {
						progressBar.setVisibility(View.GONE);
						showNoResourceAndFinish();
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(String error) {
				// A network error only hides the progress bar; the activity stays open on an empty
				// page.
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// WebView.onPause is called reflectively
			webView.getClass().getMethod("onPause").invoke(webView, (Object[]) null);
			// pauseTimers applies to every WebView in the process, not just this one, and
			// resumeTimers in onResume undoes it.
			webView.pauseTimers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			webView.getClass().getMethod("onResume").invoke(webView, (Object[]) null);
			webView.resumeTimers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending finish and hide runnables are removed so they cannot touch the activity after it
		// is destroyed.
		handler.removeCallbacks(finishRunnable);
		handler.removeCallbacks(hideProgressRunnable);

		// Loading about:blank before destroy stops the playing page. Setting webView to null makes
		// a late onSuccess skip its work.
		if (webView != null) {
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.pauseTimers();
			webView.destroy();
			webView = null;
		}
	}

	private Runnable hideProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Finishes two seconds after the toast appears, through finishRunnable, which onDestroy
	 * cancels if the activity goes away first.
	 */
	private void showNoResourceAndFinish() {
		Toast.makeText(getApplicationContext(), R.string.no_resource, Toast.LENGTH_LONG).show();
		handler.postDelayed(finishRunnable, 2000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the id so onCreate reloads the same content after recreation.
		outState.putInt("id", animationId);
	}


}
