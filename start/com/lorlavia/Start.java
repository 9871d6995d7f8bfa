/*
 * Runs the launcher activity under Robolectric and writes what it draws to a PNG. open() fixes the
 * order of steps. It starts the local server first, then sets the faked connectivity, then runs
 * the activity's full setup. It then waits a bounded time on the activity's two worker threads and
 * drains the main looper, so whatever those threads posted is applied before the screen is read.
 */
package com.lorlavia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import site.OperatorSite;

/**
 * The app's start, with Robolectric as its host: the stand-in site runs, MmsMegActivity (the
 * launcher activity) is built and resumed, the main looper runs, and a picture of the screen is
 * saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** The device's networks as a phone reports them: mobile data, connected or not, and no wifi. */
	static void network(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Only the connected flag follows the argument; the detailed state stays CONNECTED and
		// both entries report available.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, connected);
		// Written by reflection into the private field so getTypeName() reports MOBILE.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, false);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	/** Starts the stand-in site, builds and resumes MmsMegActivity and lets its first requests end. */
	static ActivityController<MmsMegActivity> open(boolean online) throws Exception {
		OperatorSite.start();
		network(online);
		ActivityController<MmsMegActivity> controller = Robolectric.buildActivity(MmsMegActivity.class).setup();
		// thread and set may be null when the activity started no such work; each join waits at
		// most 20 s, and on a timeout the loop moves on with the thread still running.
		for (Thread request : new Thread[] {controller.get().thread, controller.get().set})
			if (request != null)
				request.join(20000);
		// Runs what has been posted to the main looper so far, including anything the joined
		// threads posted, before the caller reads the activity.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		MmsMegActivity activity = open(true).get();

		View screen = activity.getWindow().getDecorView();
		// setup() has already laid the decor view out; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw produce real pixels rather than an empty bitmap.
		screen.draw(new Canvas(picture));
		// Relative to the working directory; if target does not exist the stream cannot be opened
		// and the test fails.
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("The main screen is saved to " + file.getAbsolutePath());
	}
}
