/*
 * A single test that takes the launcher activity from the package manager rather than naming a
 * class. It drives that activity through create, start, resume and visible, then drains the main
 * looper. Finally it draws the window's decor view into a bitmap written as a PNG under target/.
 */
package com.lanvitix.predict.mypredict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import serveur.ServeurAlertes;

// Le démarrage de l'application, Robolectric tenant lieu de téléphone : le serveur de remplacement
// est lancé, puis l'activité de lancement du manifeste comme le ferait un appui sur l'icône ;
// l'écran ouvert est enregistré en PNG.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrage {

	@Test
	public void demarrer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// ServeurAlertes listens on the port of url_login, so the app's requests reach it; arreter
		// at the end frees that port.
		ServeurAlertes serveur = new ServeurAlertes(Uri.parse(app.getString(R.string.url_login)).getPort());
		Intent icone = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent's component, so the test follows whatever the
		// manifest declares; asSubclass fails at once if it is not an Activity.
		Class<? extends Activity> ecran = Class.forName(icone.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activite = Robolectric.buildActivity(ecran, icone).create().start().resume().visible().get();
		// Runs everything posted to the main looper during startup, so the screen is captured
		// after that work.
		ShadowLooper.idleMainLooper();

		View vue = activite.getWindow().getDecorView();
		// Sized from the decor view's laid-out width and height; NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap image = Bitmap.createBitmap(vue.getWidth(), vue.getHeight(), Bitmap.Config.ARGB_8888);
		vue.draw(new Canvas(image));
		// The file name uses the activity's simple name, so a different launcher activity writes a
		// different PNG.
		File png = new File("target/ecran-" + ecran.getSimpleName() + ".png").getAbsoluteFile();
		try (FileOutputStream sortie = new FileOutputStream(png)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
		}
		System.out.println("Écran ouvert : " + ecran.getName() + ", image : " + png);
		serveur.arreter();
	}
}
