/*
 * Gives the Robolectric tests a shared way to reset state and drive the app. MmsMegActivity
 * statics outlive each test in one JVM, so reset() restores start values before every test. open()
 * starts the main screen through Start. The settle helpers join worker threads and then drain the
 * main looper, so the handler messages from ConnectionThread have arrived before a test asserts.
 */
package com.lorlavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: the app's statics as a new process has them, and the main screen opened on them. */
class App {
	/**
	 * The last opened screen's controller, kept so a test can pause and stop it.
	 */
	static ActivityController<MmsMegActivity> controller;

	static void reset() {
		MmsMegActivity.Text = "";
		MmsMegActivity.Subject = "";
		MmsMegActivity.TelNumber = 7L;
		MmsMegActivity.captcha = "";
		MmsMegActivity.CaptchaImage = null;
		MmsMegActivity.cookies = "";
		MmsMegActivity.MainData = null;
		MmsMegActivity.CamBitmap = null;
		MmsMegActivity.FileType = 0;
		MmsMegActivity.ResumeOnCam = 0;
		MmsMegActivity.BlockTouch = 0;
		MmsMegActivity.CountViewMarket = 0;
		MmsMegActivity.CountSendMMS = 0;
		MmsMegActivity.SmsSendOk = 0;
		MmsMegActivity.CountGoToGooglePlay = 0;
		MmsMegActivity.adview = 0;
		MmsMegActivity.ProviderAds = 1;
		MmsMegActivity.Reserv1 = "";
	}

	/** Starts the stand-in site, opens the main screen and waits for its first requests. */
	static MmsMegActivity open(boolean online) throws Exception {
		controller = Start.open(online);
		return controller.get();
	}

	/** Presses OK on the newest dialog. */
	static void ok() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(null);
	}

	/**
	 * The join comes first so the worker has posted its messages; idle() then runs them. After the
	 * 20 s join limit, the test just sees whatever state exists.
	 */
	static void settle(Thread thread) throws InterruptedException {
		if (thread != null)
			thread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until done holds, for at most ten seconds of real time. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 100 ms; the loop stops early once done holds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			settle(null);
		}
	}

	/** Waits for the status screen's chain of requests: onResume makes it ask for a waiting row twice. */
	static void settleStatus(Status status) throws InterruptedException {
		Thread last;
		// A finished request can start another thread, so the loop repeats until one settle leaves
		// status.thread unchanged.
		do {
			last = status.thread;
			settle(last);
		} while (status.thread != last);
	}

	static ListView story(MmsMegActivity activity) {
		return laidOut((ListView) activity.findViewById(R.id.Story));
	}

	/** Lays the list out so that its rows exist as child views. */
	static ListView laidOut(ListView list) {
		// measure(0, 0) is unspecified in both directions; the fixed 480 by 2000 layout is tall
		// enough for every row to be built.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}
}
