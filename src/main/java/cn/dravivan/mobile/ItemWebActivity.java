/*
 * Shows the page named by the "url" extra in a WebView; the plain WebViewClient keeps followed
 * links inside this view.
 */
package cn.dravivan.mobile;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 显示 "url" 指向的网页
 */
public class ItemWebActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_webview);
		saveActivity(this);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
}
