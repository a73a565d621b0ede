/*
 * Displays one fixed web page in a WebView, reusing the activity_tempete layout; JavaScript is
 * enabled and the back button finishes the activity.
 */
package com.lanvitix.predict.mypredict;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class Recovery extends PredictActivity {

	private WebView webview;
	private String urlToLoad;
	private Context context;
	private ImageButton bt_retour;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tempete);

		context = getApplicationContext();

		webview = (WebView) findViewById(R.id.webView);
		bt_retour = (ImageButton) findViewById(R.id.bt_retour);

		// Unlike the other WebView screens, this address is written here instead of coming from a
		// string resource, so changing it means editing this line.
		urlToLoad = "https://apps.alerts.example/app/page_rappel.html";

	    bt_retour.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	            finish();                       
	        } 
	    });
		 
	    // Force links and redirects to open in the WebView instead of in a browser
	    webview.setWebViewClient(new WebViewClient() 
	    { 
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {
            return super.shouldOverrideUrlLoading(view, url);
	        } 
	         
	    });
	    
	    webview.getSettings().setJavaScriptEnabled(true); 
		webview.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.loadUrl(urlToLoad);
	}
            
}
