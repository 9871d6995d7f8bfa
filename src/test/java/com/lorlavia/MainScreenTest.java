/*
 * Robolectric tests of the main screen. They cover the story rows and their edit dialogs, number
 * typing and contact picking, attachments from camera, gallery and files, the ad banner and
 * overlay, the market prompt on back, offline start, and saving state. Each test starts from
 * App.reset() and a freshly opened activity, then drives views and activity results. It checks the
 * MmsMegActivity statics, the views and the "Settings" preferences.
 */
package com.lorlavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() {
		// Statics survive from test to test in one JVM, so each test starts from the reset values.
		App.reset();
	}

	@Test
	public void opensWithStoryRows() throws Exception {
		MmsMegActivity activity = App.open(true);
		ListView story = App.story(activity);
		// The three rows are subject, attachment and text, in that order.
		assertEquals(3, story.getChildCount());
		assertEquals(activity.getString(R.string.subject),
				((TextView) story.getChildAt(0).findViewById(R.id.Title)).getText().toString());
		assertEquals(activity.getString(R.string.mms_title),
				((TextView) story.getChildAt(1).findViewById(R.id.mms_text_title)).getText().toString());
		assertEquals(activity.getString(R.string.textmess),
				((TextView) story.getChildAt(2).findViewById(R.id.Text)).getText().toString());
	}

	@Test
	public void menuItemOpensStatusWithTenRows() throws Exception {
		MmsMegActivity activity = App.open(true);
		// clickMenuItem returns true only when the menu has that item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.status));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Status.class.getName(), intent.getComponent().getClassName());
		// Building Status from the very intent the menu started checks that the intent alone is
		// enough to open it.
		Status status = Robolectric.buildActivity(Status.class, intent).setup().get();
		assertEquals(10, ((ListView) status.findViewById(R.id.Status)).getAdapter().getCount());
	}

	@Test
	public void typedNumberIsSplitSavedAndReopened() throws Exception {
		EditText number = (EditText) App.open(true).findViewById(R.id.editText1);
		number.setText("");
		// Digits go in one at a time so each keystroke passes through the field's listener.
		// 79201234567 is split by dropping the leading 7, then taking three digits for the code
		// (920) and seven for the number (1234567).
		for (char digit : "79201234567".toCharArray())
			number.append(String.valueOf(digit));
		assertEquals(79201234567L, (long) MmsMegActivity.TelNumber);
		assertEquals(920, MmsMegActivity.TelNumberCod);
		assertEquals(1234567, MmsMegActivity.TelNumberNum);

		// reset() clears the statics, so the number the reopened field shows must come from saved
		// preferences.
		App.reset();
		number = (EditText) App.open(true).findViewById(R.id.editText1);
		assertEquals("79201234567", number.getText().toString());
		// A letter is refused and the text stays as it was.
		number.append("a");
		assertEquals("79201234567", number.getText().toString());
	}

	/** The device's phone book, as a test's provider: a phone row holds the number, a contact row only a name. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static because the resolver keeps this one instance while pick sets a new number for
		 * each call.
		 */
		static String number;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The projection and selection are ignored; every query returns one row.
			boolean contact = uri.getPath().startsWith("/contacts");
			MatrixCursor cursor = new MatrixCursor(new String[] {contact ? "display_name" : "data1"});
			cursor.addRow(new Object[] {contact ? "Ivan" : number});
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The picker answers with row 1 of the table that it was asked to list. */
	long pick(MmsMegActivity activity, Intent request, String number) {
		PhoneBook.number = number;
		Uri table = request.getData() == null ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : request.getData();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(table, "1")));
		return MmsMegActivity.TelNumber;
	}

	@Test
	public void contactsGiveTheNumberInSevenForm() throws Exception {
		// Registering under ContactsContract.AUTHORITY sends the activity's contact queries to
		// PhoneBook.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
		MmsMegActivity activity = App.open(true);
		activity.findViewById(R.id.button4).performClick();
		Intent book = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, book.getType());
		// +79201234567 loses its plus sign and becomes 79201234567.
		assertEquals(79201234567L, pick(activity, book, "+79201234567"));
		assertEquals("79201234567", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());

		// A long press on the number field asks by URI, while button4 asks by MIME type.
		activity.findViewById(R.id.editText1).performLongClick();
		Intent contacts = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts.getData());
		// 89201234568 has its leading 8 changed to 7, giving 79201234568, and is saved as
		// APPNumber.
		assertEquals(79201234568L, pick(activity, contacts, "89201234568"));
		assertEquals(79201234568L, activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getLong("APPNumber", 0));
		// A number with spaces and dashes, or an empty one, puts TelNumber back to 7.
		assertEquals(7L, pick(activity, contacts, "+7 920 123-45-67"));
		assertEquals(7L, pick(activity, contacts, ""));
	}

	EditText storyDialog(MmsMegActivity activity, int row) {
		ListView story = App.story(activity);
		// The row's item click opens a dialog, and its field has id editText.
		story.performItemClick(story.getChildAt(row), row, row);
		return (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText);
	}

	@Test
	public void subjectAndTextAreEditedFromTheirRows() throws Exception {
		MmsMegActivity activity = App.open(true);
		EditText input = storyDialog(activity, 0);
		assertEquals("MMS", input.getText().toString());
		input.setText("Привет");
		App.ok();
		assertEquals("Привет", ((TextView) App.story(activity).getChildAt(0).findViewById(R.id.Title)).getText().toString());

		input = storyDialog(activity, 2);
		assertEquals("", input.getText().toString());
		// A blank text is not kept, and Text goes back to the textmess default.
		input.setText("   ");
		App.ok();
		assertEquals(activity.getString(R.string.textmess), MmsMegActivity.Text);
		storyDialog(activity, 2).setText("Текст");
		App.ok();
		assertEquals("Текст", ((TextView) App.story(activity).getChildAt(2).findViewById(R.id.Text)).getText().toString());
		// The accepted text is also saved under APPText.
		assertEquals("Текст", activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("APPText", ""));
	}

	/** Starts the chooser from story row 1 and presses one of its tiles; returns the intent it started. */
	Intent choose(MmsMegActivity activity, int tile) {
		ListView story = App.story(activity);
		story.performItemClick(story.getChildAt(1), 1, 1);
		// Tiles button1, button2 and button3 start camera, gallery chooser and file picker; the
		// asserts in attachmentsComeFromTheChooser check this.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(tile).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Writes a JPEG at quality 95 with a red-green gradient. noise adds 0 to 63 of blue from a
	 * Random seeded with 1, so a noisy file is large but the same on every run.
	 */
	File file(String name, int width, int height, boolean noise) throws Exception {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		java.util.Random random = new java.util.Random(1);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				picture.setPixel(x, y, 0xFF000000 | (x * 255 / width) << 16 | (y * 255 / height) << 8 | (noise ? random.nextInt(64) : 0));
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	@Test
	public void attachmentsComeFromTheChooser() throws Exception {
		MmsMegActivity activity = App.open(true);
		Intent camera = choose(activity, R.id.button1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(Intent.ACTION_CHOOSER, choose(activity, R.id.button2).getAction());
		Intent files = choose(activity, R.id.button3);
		assertEquals("*/*", files.getType());

		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file("photo.jpg", 400, 300, false))));
		// A camera picture gets FileType 1 and is stored under 80000 bytes.
		assertEquals(1, MmsMegActivity.FileType);
		assertTrue(MmsMegActivity.MainData.length < 80000);
		View row = App.story(activity).getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.mms_buttonR).getVisibility());
		byte[] before = MmsMegActivity.MainData;
		// Turning right stores a new array: 400 by 300 becomes 300 by 400.
		row.findViewById(R.id.mms_right).performClick();
		Bitmap turned = BitmapFactory.decodeByteArray(MmsMegActivity.MainData, 0, MmsMegActivity.MainData.length);
		assertNotSame(before, MmsMegActivity.MainData);
		assertEquals(300, turned.getWidth());
		assertEquals(400, turned.getHeight());

		File song = new File(System.getProperty("java.io.tmpdir"), "song.mp3");
		FileOutputStream out = new FileOutputStream(song);
		out.write(new byte[] {5, 6, 7});
		out.close();
		// A picked file keeps its raw bytes and gets FileType 3. The row then shows its name and
		// has no rotate button.
		shadowOf(activity).receiveResult(files, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		assertEquals(3, MmsMegActivity.FileType);
		assertArrayEquals(new byte[] {5, 6, 7}, MmsMegActivity.MainData);
		row = App.story(activity).getChildAt(1);
		assertEquals("song.mp3", ((TextView) row.findViewById(R.id.mms_filename)).getText().toString());
		assertNull(row.findViewById(R.id.mms_buttonR));
	}

	/** The device's media store: the picked item 5 has no path, and the gallery's first picture is another one. */
	public static class Gallery extends PhoneBook {
		static File first;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
			// Every query returns _ID 5; DATA is null when the asked URI ends in 5, and first's
			// path otherwise.
			cursor.addRow(new Object[] {5, "5".equals(uri.getLastPathSegment()) ? null : first.getPath()});
			return cursor;
		}
	}

	@Test
	public void picksWithoutAPathAttachNoOtherPicture() throws Exception {
		Gallery.first = file("first.jpg", 40, 30, false);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
		MmsMegActivity activity = App.open(true);
		Intent gallery = choose(activity, R.id.button2);
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file("photo.jpg", 400, 300, false))));
		byte[] photo = MmsMegActivity.MainData;
		Intent camera = choose(activity, R.id.button1);
		// Camera results with a null intent or an intent without data leave the very same array in
		// place.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertSame(photo, MmsMegActivity.MainData);

		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/5")));
		assertNull(MmsMegActivity.MainData);
	}

	@Test
	public void pictureOverTheLimitIsMadeSmaller() throws Exception {
		MmsMegActivity activity = App.open(true);
		File big = file("big.jpg", 1600, 1200, true);
		// The noise is needed to push the file over 80000 bytes; a smooth gradient compresses
		// below the limit and would not test shrinking.
		assertTrue(big.length() > 80000);
		shadowOf(activity).receiveResult(choose(activity, R.id.button2), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(big)));
		assertTrue(MmsMegActivity.MainData.length < 80000);
	}

	@Test
	public void adsShowInBannerAndOverlay() throws Exception {
		MmsMegActivity activity = App.open(true);
		LinearLayout banner = (LinearLayout) activity.findViewById(R.id.adContainer);
		assertEquals(1, banner.getChildCount());
		// Opening the screen showed the banner once, which brought CountViewMarket to 1.
		assertEquals(1, MmsMegActivity.CountViewMarket);

		// With 21 views, 5 sends and a link in Reserv1, pressing send shows the overlay. Touch is
		// blocked and the number field is disabled.
		MmsMegActivity.CountViewMarket = 21;
		MmsMegActivity.CountSendMMS = 5;
		MmsMegActivity.Reserv1 = "market://buy";
		activity.findViewById(R.id.button1).performClick();
		View overlay = activity.findViewById(R.id.ShowAd);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(1, MmsMegActivity.BlockTouch);
		assertFalse(activity.findViewById(R.id.editText1).isEnabled());
		activity.findViewById(R.id.button_buy).performClick();
		// The buy button opens the link held in Reserv1.
		assertEquals("market://buy", shadowOf(activity).getNextStartedActivity().getDataString());
		// Waits until the countdown has started; the text then reads "Реклама 2x сек.".
		App.idleUntil(() -> MmsMegActivity.timerAd > 0);
		assertTrue(((TextView) activity.findViewById(R.id.please_wait)).getText().toString().matches("Реклама 2\\d сек."));

		// Setting timerAd to 30 lets the overlay end without waiting the real seconds.
		MmsMegActivity.timerAd = 30;
		App.idleUntil(() -> overlay.getVisibility() != View.VISIBLE);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals(0, MmsMegActivity.BlockTouch);

		MmsMegActivity.CountViewMarket = 21;
		activity.findViewById(R.id.button1).performClick();
		App.settle(null);
		// This second overlay shows ad1's adMob view in adContainer1.
		LinearLayout shown = (LinearLayout) activity.findViewById(R.id.adContainer1);
		assertEquals(1, shown.getChildCount());
		assertSame(ReflectionHelpers.getField(activity.ad1, "adMob"), shown.getChildAt(0));
		MmsMegActivity.timerAd = 30;
		// Letting the overlay finish keeps blocked touch from reaching the next test.
		App.idleUntil(() -> MmsMegActivity.BlockTouch == 0);
	}

	@Test
	public void overlayWaitsForViewsAndSends() throws Exception {
		MmsMegActivity activity = App.open(true);
		// Neither press shows the overlay: the first has only 20 views and the second only 4
		// sends. The send then goes ahead and, with the empty captcha from reset, ends in the
		// FailCaptch dialog.
		MmsMegActivity.CountViewMarket = 20;
		MmsMegActivity.CountSendMMS = 5;
		activity.findViewById(R.id.button1).performClick();
		MmsMegActivity.CountViewMarket = 21;
		MmsMegActivity.CountSendMMS = 4;
		activity.findViewById(R.id.button1).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ShowAd).getVisibility());
		assertEquals(activity.getString(R.string.FailCaptch),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Presses back; returns whether the market dialog came, declining it if so. */
	boolean back(MmsMegActivity activity) throws Exception {
		// Clearing old dialogs keeps an earlier one from being taken for the market prompt.
		ShadowAlertDialog.reset();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		App.settle(null);
		assertTrue(activity.isFinishing());
		return dialog != null;
	}

	@Test
	public void backOffersMarketAtMostTwiceAfterSending() throws Exception {
		// There is no prompt before any send. After SmsSendOk is 1, the prompt comes on the next
		// two backs but not the third, because the statics carry over between opens here.
		assertFalse(back(App.open(true)));
		MmsMegActivity.SmsSendOk = 1;
		assertTrue(back(App.open(true)));
		assertTrue(back(App.open(true)));
		assertFalse(back(App.open(true)));
	}

	@Test
	public void offlineScreensWarnAndMainStartsNoRequest() throws Exception {
		MmsMegActivity activity = App.open(false);
		// Offline, the main screen starts no request thread and shows the not_conn dialog; the
		// Status screen shows it too.
		assertNull(activity.thread);
		assertEquals(activity.getString(R.string.not_conn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(Status.class).setup();
		assertEquals(activity.getString(R.string.not_conn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void stateSurvivesRestartAndCleanSaveClearsTheMessage() throws Exception {
		((EditText) App.open(true).findViewById(R.id.editText1)).setText("79201234567");
		MmsMegActivity.Subject = "Тема";
		MmsMegActivity.Text = "Текст";
		MmsMegActivity.CountSendMMS = 3;
		MmsMegActivity.StatusMMS[9][2] = "row 9";
		// Pausing and stopping the screen saves its state, and reset() then clears the statics, so
		// the asserts below read back what was saved.
		App.controller.pause().stop();

		App.reset();
		MmsMegActivity activity = App.open(true);
		assertEquals("Тема", MmsMegActivity.Subject);
		assertEquals("Текст", MmsMegActivity.Text);
		assertEquals("79201234567", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
		assertEquals(3, MmsMegActivity.CountSendMMS);
		assertEquals("row 9", MmsMegActivity.StatusMMS[9][2]);

		// After SaveSettings(1), the next open comes back with the default subject and text and
		// number 7.
		MmsMegActivity.SaveSettings(1);
		App.reset();
		activity = App.open(true);
		assertEquals(activity.getString(R.string.subject), MmsMegActivity.Subject);
		assertEquals(activity.getString(R.string.textmess), MmsMegActivity.Text);
		assertEquals(7L, (long) MmsMegActivity.TelNumber);
	}

	@Test
	public void mainSearchLayoutHoldsTheMainScreen() throws Exception {
		// The layout inflates the main screen's views, so it holds both the story list and the
		// number field.
		MainSearchLayout layout = new MainSearchLayout(App.open(true), null);
		layout.measure(0, 0);
		assertTrue(layout.findViewById(R.id.Story) instanceof ListView);
		assertTrue(layout.findViewById(R.id.editText1) instanceof EditText);
	}
}
