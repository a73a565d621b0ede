/*
 * Robolectric tests of how a push alert reaches the user, through a broadcast shaped like the push
 * service's delivery. With Main in the foreground, PushDialog is started at once with the alert
 * text, and its OK button resets the stored pushMessage. With Main stopped, nothing starts. The
 * next Main then shows only the latest alert, and only once.
 */
package com.lanvitix.predict.mypredict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	// Une alerte comme l'envoie le service push, au récepteur déclaré dans le manifeste
	private void recevoir(String alerte) {
		// The package name as category addresses this app's receiver, and the text travels in the
		// ALERT extra.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("com.urbanairship.push.ALERT", alerte);
		// Delivery goes through the main looper, so the idle that follows is needed before any
		// assertion.
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alerteAuPremierPlanOuvrePushDialog() {
		Robolectric.buildActivity(Main.class).setup();
		recevoir("Crue de la Garonne");

		// The launch is recorded on the application, not on Main, so the receiver starts
		// PushDialog with the application context.
		Intent lance = shadowOf(app).getNextStartedActivity();
		assertEquals(PushDialog.class.getName(), lance.getComponent().getClassName());
		Activity alerte = Robolectric.buildActivity(PushDialog.class, lance).setup().get();
		assertEquals("Crue de la Garonne", ((TextView) alerte.findViewById(R.id.alertText)).getText().toString());
		alerte.findViewById(R.id.bt_push_ok).performClick();
		assertTrue(alerte.isFinishing());
		// After OK, the stored pushMessage holds the string "vide".
		assertEquals("vide", app.getSharedPreferences("UserInfos", Context.MODE_PRIVATE).getString("pushMessage", null));
	}

	@Test
	public void alerteEnArrierePlanMontreeParMainUneFois() {
		ActivityController<Main> accueil = Robolectric.buildActivity(Main.class).setup();
		// pause then stop leave Main in the background before the alerts arrive.
		accueil.pause().stop();
		recevoir("Vent violent");
		recevoir("Neige abondante");
		// While in the background, neither alert starts an activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		// A newly built Main shows only the second alert, so a later alert replaces an earlier
		// one.
		Robolectric.buildActivity(Main.class).setup();
		Dialog alerte = ShadowDialog.getLatestDialog();
		assertEquals("Neige abondante", ((TextView) alerte.findViewById(R.id.alertText)).getText().toString());
		alerte.findViewById(R.id.bt_push_ok).performClick();
		assertFalse(alerte.isShowing());

		// Forgetting the earlier dialog lets the null prove that the third Main showed nothing, so
		// the alert is shown once.
		ShadowDialog.reset();
		Robolectric.buildActivity(Main.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
