/*
 * Main screen that opens the hazard and account screens, logs the user in and reports the device's
 * position to the server. Buttons open activities with a page address passed as the "urlToLoad"
 * extra; Profil, Risque and Observations first require a login when no user is stored. The login
 * path is: login() shows two dialogs, then loginTask sends the name and a hash over HTTP GET and
 * stores the reply in SharedPreferences "UserInfos", then LoginHandler handles the result five
 * seconds later. The fields userName, userId, retour and connexionAction are shared by the UI
 * thread, both tasks and the handler. While a user is logged in, one location fix is sent through
 * gpsTask, and pressing back starts LocationService.
 */
package com.lanvitix.predict.mypredict;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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

public class Main extends PredictActivity {

	private ImageButton bt_inondation, bt_messages, bt_submersion, bt_tempete, bt_neige,bt_profil,bt_infos,bt_risque,bt_observations,bt_connexion;
	private Context context;
	private EditText editName,editPassword;
	/**
	 * Delay in milliseconds between the end of loginTask and the handling of its result; the
	 * progress dialog stays up for this long.
	 */
	private static final long SPLASHTIME = 5000;
	/**
	 * Message code for LoginHandler, sent only by loginTask.onPostExecute.
	 */
	private static final int STOPSLOGIN = 0;
	private ProgressDialog progressDialog;
	/**
	 * Screen to open once login succeeds; only "Profil", "Risque" and "Observations" are acted on,
	 * and "" means none.
	 */
	private String viewToGo = ""; 
	/**
	 * Appended to the password before hashing, so the server must use the same value.
	 */
	private String key = "YOUR_LOGIN_KEY";
	/**
	 * retour holds the first line of the login reply, or null when the reply is empty or the
	 * request failed; "vide" is the default for absent preferences.
	 */
	private String userName, userPassword, retour = "", userId, pushMessage;
	private String inseeString;
	/**
	 * "connect" means no user is logged in and the button offers a login; "disconnect" means a
	 * user is logged in.
	 */
	private String connexionAction;
	public Set<String> userUAtags ;
	/**
	 * Set by MyLocationListener just before gpsTask reads them.
	 */
	private Double userLat, userLng;

	public LocationManager locationManager;
	public MyLocationListener listener;
	public Location previousBestLocation = null;
	protected Dialog dialog;
	protected Dialog dialogClient;
	protected Dialog dialogPush;

	/**
	 * Runs on the main thread. If connexionAction is still "connect", the login failed and a toast
	 * reports it. Otherwise it shows the logout icon and opens the queued screen. The progress
	 * dialog is dismissed in both cases.
	 */
	public Handler LoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSLOGIN:
				if (connexionAction.equals("connect")) {
					switchButtonConnexion_on();
					if (retour == null) {
						Toast toast = Toast.makeText(Main.this,"Pas de réponse du serveur !", Toast.LENGTH_LONG);
						toast.show();
					} else if (retour.equals("0") || retour.equals("1")|| retour.equals("-1")) {
						Toast toast = Toast.makeText(Main.this,"Nom ou Mot de passe invalide !", Toast.LENGTH_LONG);
						toast.show();

					}
				} else {
					switchButtonConnexion_off();
					// viewToGo is cleared before navigating so that a later login doesn't reopen
					// the same screen.
					if(viewToGo.equals("Profil")) {
						viewToGo="";
						goProfil();
						}
					else if (viewToGo.equals("Risque")) {
						viewToGo="";
						goRisque();
					}
					else if (viewToGo.equals("Observations")) {
						viewToGo="";
						goObservations();
						}
				}

				progressDialog.dismiss();
				System.out.println("MAIN:LOGIN:Retour:" + retour);

