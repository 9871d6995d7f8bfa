/*
 * Runs the app against OperatorSite, a local site that ConnectionThread talks to. The tests cover
 * loading a captcha with its session cookie, sending with a right or wrong code or an unknown
 * session, and following delivery on the status screen. They also parse pages of other shapes with
 * HtmlHelper and send requests to a port where nothing listens. OperatorSite.code turns a captcha
 * number the site issued into its answer.
 */
package com.lorlavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import site.OperatorSite;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {
	MmsMegActivity activity;

	@Before
	public void setUp() throws Exception {
		App.reset();
		// Opening the screen online runs the first captcha request before each test.
		activity = App.open(true);
	}

	/** Types the number and the captcha, attaches a picture and presses send; returns the answer. */
	AlertDialog send(String captcha) throws Exception {
		((EditText) activity.findViewById(R.id.editText1)).setText("79260012345");
		MmsMegActivity.MainData = new byte[] {1, 2, 3};
		MmsMegActivity.FileName = "Pic.jpg";
		MmsMegActivity.captcha = captcha;
		activity.findViewById(R.id.button1).performClick();
		App.settle(activity.thread);
		App.settle(activity.thread); // the new captcha that every answer brings
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void resumeShowsCaptchaAndRefreshBringsNewOne() throws Exception {
		String first = MmsMegActivity.CaptchaNum;
		// A non-null answer shows that CaptchaNum came from the site's page.
		assertNotNull(OperatorSite.code(first));
		assertNotNull(((ImageView) activity.findViewById(R.id.Capthca)).getDrawable());
		// The session cookie from the page is stored as name=value.
		assertTrue(MmsMegActivity.cookies.startsWith("session="));

		activity.findViewById(R.id.CapthcaLayuout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// buttonD fetches a new captcha, and the dialog's ImageD shows the same Drawable.
		dialog.findViewById(R.id.buttonD).performClick();
		App.settle(activity.thread);
		assertNotEquals(first, MmsMegActivity.CaptchaNum);
		assertSame(MmsMegActivity.CaptchaImage, ((ImageView) dialog.findViewById(R.id.ImageD)).getDrawable());
	}

	@Test
	public void sendSucceedsAndStatusFollowsDelivery() throws Exception {
		String session = MmsMegActivity.cookies;
		AlertDialog answer = send(OperatorSite.code(MmsMegActivity.CaptchaNum));
		assertTrue(shadowOf(answer).getTitle().toString().contains("79260012345"));
		// A good send puts the session cookie in column 0 of row 0 and Refresh in column 1.
		assertEquals(session, MmsMegActivity.StatusMMS[0][0]);
		assertEquals("Refresh", MmsMegActivity.StatusMMS[0][1]);
		// A successful send drops the attachment.
		assertNull(MmsMegActivity.MainData);
		Status status = Robolectric.buildActivity(Status.class).setup().get();
		App.settleStatus(status);
		assertEquals("Refresh", MmsMegActivity.StatusMMS[0][1]);
		assertTrue(MmsMegActivity.StatusMMS[0][2].endsWith("79260012345"));
		assertTrue(MmsMegActivity.StatusMMS[0][4].contains("ожидает"));

		// After the wait, the site's answer for this message reads as delivered.
		Thread.sleep(3000);
		shadowOf(status).clickMenuItem(R.id.status2);
		App.settleStatus(status);
		assertEquals("Ok", MmsMegActivity.StatusMMS[0][1]);
		assertTrue(MmsMegActivity.StatusMMS[0][4].contains("доставлено"));
		ListView list = App.laidOut((ListView) status.findViewById(R.id.Status));
		assertEquals(MmsMegActivity.StatusMMS[0][5],
				((TextView) list.getChildAt(0).findViewById(R.id.line5)).getText().toString());
		// The date column may begin with one space, then day.month.year and hour:minute.
		assertTrue(MmsMegActivity.StatusMMS[0][5].matches(" ?\\d+\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void wrongCaptchaShowsErrorAndKeepsAttachment() throws Exception {
		AlertDialog answer = send("00000");
		assertTrue(shadowOf(answer).getMessage().toString().contains("код с картинки"));
		assertNotNull(MmsMegActivity.MainData);
		// A wrong code keeps the attachment and leaves row 0 at " ", so no status is tracked.
		assertEquals(" ", MmsMegActivity.StatusMMS[0][1]);
	}

	@Test
	public void unknownSessionIsRefusedAndHasNoStatus() throws Exception {
		MmsMegActivity.cookies = "session=0";
		String code = OperatorSite.code(MmsMegActivity.CaptchaNum);
		assertTrue(shadowOf(send(code)).getMessage().toString().contains("Сессия"));

		// A row whose cookie the site does not know stays Refresh, and its text column stays " ".
		MmsMegActivity.StatusMMS[3][0] = "session=0";
		MmsMegActivity.StatusMMS[3][1] = "Refresh";
		Status status = Robolectric.buildActivity(Status.class).setup().get();
		App.settleStatus(status);
		assertEquals("Refresh", MmsMegActivity.StatusMMS[3][1]);
		assertEquals(" ", MmsMegActivity.StatusMMS[3][4]);
	}

	/**
	 * Runs only the page parser on a page encoded in windows-1251, with no network.
	 */
	String captchaNum(String page) throws Exception {
		HtmlHelper hh = new HtmlHelper();
		hh.FromStream(new ByteArrayInputStream(page.getBytes("windows-1251")), "windows-1251");
		hh.ParsePage();
		return hh.getCaptchaNum();
	}

	@Test
	public void pagesOfOtherShapesParse() throws Exception {
		// A page with no captcha image, or a captcha input without src, gives an empty number.
		assertEquals("", captchaNum("<p>Сервис недоступен</p>"));
		assertEquals("", captchaNum("<input name=\"captcha\">"));
		// The number is the last part after /captcha/. A ../ prefix and a .png ending do not
		// change it.
		assertEquals("123", captchaNum("<input src=\"/captcha/123\">"));
		assertEquals("123", captchaNum("<input src=\"../captcha/123.png\">"));
		StringBuilder select = new StringBuilder("<select><option value=\"msk\">Москва</option>");
		for (int code = 900; code < 940; code++)
			select.append("<option value=\"").append(code).append("\">").append(code).append("</option>");
		// The forty option values before the image are not taken for the number.
		assertEquals("5", captchaNum(select + "</select><input src=\"/captcha/5.png\">"));
	}

	@Test
	public void failedRequestsEndCleanly() throws Exception {
		// WaitSend is shown first so the test can see the failure path close it.
		MmsMegActivity.WaitSend.show();
		ConnectionThread send = new ConnectionThread();
		send.type = 1;
		// Port 1 has no listener, so the request throws and the send ends with message 111.
		send.html = "http://localhost:1/action.phtml";
		send.start();
		App.settle(send);
		assertFalse(MmsMegActivity.WaitSend.isShowing());
		// Lets any request that followed the failure finish before the next part.
		App.settle(activity.thread);

		MmsMegActivity.StatusMMS[0][1] = "RefreshProgress";
		ConnectionThread status = new ConnectionThread();
		status.type = 2;
		status.html = "http://localhost:1/?view=status";
		status.start();
		status.join();
		// The failed status request still strips Progress, leaving Refresh.
		assertEquals("Refresh", MmsMegActivity.StatusMMS[0][1]);
	}
}
