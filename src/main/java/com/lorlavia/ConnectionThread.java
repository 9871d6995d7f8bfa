/*
 * Runs one blocking HTTP exchange, chosen by type, off the UI thread. The caller must set type,
 * html and, for a status run, num_stat before start(). Every run reads its inputs from
 * MmsMegActivity statics and writes its results back to them, so a type 1 post depends on the
 * cookies and CaptchaNum that an earlier type 0 run stored. A run reports only through a handler
 * message, sent even when the request fails.
 */
package com.lorlavia;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Запросы к сайту оператора: type 0 - страница сообщения и капча, type 1 - отправка MMS, type 2 -
 * статус сообщения из строки num_stat. Экран узнает о результате только из сообщений handler.
 */
public class ConnectionThread extends Thread {

	/**
	 * Read once by run(); a value other than 0, 1 or 2 ends the thread with no request and no
	 * message.
	 */
	public int type = 0;
	/**
	 * Holds the URL that each request opens, not page text; the captcha link is also resolved
	 * against it.
	 */
	public String html = "";
	public int num_stat = 0;
	HtmlHelper hh = new HtmlHelper();

	/**
	 * This only opens the connection, and the headers set here go out when the caller first reads
	 * or writes. A null or blank cookie adds no Cookie header, which is how GetCaptcha starts a
	 * new session.
	 */
	HttpURLConnection Open(URL url, String cookie) throws IOException {
		Log.d("MMSmeg", "ConnectionThread " + "Open()");
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestProperty("User-Agent",
				"Mozilla/5.0 (Windows NT 5.1; rv:8.0) Gecko/20100101 Firefox/8.0");
		urlConnection.setRequestProperty("Accept-Charset",
				"windows-1251,utf-8;q=0.7,*;q=0.7");
		if (cookie != null && cookie.trim().length() > 0)
			urlConnection.setRequestProperty("Cookie", cookie);
		return urlConnection;
	}

	void GetCaptcha() {
		Log.d("MMSmeg", "ConnectionThread " + "GetCaptcha()");
		// The flag and message 101 mark the refresh as started; the flag is cleared at the end
		// whether the download worked or threw.
		MmsMegActivity.CaptchaRefresh = 1;
		MmsMegActivity.mImagesHandler.sendEmptyMessage(101);
		boolean loaded = false;
		try {
			URL url = new URL(html);
			HttpURLConnection urlConnection = Open(url, "");
			String cookie = "";
			// getHeaderField(i) is null past the last header, which ends the loop. Each Set-Cookie
			// keeps only its name=value part, so "a=1; Path=/" and "b=2" become "a=1; b=2".
			for (int i = 0; urlConnection.getHeaderField(i) != null; i++) {
				if ("Set-Cookie".equalsIgnoreCase(urlConnection.getHeaderFieldKey(i)))
					cookie += (cookie.length() > 0 ? "; " : "")
							+ urlConnection.getHeaderField(i).split(";")[0];
			}
			hh.FromStream(urlConnection.getInputStream(), "windows-1251");
			hh.ParsePage();
			// These are stored only after the page has been parsed, so a failed page keeps the
			// previous session and CaptchaNum.
			MmsMegActivity.cookies = cookie;
			MmsMegActivity.CaptchaNum = hh.getCaptchaNum();
			// The captcha link may be relative; new URL(url, link) resolves it against the page
			// URL. The new session's cookie goes along so the image belongs to that session.
			urlConnection = Open(new URL(url, hh.getCaptchaLink()), cookie);
			Drawable img = Drawable.createFromStream(urlConnection.getInputStream(), "captcha");
			// createFromStream gives null for bytes it cannot decode; the old CaptchaImage then
			// stays and 101 is sent.
			if (img != null) {
				MmsMegActivity.CaptchaImage = img;
				loaded = true;
			}
		} catch (Exception e) {
			Log.e("MMSmeg", "captcha is not loaded: " + e);
		}
		MmsMegActivity.CaptchaRefresh = 0;
		MmsMegActivity.mImagesHandler.sendEmptyMessage(loaded ? 113 : 101);
	}

