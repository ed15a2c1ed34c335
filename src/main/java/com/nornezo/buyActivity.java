/*
 * Loads the order page, whose address arrives in the intent's "url" extra, into a full-screen
 * WebView.
 */
package com.nornezo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * 结算：在网页中打开下单页面
 */
public class buyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_buy);
		WebView webView = findViewById(R.id.tb_webview);
		// 页面内的链接留在本页面中打开
		webView.setWebViewClient(new WebViewClient());
		// The cart's checkout button and the product page's buy-now button both pass this extra,
		// as the tests show.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
