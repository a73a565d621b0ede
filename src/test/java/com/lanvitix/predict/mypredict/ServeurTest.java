/*
 * Robolectric tests that run the app against ServeurAlertes on the port of its url_* addresses.
 * They cover login, refusal and silence, logout, the profile update, position uploads from Main
 * and from LocationService, and observation posts with a camera or album photo. Every AsyncTask
 * runs inline on the thread that calls execute, while results posted to the main looper wait for
 * an idle. The tests inspect the UserInfos preferences, the push manager's tags, and the positions
 * and observations the server records.
 */
package com.lanvitix.predict.mypredict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;
import com.urbanairship.UAirship;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import serveur.ServeurAlertes;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServeurTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences infos = app.getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
	// le port des adresses url_* de l'application
	private final int port = Uri.parse(app.getString(R.string.url_login)).getPort();
	private ServeurAlertes serveur;

	@Before
	public void lancerServeur() throws Exception {
		// Runnable::run makes each task's background work finish inside execute, before the click
		// that started it returns. Each test gets a fresh server, stopped in arreterServeur so the
		// port is free for the next one.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		serveur = new ServeurAlertes(port);
	}

	@After
	public void arreterServeur() {
		serveur.arreter();
	}

	private Main ouvrirMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	// Un usager déjà connecté lors d'une session précédente
	private void memoriserUsager(String id, String nom) {
		// commit makes both values readable before Main is built.
		infos.edit().putString("userId", id).putString("userName", nom).commit();
	}

	// Le dialogue client puis le dialogue de login, jusqu'à la fin du délai de Main
	private void identifier(String nom, String motDePasse) {
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_oui).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.editText1)).setText(nom);
		((EditText) login.findViewById(R.id.editText2)).setText(motDePasse);
		// editText1 holds the name and editText2 the password; button1 submits them.
		login.findViewById(R.id.button1).performClick();
		attendreLeDelai();
	}

	// La fin de la tâche, puis le délai de l'écran avant la suite
	private static void attendreLeDelai() {
		shadowOf(Looper.getMainLooper()).idle();
		// idle runs what the finished task posted, then idleFor moves the paused clock by five
		// seconds. A delay in Main longer than that would leave its next step unrun at assertion
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private void positionner(double lat, double lng) {
		Location position = new Location(LocationManager.GPS_PROVIDER);
		position.setLatitude(lat);
		position.setLongitude(lng);
		// The position reaches whatever listener is registered with the LocationManager, whether
		// Main's or LocationService's; idle then runs anything that delivery posted.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int fondConnexion(Main main) {
		return shadowOf(main.findViewById(R.id.bt_connexion).getBackground()).getCreatedFromResId();
	}

	private Activity ouvrir(Activity depuis, Class<? extends Activity> ecran) {
		// Unlike EcransTest's helper, this checks only the class of the started activity, not its
		// address.
		Intent lance = shadowOf(depuis).getNextStartedActivity();
		assertEquals(ecran.getName(), lance.getComponent().getClassName());
		return Robolectric.buildActivity(ecran, lance).setup().get();
	}

	@Test
	public void loginReussiMemoriseLUsagerEtLanceLaPosition() {
		Main main = ouvrirMain();
		main.findViewById(R.id.bt_connexion).performClick();
		identifier("marie", "soleil");

		// These values come from the server's JSON reply for marie: the usager field becomes
		// userId.
		assertEquals("101", infos.getString("userId", null));
		assertEquals("marie", infos.getString("userName", null));
		assertEquals("soleil", infos.getString("userPass", null));
		Set<String> tags = new HashSet<String>(Arrays.asList("33063", "33281"));
		// The reply's insee field becomes this tag set, stored both in preferences and on the push
		// manager.
		assertEquals(tags, infos.getStringSet("userUAtags", null));
		assertEquals(tags, UAirship.shared().getPushManager().getTags());
		// After a successful login the same Main switches to the disconnect image without being
		// rebuilt.
		assertEquals(R.drawable.btn_deconnexion, fondConnexion(main));

		// Main's location listener already uses the new id 101, so no restart is needed after
		// login.
		positionner(44.84, -0.58);
		assertEquals("44.84,-0.58", serveur.positions.get("101"));
	}

	@Test
	public void loginRefuseOuSansReponse() throws Exception {
		Main main = ouvrirMain();
		main.findViewById(R.id.bt_connexion).performClick();
		// nuage is not marie's password, so the token does not match and the server answers 0.
		identifier("marie", "nuage");

		assertEquals("Nom ou Mot de passe invalide !", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_connexion, fondConnexion(main));
		assertEquals("vide", infos.getString("userId", "vide"));
		// Leaving the home screen while logged out starts no LocationService.
		main.onBackPressed();
		assertNull(shadowOf(app).getNextStartedService());

		// un serveur qui répond sans rien dire
		serveur.arreter();
		// Same port, with the server stopped first; status 200 with length -1 sends no body, which
		// the app reports as no response.
		HttpServer muet = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		muet.createContext("/", e -> e.sendResponseHeaders(200, -1));
		muet.start();
		main = ouvrirMain();
		main.findViewById(R.id.bt_connexion).performClick();
		identifier("marie", "soleil");
		// identifier has already waited for the task, so the server can stop before the
		// assertions.
		muet.stop(0);
		assertEquals("Pas de réponse du serveur !", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_connexion, fondConnexion(main));
	}

	@Test
	public void deconnexionEffaceLUsager() {
		// With a user stored, the connect button logs out immediately, with no dialog.
		memoriserUsager("101", "marie");
		Main main = ouvrirMain();
		main.findViewById(R.id.bt_connexion).performClick();

		// Logout leaves empty strings rather than removing the keys.
		assertEquals("", infos.getString("userId", null));
		assertEquals("", infos.getString("userName", null));
		assertEquals(R.drawable.btn_connexion, fondConnexion(main));
	}

	@Test
	public void profilApresLoginPuisMiseAJourAuRetour() {
		Main main = ouvrirMain();
		main.findViewById(R.id.bt_profil).performClick();
		// Profile while logged out goes through the login dialogs first, then opens the profile
		// for paul.
		identifier("paul", "nuage");
		Activity profil = ouvrir(main, Profil.class);
		// paul's id, 102, is appended to url_profil.
		assertEquals(app.getString(R.string.url_profil) + "102",
				shadowOf((WebView) profil.findViewById(R.id.webView)).getLastLoadedUrl());

		// Clearing the tags in both places ensures the 17300 checked below can only come from the
		// update triggered by Retour.
		infos.edit().remove("userUAtags").commit();
		UAirship.shared().getPushManager().setTags(new HashSet<String>());
		profil.findViewById(R.id.bt_retour).performClick();
		// Retour does not finish at once: it shows a progress dialog while the tags are refreshed
		// from the server.
		ProgressDialog miseAJour = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Mise à jour ...", shadowOf(miseAJour).getMessage());
		Set<String> tags = new HashSet<String>(Arrays.asList("17300"));
		assertEquals(tags, infos.getStringSet("userUAtags", null));
		assertEquals(tags, UAirship.shared().getPushManager().getTags());

		// The page finishes only once the delay has elapsed.
		attendreLeDelai();
		assertTrue(profil.isFinishing());
	}

	@Test
	public void positionEnvoyeeAvecLUsager() {
		// A user stored by an earlier session is used by Main's listener without logging in again.
		memoriserUsager("102", "paul");
		ouvrirMain();
		positionner(46.16, -1.15);
		assertEquals("46.16,-1.15", serveur.positions.get("102"));
	}

	@Test
	public void serviceEnvoieLesPositionsHorsDeLAccueil() {
		memoriserUsager("101", "marie");
		ActivityController<Main> accueil = Robolectric.buildActivity(Main.class).setup();
		// Leaving home with a user stored starts LocationService. Robolectric only records the
		// start, so the test builds the service from that intent.
		accueil.get().onBackPressed();
		Intent lance = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), lance.getComponent().getClassName());

		// create alone registers the service's listeners; no start command is needed for uploads.
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, lance).create();
		positionner(45.0, 1.0);
		assertEquals("45.0,1.0", serveur.positions.get("101"));
		// A second position overwrites the first for the same user, showing each one is sent.
		positionner(45.5, 1.5);
		assertEquals("45.5,1.5", serveur.positions.get("101"));

		// A new home screen stops the service.
		ouvrirMain();
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric records the stop without destroying, so destroy is called here to run
		// removeUpdates.
		service.destroy();
	}

	// Observations ouvert après le login, jusqu'à la position qui fait apparaître Envoyer
	private Activity observationAvecPhoto(Intent photo, boolean album) throws Exception {
		Main main = ouvrirMain();
		main.findViewById(R.id.btn_observations).performClick();
		identifier("marie", "soleil");
		Activity observations = ouvrir(main, Observations.class);
		// Registered under MediaStore.AUTHORITY, so the app's media calls and queries reach
		// Mediatheque.
		Robolectric.setupContentProvider(Mediatheque.class, MediaStore.AUTHORITY);
		observations.findViewById(album ? R.id.bt_album : R.id.bt_photo).performClick();
		// The camera or album request is recorded, not run; the test answers it itself.
		Intent demande = shadowOf(observations).getNextStartedActivityForResult().intent;
		if (!album) {
			// For the camera, the JPEG is written where the request's EXTRA_OUTPUT points, just as
			// a camera app would write it.
			ecrireJpeg(new File(((Uri) demande.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		}
		// The camera path passes a null data intent, while the album path passes an intent whose
		// data is a content address.
		shadowOf(observations).receiveResult(demande, Activity.RESULT_OK, photo);
		assertNotNull(((ImageView) observations.findViewById(R.id.imageAlerte)).getDrawable());
		positionner(43.3, 5.4);
		// Envoyer becomes visible only once a position is known.
		assertEquals(View.VISIBLE, observations.findViewById(R.id.bt_envoyer).getVisibility());
		return observations;
	}

	// La médiathèque du téléphone, qu'Android consulte pour un fichier donné à l'appareil photo :
	// elle en rend l'adresse du fichier lui-même, où l'appareil écrit la photo ; ses images
	// content://media/…/N sont les fichiers N.jpg du cache
	public static class Mediatheque extends ContentProvider {
		public Bundle call(String methode, String fichier, Bundle extras) {
			Bundle adresse = new Bundle();
			adresse.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(fichier)));
			return adresse;
		}

		public boolean onCreate() {
			return true;
		}

		private File image(Uri uri) {
			return new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".jpg");
		}

		/**
		 * Each query gets one row with a single value, the file path, so the column list must have
		 * exactly one entry.
		 */
		public Cursor query(Uri uri, String[] colonnes, String selection, String[] valeurs, String ordre) {
			MatrixCursor images = new MatrixCursor(colonnes);
			images.addRow(new Object[] { image(uri).getPath() });
			return images;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The file is opened read-only whatever mode is asked.
			return ParcelFileDescriptor.open(image(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues valeurs) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] valeurs) {
			return 0;
		}

		public int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) {
			return 0;
		}
	}

	private static void ecrireJpeg(File fichier) throws Exception {
		// The camera's target folder may not exist yet. A blank 640x480 bitmap at quality 90 still
		// gives a non-empty JPEG.
		fichier.getParentFile().mkdirs();
		try (FileOutputStream sortie = new FileOutputStream(fichier)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, sortie);
		}
	}

	private String envoyer(Activity observations, String titre) {
		((EditText) observations.findViewById(R.id.txt_titre)).setText(titre);
		((EditText) observations.findViewById(R.id.txt_texte)).setText("eau dans la rue");
		observations.findViewById(R.id.bt_envoyer).performClick();
		// Lets the send result posted to the main looper run and show its dialog.
		shadowOf(Looper.getMainLooper()).idle();
		// The outcome is read from the latest alert dialog's message.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void observationPhotoAppareilEnvoyee() throws Exception {
		// The camera path gets a null result intent, as the photo is already on disk.
		Activity observations = observationAvecPhoto(null, false);
		// l'usager quitte l'application et y revient avant d'envoyer
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(observations);
		// The sends that follow must still work, so the photo and position survive a pause and
		// resume.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(observations);
		// This wording is the app's own check; it differs from the server's replies, which come
		// after "Echec de l'envoi:".
		assertEquals("Vous devez saisir un titre.", envoyer(observations, ""));
		assertEquals("Envoi réussi.", envoyer(observations, "Rue inondée"));

		// les champs texte partent dans le jeu de caractères par défaut de httpmime, ISO-8859-1
		Map<String, byte[]> recue = serveur.observations.get(0);
		assertEquals("Rue inondée", new String(recue.get("titre"), "ISO-8859-1"));
		assertEquals("eau dans la rue", new String(recue.get("texte"), "ISO-8859-1"));
		// The coordinates are those of the last simulated position, 43.3 and 5.4.
		assertEquals("43.3", new String(recue.get("latitude"), "ISO-8859-1"));
		assertEquals("5.4", new String(recue.get("longitude"), "ISO-8859-1"));
		// userID is the id from marie's login, 101.
		assertEquals("101", new String(recue.get("userID"), "ISO-8859-1"));
		// The photo only has to be present; its bytes are compared in the album test.
		assertTrue(recue.get("userfile").length > 0);
	}

	@Test
	public void observationPhotoAlbumEtRefusDuServeur() throws Exception {
		// The file name 7.jpg matches the last segment of the album address passed below.
		File image = new File(app.getCacheDir(), "7.jpg");
		ecrireJpeg(image);
		// The album result carries the picked image's content address as its data.
		Activity observations = observationAvecPhoto(new Intent().setData(Uri.parse("content://media/external/images/media/7")), true);
		// A single space passes the app's title check, but the server treats it as blank and its
		// reason is shown after "Echec de l'envoi:".
		assertEquals("Echec de l'envoi:titre manquant", envoyer(observations, " "));
		assertEquals("Envoi réussi.", envoyer(observations, "Arbre tombé"));
		// The upload is byte-identical to the album file, so the app sends the file as it is.
		assertArrayEquals(Files.readAllBytes(image.toPath()), serveur.observations.get(0).get("userfile"));
	}
}