	/**
	 * Writes one part: the boundary line, Content-Disposition with the name, any extra header text
	 * in head, a blank line, the raw bytes, then CRLF. head must begin with "; " or CRLF to keep
	 * the header well formed. Headers are encoded as windows-1251, so Cyrillic file names go as
	 * single bytes.
	 */
	void Part(ByteArrayOutputStream body, String boundary, String name, String head, byte[] data)
			throws IOException {
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ head + "\r\n\r\n").getBytes("windows-1251"));
		body.write(data);
		body.write("\r\n".getBytes());
	}

	void Part(ByteArrayOutputStream body, String boundary, String name, String value) throws IOException {
		// Text fields are encoded as windows-1251 as well, matching the charset the pages are read
		// in.
		Part(body, boundary, name, "", value.getBytes("windows-1251"));
	}

	void SendMms() {
		Log.d("MMSmeg", "ConnectionThread " + "SendMms()");
		try {
			String boundary = "mmsmeg" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Part(body, boundary, "TelNumberCod", String.valueOf(MmsMegActivity.TelNumberCod));
			// %07d pads to seven digits, so 12345 is sent as 0012345.
			Part(body, boundary, "TelNumberNum", String.format("%07d", MmsMegActivity.TelNumberNum));
			Part(body, boundary, "Subject", MmsMegActivity.Subject);
			Part(body, boundary, "Text", MmsMegActivity.Text);
			Part(body, boundary, "File", "; filename=\"" + MmsMegActivity.FileName
					+ "\"\r\nContent-Type: application/octet-stream", MmsMegActivity.MainData);
			Part(body, boundary, "captcha", MmsMegActivity.captcha);
			Part(body, boundary, "CapthaNum", MmsMegActivity.CaptchaNum);
			// The closing boundary, with two trailing dashes, ends the multipart body.
			body.write(("--" + boundary + "--\r\n").getBytes());

			// The cookie from GetCaptcha must go with the post, so the site can match the captcha
			// answer to this session.
			HttpURLConnection urlConnection = Open(new URL(html), MmsMegActivity.cookies);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The whole body is built in memory first and written in one go; setDoOutput has to
			// come before getOutputStream.
			urlConnection.getOutputStream().write(body.toByteArray());
			hh.FromStream(urlConnection.getInputStream(), "windows-1251");

			// A non-empty success text wins and is sent with 109. Otherwise the non-null error
			// strings, joined by newlines, go with 110; that text is empty when the page held
			// none.
			String answer = hh.getSuccess();
			if (answer.length() > 0) {
				MmsMegActivity.ErrorMessage = answer;
				MmsMegActivity.mImagesHandler.sendEmptyMessage(109);
			} else {
				for (String err : hh.getError())
					if (err != null)
						answer += (answer.length() > 0 ? "\n" : "") + err;
				MmsMegActivity.ErrorMessage = answer;
				MmsMegActivity.mImagesHandler.sendEmptyMessage(110);
			}
		} catch (Exception e) {
			// Any network or parse failure sends 111 and leaves ErrorMessage as it was.
			Log.e("MMSmeg", "MMS is not sent: " + e);
			MmsMegActivity.mImagesHandler.sendEmptyMessage(111);
		}
	}

	void GetStatus() {
		Log.d("MMSmeg", "ConnectionThread " + "GetStatus()");
		try {
			// Column 0 of row num_stat holds the cookie of the session that sent that message, so
			// the page answers for that message.
			HttpURLConnection urlConnection = Open(new URL(html), MmsMegActivity.StatusMMS[num_stat][0]);
			hh.FromStream(urlConnection.getInputStream(), "windows-1251");
			hh.ParseInfo(num_stat);
		} catch (Exception e) {
			Log.e("MMSmeg", "status is not loaded: " + e);
		}
		// This runs even after a failed request, so a row marked RefreshProgress always goes back
		// to Refresh before the status screen is told.
		MmsMegActivity.StatusMMS[num_stat][1] = MmsMegActivity.StatusMMS[num_stat][1].replace("Progress", "");
		Status.mImagesHandler.sendEmptyMessage(1);
	}

	@Override
	public void run() {
		switch (type) {
		case 0:
			GetCaptcha();
			break;
		case 1:
			SendMms();
			break;
		case 2:
			GetStatus();
			break;
		}
	}
}
