/*
 * Shows the user's profile page in a WebView, and re-logs in before closing. The page URL is the
 * profile base string followed by the userId extra. The back button opens a progress dialog and
 * runs splashTask. That task sends the stored credentials to the login URL and, on success, turns
 * the returned INSEE codes into push tags. Its onPostExecute then posts STOPSPLASH to
 * splashHandler, which closes the dialog and finishes the activity once SPLASHTIME has passed.
 */
package com.lanvitix.predict.mypredict;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.urbanairship.UAirship;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class Profil  extends PredictActivity {

	private final static int STOPSPLASH = 0;
	private WebView webview;
	private String urlToLoad;
	private Context context;
	private String userId;
	private ImageButton bt_retour;

	/**
	 * Delay in milliseconds between the end of the re-login and the closing of the screen: 5000
	 * ms, that is 5 s.
	 */
	private static final long SPLASHTIME = 5000;

    private ProgressDialog progressDialog;

    private String retour;
    private String key;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profil);

		context = getApplicationContext();

		// retour will hold the first line of the login response; key is appended to the password
		// before hashing.
		retour = "999";
		key = "YOUR_LOGIN_KEY";

		webview = (WebView) findViewById(R.id.webView);


        bt_retour = (ImageButton) findViewById(R.id.bt_retour);

		urlToLoad = getString(R.string.url_profil);

        Bundle extras = getIntent().getExtras();
        // Without a userId extra, userId stays null and the concatenation below appends the text
        // 'null' to the URL.
        if(extras !=null && extras.containsKey("userId")){
            userId = extras.getString("userId");

        }


		urlToLoad = urlToLoad+userId;

        bt_retour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Not cancelable: it stays up until splashHandler dismisses it, which also closes
                // the screen.
                progressDialog = ProgressDialog.show(Profil.this, "", "Mise à jour ...", true);

                new splashTask().execute();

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

	    System.out.println("URL TO LOAD:"+urlToLoad);
		webview.loadUrl(urlToLoad);
	}


	//===========================================================
	//================= SPLASH ========================
	//===========================================================


    class splashTask extends AsyncTask<Void,String,Void> {

        @Override

        protected Void doInBackground(Void... params) {

            // récupération de userName et password dans les SharedPreferences

            SharedPreferences sharedPref = context.getSharedPreferences(
                    "UserInfos", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();

            editor.commit();

            String userName = sharedPref.getString("userName", "0");
            String userPass = sharedPref.getString("userPass", "0");
            String lastItinerantInsee = sharedPref.getString("lastItinerantInsee", "vide");

            // The password leaves the device only inside this token, which is JSLib.md5 applied to
            // the stored password followed by key.
            String token = JSLib.md5(userPass+key);

            // Only the user name is URI-encoded; the token is appended exactly as returned.
            String url_login = getString(R.string.url_login)+"&usager="+Uri.encode(userName)+"&mdp="+token;

            System.out.println("SPLASH:urlLogin:"+getString(R.string.url_login)+"&usager="+userName);

            try {
                // Création URL identification
                URL url = new URL(url_login);
                // Ouverture connexion
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();




                // envoi de la request
                InputStream inputStream = urlConnection.getInputStream();

                DataInputStream data = new DataInputStream(inputStream);

                // Only the first line of the body is read, so both the failure codes and the JSON
                // must arrive on that line.
                retour = data.readLine();
                urlConnection.disconnect();

                // 0, 1 ou -1 : échec du login, sinon le retour est un JSON
                // dont les codes INSEE repassent dans les Tags

                if(retour==null||retour.equals("0")||retour.equals("1")||retour.equals("-1")){

                    System.out.println("Erreur Login, nothing done !");

                }


                else {


                    System.out.println("RE-Logued OK ");

                    try {

                        JSONObject jsonObject    = new JSONObject(retour);


                        String usager = jsonObject.getString("usager");
                        String sInsee   = jsonObject.getString("insee");

                        // Example: an 'insee' value of '75056,69123' gives the tags 75056 and
                        // 69123; repeated codes collapse into one entry of the set.
                        String[] parts = sInsee.split(",");

                        Set<String> tags = new HashSet<String>();

                        // re peuplement de la shared pref

                        for (int i=0;i<parts.length;i++){



                            tags.add(parts[i]);

                        }

                        // 'userUAtags' is written at this point, before the itinerant code is
                        // added to the set that goes to setTags.
                        editor.putStringSet("userUAtags",tags);


                        editor.commit();


                        // le dernier itinérant est resté dans la shared preference il est réinjecté ici.

                        if (!lastItinerantInsee.equals("vide"))
                            tags.add(lastItinerantInsee);




                        // Ajout des codes INSEE

                        UAirship.shared().getPushManager().setTags(tags);



                        System.out.println("SPLASH:json retour : "+retour);

                    } catch (Exception ex) {
                        // A parse error, such as a missing 'insee' key, is only printed, and it
                        // leaves the push tags unchanged.
                        ex.printStackTrace();
                        System.out.println("ERREUR  " + ex);
                    }


                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }



            return null;

        }

        @Override
        protected void onPostExecute(Void t){

            // Posted whatever the login outcome, including network errors, so the screen closes
            // SPLASHTIME after the task ends.
            Message msg = new Message();
            msg.what=Profil.STOPSPLASH;
            splashHandler.sendMessageDelayed(msg, SPLASHTIME); // délai avant fermeture

            return;

        }

    }







	//===========Handler du splash screen===================
	//=============================================
	private Handler splashHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {



			// STOPSPLASH is the only handled code: it dismisses the dialog opened by the back
			// button and ends the activity.
			switch (msg.what){

			case STOPSPLASH:

                progressDialog.dismiss();
                System.out.println("PROFIL: Sortie du handler.");
				finish();


				break;


			default:

				break;

			}

			super.handleMessage(msg);
		}



	}; //####### FIN DU HANDLER ###################################




}
