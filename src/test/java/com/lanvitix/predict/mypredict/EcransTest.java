/*
 * Robolectric tests of Main's home screen and the web pages it opens, none of which needs a
 * server. They check which buttons show and which background the connect button takes from the
 * stored userName. They also check that each button starts the expected activity, whose WebView
 * loads the expected address. The state shared with the app is the UserInfos preferences. Each
 * test writes those preferences and then builds a new Main to see their effect.
 */
package com.lanvitix.predict.mypredict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EcransTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Main ouvrirMain() {
		// setup runs create, start, postCreate, resume and visible, so the returned Main is fully
		// shown.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private void memoriser(String cle, String valeur) {
		// commit writes synchronously, so the value is in place before the next Main is built.
		app.getSharedPreferences("UserInfos", Context.MODE_PRIVATE).edit().putString(cle, valeur).commit();
	}

	private int fondConnexion(Main main) {
		// Gives the drawable resource id the background was created from, so tests compare ids
		// rather than images.
		return shadowOf(main.findViewById(R.id.bt_connexion).getBackground()).getCreatedFromResId();
	}

	// Ouvre l'écran que l'activité vient de lancer, et vérifie l'adresse que charge sa WebView
	private Activity ouvrirPage(Activity depuis, Class<?> ecran, String adresse) {
		// Removes and returns the next recorded launch, so each call consumes exactly one started
		// activity.
		Intent lance = shadowOf(depuis).getNextStartedActivity();
		assertEquals(ecran.getName(), lance.getComponent().getClassName());
		// Built from that exact intent, so its urlToLoad and userId extras reach PageWeb.
		Activity page = Robolectric.buildActivity(ecran.asSubclass(Activity.class), lance).setup().get();
		// This is the address the WebView was last asked to load: urlToLoad, followed by userId
		// when that extra is present.
		assertEquals(adresse, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		return page;
	}

	@Test
	public void accueilMontreSesBoutonsEtLEtatDeConnexion() {
		Main main = ouvrirMain();
		int[] boutons = { R.id.bt_inondation, R.id.bt_submertion, R.id.bt_tempete, R.id.bt_neige, R.id.bt_infos,
				R.id.bt_messages, R.id.bt_profil, R.id.bt_risque, R.id.btn_observations, R.id.bt_connexion };
		for (int bouton : boutons) {
			assertTrue(main.findViewById(bouton).isShown());
		}
		// With no stored userName, the button shows the connect image.
		assertEquals(R.drawable.btn_connexion, fondConnexion(main));

		memoriser("userName", "marie");
		// A stored name switches a newly built Main to the disconnect image.
		assertEquals(R.drawable.btn_deconnexion, fondConnexion(ouvrirMain()));

		// A userName of -1 makes Main show the expired-login alert. The assertions after it show
		// that the next Main neither repeats the alert nor shows the disconnect image.
		memoriser("userName", "-1");
		ouvrirMain();
		AlertDialog expire = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Utilisateur ou Mot de passe Expiré", shadowOf(expire).getMessage().toString());
		// Clears recorded dialogs, so the later null only reflects what the newest Main showed.
		ShadowAlertDialog.reset();
		assertEquals(R.drawable.btn_connexion, fondConnexion(ouvrirMain()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void chaqueBoutonOuvreSaPageQueRetourFerme() {
		Main main = ouvrirMain();
		// Each row holds a button id, the activity it must start and the address that activity
		// must load. Neige's address is a literal rather than a resource string.
		Object[][] pages = {
				{ R.id.bt_infos, Informations.class, app.getString(R.string.url_infos) },
				{ R.id.bt_inondation, Inondation.class, app.getString(R.string.url_inondation) },
				{ R.id.bt_submertion, Submertion.class, app.getString(R.string.url_submertion) },
				{ R.id.bt_tempete, Tempete.class, app.getString(R.string.url_tempete) },
				{ R.id.bt_neige, Neige.class, "https://mobile.example/app/page_risque.html?r=4&p=1" } };
		for (Object[] page : pages) {
			// Each launch is consumed by ouvrirPage before the next click, so the queue holds
			// exactly the page for the current row.
			main.findViewById((Integer) page[0]).performClick();
			Activity ouverte = ouvrirPage(main, (Class<?>) page[1], (String) page[2]);
			ouverte.findViewById(R.id.bt_retour).performClick();
			// Retour calls finish on the page.
			assertTrue(ouverte.isFinishing());
		}
	}

	@Test
	public void messagesEtRisqueOuvrentLesPagesDeLUsager() {
		// The id is what Main appends to the user's pages; the name marks the user as logged in.
		memoriser("userId", "101");
		memoriser("userName", "marie");
		Main main = ouvrirMain();
		main.findViewById(R.id.bt_messages).performClick();
		// url_push_list is followed directly by the stored id 101, with no separator added.
		ouvrirPage(main, PushList.class, app.getString(R.string.url_push_list) + "101");
		main.findViewById(R.id.bt_risque).performClick();
		ouvrirPage(main, Risque.class, app.getString(R.string.url_risque) + "101");
	}

	@Test
	public void nonClientOuvreLaPageProspect() {
		Main main = ouvrirMain();
		// With nobody logged in, the connect button opens the client question dialog rather than
		// logging out.
		main.findViewById(R.id.bt_connexion).performClick();
		Dialog client = ShadowDialog.getLatestDialog();
		// Answering no closes the dialog and starts Prospect at url_prospect.
		client.findViewById(R.id.bt_non).performClick();
		assertFalse(client.isShowing());
		ouvrirPage(main, Prospect.class, app.getString(R.string.url_prospect));
	}

	@Test
	public void recuperationDuMotDePasseEtAnnulation() {
		Main main = ouvrirMain();
		main.findViewById(R.id.bt_connexion).performClick();
		// Answering yes replaces the client dialog with the login dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_oui).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		// button2 closes the login dialog and starts Recovery at a fixed address.
		login.findViewById(R.id.button2).performClick();
		assertFalse(login.isShowing());
		Activity rappel = ouvrirPage(main, Recovery.class, "https://apps.alerts.example/app/page_rappel.html");
		rappel.findViewById(R.id.bt_retour).performClick();
		assertTrue(rappel.isFinishing());

		main.findViewById(R.id.bt_connexion).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_oui).performClick();
		login = ShadowDialog.getLatestDialog();
		// button3 only closes the dialog; the null next activity shows that nothing was started.
		login.findViewById(R.id.button3).performClick();
		assertFalse(login.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
