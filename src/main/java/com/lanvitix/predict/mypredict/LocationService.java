/*
 * An unbound Android service that listens to both the network and GPS location providers. Each
 * position it receives triggers its own background HTTP GET. That request carries the stored user
 * id and the latitude and longitude. The service runs from its start until it is stopped.
 */
package com.lanvitix.predict.mypredict;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// Lancé par Main quand on quitte l'accueil avec un login actif, arrêté à son retour :
// envoie chaque position de l'usager à url_gpsformap, comme gpsTask de Main.
public class LocationService extends Service implements LocationListener {

	private LocationManager locationManager;
	private String userId;

	@Override
	public void onCreate() {
		super.onCreate();
		// With no stored userId, the literal string "vide" is sent as the user.
		userId = getSharedPreferences("UserInfos", Context.MODE_PRIVATE).getString("userId", "vide");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both providers are registered with 0 ms and 0 m thresholds, so every position from
		// either one triggers an upload.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		System.out.println("LocationService : lancé pour l'usager " + userId);
	}

	@Override
	public void onDestroy() {
		// A single call cancels both registrations made in onCreate, since they share this
		// listener.
		locationManager.removeUpdates(this);
		System.out.println("LocationService : arrêté");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means no client can bind; the service exists only between startService and
		// stopService.
		return null;
	}

	public void onLocationChanged(Location loc) {
		// Coordinates are appended as Java decimal strings: latitude 45.0 and longitude 1.0 give
		// &lat=45.0&lng=1.0. A new task is started for each position.
		new gpsTask().execute(getString(R.string.url_gpsformap) + "&usager=" + userId + "&lat="
				+ String.valueOf(loc.getLatitude()) + "&lng=" + String.valueOf(loc.getLongitude()));
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Static, so a pending request holds no reference to the service. It runs the GET on
	 * AsyncTask's executor, off the main thread.
	 */
	static class gpsTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... url_gpsformap) {
			System.out.println("LocationService gpsformap url :" + url_gpsformap[0]);
			try {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(url_gpsformap[0]).openConnection();
				DataInputStream data = new DataInputStream(urlConnection.getInputStream());
				// Only the first line of the reply is read, and only for the log.
				System.out.println("LocationService gpsformap retour=" + data.readLine());
				urlConnection.disconnect();
			} catch (IOException e) {
				// A failed upload is printed and dropped; the next position starts a fresh
				// request.
				e.printStackTrace();
			}
			return null;
		}
	}
}