				break;
			}
			super.handleMessage(msg);
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		context = getApplicationContext();
		
		bt_inondation = (ImageButton) findViewById(R.id.bt_inondation);
		bt_submersion = (ImageButton) findViewById(R.id.bt_submertion);
		bt_tempete = (ImageButton) findViewById(R.id.bt_tempete);
		bt_neige = (ImageButton) findViewById(R.id.bt_neige);
		bt_profil = (ImageButton) findViewById(R.id.bt_profil);
		bt_risque = (ImageButton) findViewById(R.id.bt_risque);
		bt_observations=(ImageButton) findViewById(R.id.btn_observations);
		bt_connexion = (ImageButton) findViewById(R.id.bt_connexion);
		bt_infos = (ImageButton) findViewById(R.id.bt_infos);
		bt_messages = (ImageButton) findViewById(R.id.bt_messages);

		// Recuperation Userinfos si exitstent
		SharedPreferences settings = context.getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
		// "vide" marks a value that was never stored; userName "vide", "" or "-1" all count as
		// logged out below.
		userId = settings.getString("userId", "vide");
		userName = settings.getString("userName", "vide");
		userPassword = settings.getString("userPass", "vide");
		pushMessage = settings.getString("pushMessage", "vide");
		// Null when no login has ever stored tags.
		userUAtags=settings.getStringSet("userUAtags", null);
		
		System.out.println("UA TAGS : "+UAirship.shared().getPushManager().getTags());

		// Must run after userName is loaded, since launchGps only starts when a logged-in name is
		// present.
		launchGps();


		System.out.println("USER ID : " + userId);
		System.out.println("USER NAME : " + userName);

		// Each hazard button starts its screen with the matching URL string resource as the
		// "urlToLoad" extra.
		bt_infos.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent t = new Intent(getBaseContext(), Informations.class);
				t.putExtra("urlToLoad", getString(R.string.url_infos));
				startActivity(t);
			}
		});

		bt_inondation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent t = new Intent(getBaseContext(), Inondation.class);
				t.putExtra("urlToLoad", getString(R.string.url_inondation));
				startActivity(t);
			}
		});

		bt_submersion.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent t = new Intent(getBaseContext(), Submertion.class);
				t.putExtra("urlToLoad", getString(R.string.url_submertion));
				startActivity(t);
			}
		});

		bt_tempete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent t = new Intent(getBaseContext(), Tempete.class);
				t.putExtra("urlToLoad", getString(R.string.url_tempete));
				startActivity(t);
			}
		});

		bt_neige.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent t = new Intent(getBaseContext(), Neige.class);
				t.putExtra("urlToLoad", getString(R.string.url_neige));
				 startActivity(t); 
			}
		});

		bt_messages.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goMessages();
			}
		});

		// When logged out, the target is remembered in viewToGo and login() runs; LoginHandler
		// opens it after a successful login.
		bt_profil.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!connexionAction.equals("connect")) {	
					goProfil();
				}
				else {
					viewToGo="Profil";
					login();
				}
			}

		});

		bt_risque.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!connexionAction.equals("connect")) {	
					goRisque();
				}
				else {
					viewToGo="Risque";
					login();
				}
			}

		});
		bt_observations.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!connexionAction.equals("connect")) {	
					goObservations();
				}
				else {
					viewToGo="Observations";
					login();
				}
				
			}
		});
	 
		// A stored push message is shown once: the preference is reset to "vide" before the dialog
		// appears, so the next launch skips it.
		if(!pushMessage.equals("vide")){
		
			dialogPush = new Dialog(Main.this);
			dialogPush.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogPush.setContentView(R.layout.dialog_push);
			dialogPush.setCancelable(true);
			dialogPush.setTitle("Alerte");
			TextView alertText = (TextView) dialogPush.findViewById(R.id.alertText);
			alertText.setText(pushMessage);
			System.out.println("MAIN push message="+pushMessage);
			Button bt_push_ok = (Button) dialogPush.findViewById(R.id.bt_push_ok);
			
			bt_push_ok.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dialogPush.dismiss();
				}

			});
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("pushMessage", "vide");
			editor.commit();
			dialogPush.show();
			
		}
		
		// A stored name of "-1" marks expired credentials. The stored name is cleared to "", but
		// the in-memory userName stays "-1", which the check below still treats as logged out.
		if(userName.equals("-1")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Utilisateur ou Mot de passe Expiré").setCancelable(false).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			SharedPreferences mySettings = context.getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySettings.edit();
			editor.putString("userName", "");
			editor.commit();
			
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		System.out.println("Main:userName:"+userName);
		// Example: nothing saved yet, so userName is "vide", which selects "connect" and the login
		// icon.
		if (userName.equals("vide") || userName.equals("")|| userName.equals("-1")) {
			connexionAction = "connect";
			bt_connexion.setBackgroundResource(R.drawable.btn_connexion);
		} else {
			connexionAction = "disconnect";
			bt_connexion.setBackgroundResource(R.drawable.btn_deconnexion);
		}

		// Logging out clears id, name and password in memory and in preferences; the stored push
		// tags and any location listener are left as they are.
		bt_connexion.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (connexionAction.equals("disconnect")) {
					System.out.println("Main:Disconnect");
					userId="";
					userName="";
					userPassword="";
					SharedPreferences Mysettings = context.getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = Mysettings.edit();
					editor.putString("userId",  userId);
					editor.putString("userName", userName);
					editor.putString("userPass", userPassword);
					editor.commit();
					switchButtonConnexion_on();
					connexionAction = "connect";
				} else {
					System.out.println("Main:Connect");
					login();

				}

			}
		});

	}

	/**
	 * _off shows the logout icon (a user is logged in) and _on shows the login icon.
	 */
	private void switchButtonConnexion_off() {
		bt_connexion.setBackgroundResource(R.drawable.btn_deconnexion);

	}

	private void switchButtonConnexion_on() {
		bt_connexion.setBackgroundResource(R.drawable.btn_connexion);

	}

	private void goInfos() {
		Intent t = new Intent(getBaseContext(), Profil.class);
		startActivity(t);
	}

	/**
	 * userId is passed as it stands, which is "vide" or "" when nobody is logged in.
	 */
	private void goProfil() {
		Intent t = new Intent(getBaseContext(), Profil.class);
		t.putExtra("urlToLoad", getString(R.string.url_profil));
		t.putExtra("userId", userId);
		startActivity(t);
	}

	private void goMessages() {
		Intent t = new Intent(getBaseContext(), PushList.class);
		t.putExtra("urlToLoad", getString(R.string.url_push_list));
		t.putExtra("userId", userId);
		startActivity(t);
	}
	
	private void goRecovery() {
		Intent t = new Intent(getBaseContext(), Recovery.class);
		t.putExtra("urlToLoad", getString(R.string.url_recovery));
		t.putExtra("userId", userId);
		startActivity(t);
	}

	private void goProspect() {
		Intent t = new Intent(getBaseContext(), Prospect.class);
		t.putExtra("urlToLoad", getString(R.string.url_prospect));
		startActivity(t);
	}
	
	private void goRisque() {
		Intent t = new Intent(getBaseContext(), Risque.class);
		t.putExtra("urlToLoad", getString(R.string.url_risque));
		t.putExtra("userId", userId);
		System.out.println("GO RISQUE WITH USERID :" + userId);
		startActivity(t);
	}
	
	private void goObservations() {
		Intent t = new Intent(getBaseContext(), Observations.class);
		t.putExtra("urlToLoad", getString(R.string.url_observation));
		t.putExtra("userId", userId);
		System.out.println("GO Observations WITH USERID :" + userId);
		startActivity(t);
	}
	
	private void launchGps() {
		
		// Location updates are requested from both the network and GPS providers with no minimum
		// time or distance. The listener unregisters itself after the first fix, so each call
		// sends at most one position.
		if(!userName.equals("vide") && !userName.equals("")&& !userName.equals("-1")){
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		listener = new MyLocationListener();

		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		}else {
			System.out.println("Main launchGPS : pas de login actif, pas de gps lancé");
		}
		
	}

	/**
	 * The first dialog asks whether the user already has an account: "oui" opens the credential
	 * dialog, and "non" closes it and opens the Prospect page.
	 */
	private void login() {

		dialogClient = new Dialog(Main.this);
		dialogClient.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogClient.setContentView(R.layout.dialog_client);
		dialogClient.setCancelable(true);
		dialogClient.setTitle("Connexion");

		Button bt_oui = (Button) dialogClient.findViewById(R.id.bt_oui);
		Button bt_non = (Button) dialogClient.findViewById(R.id.bt_non);

		bt_non.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialogClient.dismiss();
				goProspect();
			}

		});

		bt_oui.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				dialogClient.dismiss();
				dialog = new Dialog(Main.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_login);
				dialog.setCancelable(true);
				dialog.setTitle("Connexion");

				Button button = (Button) dialog.findViewById(R.id.button1);
				Button buttonRecovery = (Button) dialog.findViewById(R.id.button2);
				Button bt_annuler = (Button) dialog.findViewById(R.id.button3);

				button.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						editName = (EditText) dialog.findViewById(R.id.editText1);
						editPassword = (EditText) dialog.findViewById(R.id.editText2);

						// The fields are read at click time. The progress dialog stays up until
						// LoginHandler dismisses it after SPLASHTIME.
						userName = editName.getText().toString();
						userPassword = editPassword.getText().toString();
						progressDialog = ProgressDialog.show(Main.this, "", "Connexion ...", true);
						new loginTask().execute();
						dialog.dismiss();
					}

				});

				bt_annuler.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
					}

				});
				buttonRecovery.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						goRecovery();
						dialog.dismiss();
					}

				});

				dialog.show();

			}

		});

		dialogClient.show();
	}
	/**
	 * Network work runs off the UI thread, but the task writes the Activity fields that
	 * LoginHandler and the click handlers read.
	 */
	class loginTask extends AsyncTask<Void, String, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// Récuperation du MD5 pour nom/Mot de passe
			String token = JSLib.md5(userPassword + key);

			// The URL carries the token rather than the password. Only the user name is
			// URL-encoded.
			String url_login = getString(R.string.url_login) + "&usager=" + Uri.encode(userName) + "&mdp=" + token;
			// The log line leaves out the token.
			System.out.println("MAIN:urlLogin:" + getString(R.string.url_login) + "&usager=" + userName);
			try {
				URL url = new URL(url_login);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();

				InputStream inputStream = urlConnection.getInputStream();
				DataInputStream data = new DataInputStream(inputStream);
				// Only the first line of the reply is read; an empty body gives null.
				retour = data.readLine();
				urlConnection.disconnect();

				System.out.println("MAIN:RETOUR=" + retour);

				// The codes "-1", "1" and "0" (or no reply) keep the logged-out state; any other
				// reply is parsed as JSON with "usager" and "insee" fields.
				if(retour == null || retour.equals("-1")){
					//login ou mot de passe perimés, ou réponse vide
					connexionAction = "connect";
					
				}
				else if(retour.equals("1")){
					connexionAction = "connect";
					
				}

				else if (retour.equals("0")) {
					connexionAction = "connect";

				} else {

					// Name and password are queued before the JSON is parsed, so they are saved
					// even if parsing fails.
					SharedPreferences settings = context.getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("userName", userName);
					editor.putString("userPass", userPassword);
					try {
						JSONObject jsonObject = new JSONObject(retour);
						userId = jsonObject.getString("usager");
						inseeString = jsonObject.getString("insee");
						// split de INSEeSTRING pour rajout dans TAGS
						String[] inseeArray = inseeString.split(",");
						Set<String> tags = new HashSet<String>();
						for (int i = 0; i < inseeArray.length; i++) {
							tags.add(inseeArray[i]);
						}
						UAirship.shared().getPushManager().setTags(tags);
						UAirship.shared().getPushManager().setAlias(userId);
						editor.putStringSet("userUAtags", tags);
						
						System.out.println("MAIN:json usager : " + userId);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("ERREUR  " + e);
					}
					editor.putString("userId", userId);

					
					editor.commit();

					System.out.println("MAIN:TASK:doit:userId=" + retour);
					connexionAction = "disconnect";

				}

			} catch (MalformedURLException e) {
				// connexionAction and retour keep their earlier values here.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Null makes LoginHandler show the no-reply toast.
				retour = null;
			}
			return null;
		}

		/**
		 * Runs on the main thread. A failed login clears userName so that launchGps and
		 * onBackPressed treat the user as logged out. The result is handled only after SPLASHTIME.
		 */
		protected void onPostExecute(Void result) {
			Message msg = new Message();
			msg.what = STOPSLOGIN;
			// login refusé ou sans réponse : le nom saisi n'est pas celui d'un usager connecté
			if (connexionAction.equals("connect")) {
				userName = "";
			}
			// userId is "" after a logout, which passes this check, but launchGps still requires a
			// valid userName.
			if(!userId.equals("vide")){
				launchGps();
			}
			LoginHandler.sendMessageDelayed(msg, SPLASHTIME);

		}
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.out.println("Main : ON BACK PRESSED");
		// LocationService keeps reporting after leaving only when a user is logged in; onResume
		// stops it again when Main returns to the foreground.
		if(!userName.equals("vide") && !userName.equals("")&& !userName.equals("-1")){
		System.out.println("Main : Login actif : Sortie de l'application: lancement du service");
			startService(new Intent(Main.this,LocationService.class));
			
		}else {
			System.out.println("Main : Pas de Login actif -> pas de lancement de service");
		}

	}

	protected void onResume() {
		super.onResume();
		stopService(new Intent(Main.this,LocationService.class));
	}

	protected void onDestroy() {
		super.onDestroy();
		// locationManager is null unless launchGps registered the listener.
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
	}

	/**
	 * The first fix from either provider is stored and sent. removeUpdates(this) cancels both
	 * provider registrations at once.
	 */
	public class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {
			System.out.println("Main LocationService :  Location changed : " + loc.getLatitude() + " & "+ loc.getLongitude());
			locationManager.removeUpdates(this);
			userLat = loc.getLatitude();
			userLng = loc.getLongitude();
			System.out.println("Main Location Service : Launching task url gpsformap");
			new gpsTask().execute();

		}

		public void onProviderDisabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
		}

		public void onProviderEnabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	class gpsTask extends AsyncTask<Void, String, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("Main doInBackground gpsformap ");
			// userId and the coordinates are appended without encoding; the reply is only logged.
			String url_gpsformap = getString(R.string.url_gpsformap) + "&usager=" + userId + "&lat="
					+ String.valueOf(userLat) + "&lng=" + String.valueOf(userLng);
			System.out.println("Main doInBackground gpsformap url :" + url_gpsformap);
			try {
				URL url = new URL(url_gpsformap);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();

				InputStream inputStream = urlConnection.getInputStream();
				DataInputStream data = new DataInputStream(inputStream);
				// This local variable shadows the field, so the position upload never changes the
				// login state.
				String retour = data.readLine();
				urlConnection.disconnect();
				System.out.println("Main doInBackground gpsformap retour=" + retour);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			System.out.println("Main doInBackground gpsformap onPostExecute");
		}
	}
}
