/*
 * A background thread that downloads the settings page and hands it to HtmlHelper. run with type 0
 * calls GetSettings, which requests html with GET. It parses the body as windows-1251 through
 * FromStream and ParseSettings into MmsMegActivity's static fields, then sends message 200 to
 * mImagesHandler.
 */
package com.lorlavia;

import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OutSettings extends Thread {

	public int type = 0;
	public String html = "http://settings.example/index.html";
	HttpURLConnection urlConnection = null;
	URL url = null;
	String Link = "";
	HtmlHelper hh;

	OutSettings() {
		Log.d("MMSmeg", "OutSettings " + "OutSettings()");
	}
	void SleepThread(int ms) {
		Log.d("MMSmeg", "OutSettings " + "SleepThread()");
		try {
			sleep(ms);
		} catch (InterruptedException mInterruptedException) {
			Log.e("MMSmeg", "SLeep is not succesful1");
			Log.e("MMSmeg", mInterruptedException.toString());
		}
	}
	

	/**
	 * Logs every line of the current connection's response body, so urlConnection must already be
	 * open.
	 */
	private void PrintAnswer() {
		Log.d("MMSmeg", "OutSettings " + "PrintAnswer()");
		try {
			InputStream mIs = urlConnection.getInputStream();
			BufferedReader mReader = new BufferedReader(new InputStreamReader(
					mIs, "windows-1251"));
			while (true) {
				String mtmpStr = mReader.readLine();
				if (mtmpStr == null)
					break;
				Log.e("MMSmeg", mtmpStr);
			}
		} catch (IOException mIOException) {
			Log.e("MMSmeg", "!!!");
			Log.e("MMSmeg", mIOException.toString());
		}
	}

	public void GetSettings() {
		Log.d("MMSmeg", "OutSettings " + "GetSettings()");
		boolean parsed = false;
		int sleepMs = 1000;
		int TryError = 0;
		if (hh == null)
			hh = new HtmlHelper();
		// Any exception, including a short settings line in ParseSettings, counts as a failure,
		// after which the thread sleeps 1000 ms and tries again. TryError runs from 0 to 3 before
		// the check stops the loop, so at most four attempts are made. Message 200 is sent only
		// after a successful parse.
		while (!parsed) {
			if (TryError > 3)
				break;
			try {

				url = new URL(this.html);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 5.1; rv:8.0) Gecko/20100101 Firefox/8.0");
				urlConnection
						.setRequestProperty("Accept",
								"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				urlConnection.setRequestProperty("Accept-Language",
						"ru-ru,ru;q=0.8,en-us;q=0.5,en;q=0.3");
				urlConnection.setRequestProperty("Accept-Encoding", "deflate");
				urlConnection
						.setRequestProperty("Accept-Charset",
								"windows-1251,utf-8;q=0.7,*;q=0.7");
				urlConnection.setRequestProperty("Connection", "keep-alive");

				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream mIs = urlConnection.getInputStream();
				hh.FromStream(mIs, "windows-1251");
				hh.ParseSettings();
				Message msg = Message.obtain();
				msg.what = 200;
				MmsMegActivity.mImagesHandler.sendMessage(msg);
				parsed = true;
			} catch (Exception e) {
				Log.e("MMSmeg", "parsing is not succesful1");
				Log.e("MMSmeg", e.toString());
				SleepThread(sleepMs);
				TryError++;
			}
		}

	}

	@Override
	public void run() {
		// Only type 0 does any work; any other value makes the thread end at once.
		switch (type) {
		case 0:
			GetSettings();
			break;
		}
	}
}
