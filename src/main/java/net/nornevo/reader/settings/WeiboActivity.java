/*
 * Opens the web page named by the intent extra "url" inside this activity, with the activity
 * titled by the extra "title", in a WebView that runs JavaScript.
 */
package net.nornevo.reader.settings;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;

/**
 * 应用内网页：打开 extra "url"，标题为 extra "title"（关于页的主页和微博链接）。
 */
public class WeiboActivity extends ThemeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 标题栏在创建时读取 activity 的标题，所以先设标题
        setTitle(getIntent().getStringExtra("title"));
        setContentView(R.layout.activity_weibo);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // A plain WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
