package com.lanvitix.predict.mypredict;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

// Page web d'un écran : charge l'adresse donnée par Main (urlToLoad), suivie de l'identifiant
// de l'usager quand il est donné (userId), avec le bouton retour.
public class PageWeb extends PredictActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tempete);

		WebView webview = (WebView) findViewById(R.id.webView);
		ImageButton bt_retour = (ImageButton) findViewById(R.id.bt_retour);

		String urlToLoad = getIntent().getStringExtra("urlToLoad");
		if (getIntent().hasExtra("userId")) {
			urlToLoad = urlToLoad + getIntent().getStringExtra("userId");
		}

		bt_retour.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Les liens s'ouvrent dans la WebView
		webview.setWebViewClient(new WebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		System.out.println("URL TO LOAD:" + urlToLoad);
		webview.loadUrl(urlToLoad);
	}
}
