package com.solrovan.trendmake;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * ホームページ画面
 * The shop's web site, inside the app.
 */
public class HomePageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page);

		// ホームページの表示
		WebView wv = (WebView) findViewById(R.id.webview);
		wv.loadUrl("http://www.salon-site.example/");
	}
}
