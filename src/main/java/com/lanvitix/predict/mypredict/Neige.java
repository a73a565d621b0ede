/*
 * Screen that shows one fixed page in a WebView with JavaScript enabled, plus a back button that
 * closes the activity.
 */
package com.lanvitix.predict.mypredict;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class Neige extends PredictActivity{
	
	private WebView webview;
	private ImageButton bt_retour;
	private String urlToLoad;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_neige);
		context=getApplicationContext();
		
		webview = (WebView) findViewById(R.id.webView);
		bt_retour = (ImageButton) findViewById(R.id.bt_retour);
		// The page address is set here, not taken from the "urlToLoad" extra that Main sends.
		urlToLoad = "https://mobile.example/app/page_risque.html?r=4&p=1";
		
		 bt_retour.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {  
					finish();
				}

		 	});
	
		// Setting a client keeps link clicks inside this WebView; the override keeps the default
		// decision.
		webview.setWebViewClient(new WebViewClient() {
			// Permet à la WebView de cliquer les liens :
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			
		});
		
		// Scripts on the page need JavaScript enabled; it must be set before loadUrl.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.loadUrl(urlToLoad);
	 
	}

}
