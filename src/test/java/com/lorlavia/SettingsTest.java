/*
 * Tests how the main screen reacts to the nine semicolon-separated settings fields. The system
 * property stub.settings points the settings host at a temporary file, and without it the default
 * file is used. In these tests field 2 is the link, field 3 the version, field 4 the ad provider,
 * and fields 7, 8 and 9 hold the update, closing and forced-update messages.
 */
package com.lorlavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void setUp() {
		App.reset();
	}

	@After
	public void tearDown() {
		// Without clearing, later tests in the same JVM would still read this test's file.
		System.clearProperty("stub.settings");
	}

	/** Opens the main screen while the settings host serves these nine fields. */
	MmsMegActivity open(String settings, boolean online) throws Exception {
		// Each call writes a new temporary file, so tests do not share settings.
		File file = File.createTempFile("settings", ".txt");
		Files.write(file.toPath(), settings.getBytes(StandardCharsets.UTF_8));
		System.setProperty("stub.settings", file.getPath());
		return App.open(online);
	}

	void clickOk(MmsMegActivity activity, String link) throws Exception {
		App.ok();
		// OK must start ACTION_VIEW on the link in field 2.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());
	}

	@Test
	public void shippedFileShowsNoDialog() throws Exception {
		App.open(true);
		assertEquals("market://details?id=com.lorlavia", MmsMegActivity.LinkApp);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionOffersUpdate() throws Exception {
		// Version 1.8 in field 3 is newer than the app's own, so field 7's message is shown.
		MmsMegActivity activity = open("MMS;market://new;1.8;1;;;Есть версия 1.8;;", true);
		assertEquals("Есть версия 1.8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickOk(activity, "market://new");
	}

	@Test
	public void crackMessageForcesUpdate() throws Exception {
		MmsMegActivity activity = open("MMS;market://new;1.7;1;-;-;-;-;Версия устарела", true);
		// Field 9's message makes a dialog that cannot be cancelled.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		clickOk(activity, "market://new");
	}

	@Test
	public void reserv3ClosesTheApp() throws Exception {
		MmsMegActivity activity = open("MMS;market://new;1.7;1;-;-;-;Сервис закрыт;-", true);
		assertEquals("Сервис закрыт", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Field 8's message closes the app once OK is pressed.
		App.ok();
		assertTrue(activity.isFinishing());
	}

	/** Offline at resume there is no banner yet, so message 200 builds it on activ. */
	@Test
	public void newProviderIsSavedAndShown() throws Exception {
		// Offline, provider 2 from field 4 is still stored and saved as APPProviders.
		MmsMegActivity activity = open("MMS;market://new;1.7;2;-;-;-;-;-", false);
		App.settle(null);
		assertEquals(2, MmsMegActivity.ProviderAds);
		assertEquals(2, activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("APPProviders", 0));
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adContainer)).getChildCount());
	}

	@Test
	public void malformedVersionKeepsOwnVersion() throws Exception {
		open("MMS;market://new;x1.8;1;-;-;Есть версия 1.8;-;-", true);
		// x1.8 does not parse, so NewVersion stays equal to AppVersion and field 7 brings no
		// dialog.
		assertEquals(MmsMegActivity.AppVersion, MmsMegActivity.NewVersion, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
