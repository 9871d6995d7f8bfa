/*
 * Parses HTML pages with HtmlCleaner and copies pieces of them into static fields of
 * MmsMegActivity. A page is loaded into rootNode by the URL constructor, GoTo or FromStream. Every
 * parse or get method then reads that same rootNode, so one of those loads must come first.
 * ParsePage also stores the captcha link and number for later reads through getCaptchaLink and
 * getCaptchaNum.
 */
package com.lorlavia;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Вспомогательный класс для работы с HTML
 * 
 */
public class HtmlHelper {

	HtmlCleaner cleaner = null;
	String CaptchaLink = "";
	String CaptchaNum = "";

	public HtmlHelper() {
	}

	/**
	 * @param url
	 *            - URL страницы для парсинга
	 * @param timeout
	 *            - при значении меньше -2 страница не загружается
	 * @throws IOException
	 */
	public HtmlHelper(URL url, int timeout) throws IOException {
		Log.d("MMSmeg","HtmlHelper "+"HtmlHelper()");
		if (timeout < -2)
			return;

		cleaner = new HtmlCleaner();

		rootNode = cleaner.clean(url);
	}

	void FromStream(InputStream mIs, String enc) throws IOException {
		Log.d("MMSmeg","HtmlHelper "+"FromStream()");
		if (cleaner == null)
			cleaner = new HtmlCleaner();

		// An empty or one-character encoding name falls back to the cleaner's own charset choice.
		if (enc.length() > 1)
			rootNode = cleaner.clean(mIs, enc);
		else
			rootNode = cleaner.clean(mIs);
	}

	void GoTo(URL url) throws IOException {
		Log.d("MMSmeg","HtmlHelper "+"GoTo()");
		if (cleaner == null)
			cleaner = new HtmlCleaner();

		rootNode = cleaner.clean(url);
	}

	String GetDigitDate(String date) {
		Log.d("MMSmeg","HtmlHelper "+"GetDigitDate()");
		// The first replacement removes a space plus a one-character word. Each following one
		// turns a fixed phrase ending in " 20" into ".01." through ".12." in order. So day, phrase
		// and four-digit year collapse to day.MM.yy; for the fifth phrase, "5" + phrase + " 2013"
		// becomes "5.05.13".
		date = date.replaceAll(" \u0432", "")
				.replaceAll(" \u044f\u043d\u0432\u0430\u0440\u044f 20", ".01.")
				.replaceAll(" \u0444\u0435\u0432\u0440\u0430\u043b\u044f 20", ".02.")
				.replaceAll(" \u043c\u0430\u0440\u0442\u0430 20", ".03.")
				.replaceAll(" \u0430\u043f\u0440\u0435\u043b\u044f 20", ".04.")
				.replaceAll(" \u043c\u0430\u044f 20", ".05.").replaceAll(" \u0438\u044e\u043d\u044f 20", ".06.")
				.replaceAll(" \u0438\u044e\u043b\u044f 20", ".07.")
				.replaceAll(" \u0430\u0432\u0433\u0443\u0441\u0442\u0430 20", ".08.")
				.replaceAll(" \u0441\u0435\u043d\u0442\u044f\u0431\u0440\u044f 20", ".09.")
				.replaceAll(" \u043e\u043a\u0442\u044f\u0431\u0440\u044f 20", ".10.")
				.replaceAll(" \u043d\u043e\u044f\u0431\u0440\u044f 20", ".11.")
				.replaceAll(" \u0434\u0435\u043a\u0430\u0431\u0440\u044f 20", ".12.");
		return date;
	}

	TagNode rootNode;

	void ParseInfo(int mPosition) {
		Log.d("MMSmeg","HtmlHelper "+"ParseInfo()");
		TagNode[] nodes = rootNode.getElementsByAttValue("class", "info",
				true, false);
		// Every matching node writes the same row mPosition, so with several nodes the last one
		// wins.
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			String[] fields = nodes[i].getText().toString()
					.replaceAll("\u0421\u0442\u0430\u0442\u0443\u0441 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f", "")
					.replaceAll("&mdash;", "").split("&nbsp;");
			// The split text must yield at least five pieces. Pieces 0..4 fill columns 2..6, which
			// are then stripped of their label phrases, and columns 3 and 5 are converted by
			// GetDigitDate.
			for (int ii = 2; ii < 7; ii++) {
				MmsMegActivity.StatusMMS[mPosition][ii] = fields[ii - 2];
			}

			MmsMegActivity.StatusMMS[mPosition][2] = MmsMegActivity.StatusMMS[mPosition][2]
					.replaceAll(" \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044f", "");
			MmsMegActivity.StatusMMS[mPosition][3] = MmsMegActivity.StatusMMS[mPosition][3]
					.replaceAll("\u0412\u0440\u0435\u043c\u044f \u043d\u0430\u043f\u0438\u0441\u0430\u043d\u0438\u044f:", "");
			MmsMegActivity.StatusMMS[mPosition][3] = GetDigitDate(MmsMegActivity.StatusMMS[mPosition][3]);
			MmsMegActivity.StatusMMS[mPosition][4] = MmsMegActivity.StatusMMS[mPosition][4]
					.replaceAll("\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438", "\u0421\u0442\u0430\u0442\u0443\u0441");
			MmsMegActivity.StatusMMS[mPosition][5] = MmsMegActivity.StatusMMS[mPosition][5]
					.replaceAll("\u0412\u0440\u0435\u043c\u044f \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f:", "");
			MmsMegActivity.StatusMMS[mPosition][5] = GetDigitDate(MmsMegActivity.StatusMMS[mPosition][5]);
			MmsMegActivity.StatusMMS[mPosition][6] = MmsMegActivity.StatusMMS[mPosition][6].replaceAll(" MMS", "");
			
			
			// Column 5 with more than four characters after cleanup marks the row "Ok"; anything
			// shorter marks it "Refresh".
			if (MmsMegActivity.StatusMMS[mPosition][5].length() > 4) {
				MmsMegActivity.StatusMMS[mPosition][1] = "Ok";
			} else {
				MmsMegActivity.StatusMMS[mPosition][1] = "Refresh";
			}
		}
	}

	void ParseSettings() {
		Log.d("MMSmeg","HtmlHelper "+"ParseSettings()");
		TagNode[] nodes = rootNode.getElementsByAttValue("id", "mmsmeg",
				true, false);
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			// The limit -1 keeps trailing empty fields, so a node must hold at least nine
			// semicolon-separated fields or indexing throws. In OutSettings that exception makes
			// the download retry.
			String[] fields = nodes[i].getText().toString().split(";", -1);
			MmsMegActivity.NameApp = fields[0];
			MmsMegActivity.LinkApp = fields[1];
			try{
				// Unparsable numbers fall back to the current AppVersion and to provider 1 instead
				// of aborting the parse.
				MmsMegActivity.NewVersion = Float.parseFloat(fields[2]);
			}catch (NumberFormatException e) {
				MmsMegActivity.NewVersion = MmsMegActivity.AppVersion;
			}	
			try{
				MmsMegActivity.NewProviderAds = Integer.parseInt(fields[3]);
			}catch (NumberFormatException e) {
				MmsMegActivity.NewProviderAds = 1;
			}	
			MmsMegActivity.Reserv1 = fields[4];
			MmsMegActivity.Reserv2 = fields[5];
			MmsMegActivity.UpdateMessage = fields[6];
			MmsMegActivity.Reserv3 = fields[7];
			MmsMegActivity.CrackMessage = fields[8];

		}
	}

	void ParsePage() {
		Log.d("MMSmeg","HtmlHelper "+"ParsePage()");
		if (MmsMegActivity.MegPref == null)
			MmsMegActivity.MegPref = new int[30];
		TagNode[] tags = rootNode.getElementsByName("option", true);
		int NumOpt = 0;
		// Fills MegPref from index 0, up to its length (30 when created here). Option values of
		// one character, or that are not integers, are skipped without using a slot. Entries past
		// NumOpt keep their earlier values.
		for (int i = 0; tags != null && i < tags.length && NumOpt < MmsMegActivity.MegPref.length; i++) {
			String value = tags[i].getAttributeByName("value");
			if (value != null && value.length() > 1) {
				try {
					MmsMegActivity.MegPref[NumOpt] = Integer.valueOf(value);
					NumOpt++;
				} catch (NumberFormatException e) {
					// not an operator code: skipped
				}
			}
		}

		tags = rootNode.getElementsByName("input", true);
		if (tags != null && tags.length > 0 && tags[0].getAttributeByName("src") != null) {
			CaptchaLink = tags[0].getAttributeByName("src");
			// Uses the first input's src, searching for "/" from index 1 to skip a leading slash.
			// For "/img/captcha/123.png", i1 is 4 and i2 is 16, giving "captcha/123". Dropping
			// everything up to the first remaining "/" leaves "123".
			int i1 = CaptchaLink.indexOf("/", 1);
			if (i1 < 0)
				i1 = 0;
			int i2 = CaptchaLink.indexOf(".", i1 + 1);
			if (i2 < 0)
				i2 = CaptchaLink.length();
			CaptchaNum = CaptchaLink.substring(i1 + 1, i2);
			i1 = CaptchaNum.indexOf("/");
			CaptchaNum = CaptchaNum.substring(i1 + 1, CaptchaNum.length());
		}

	}

	String[] getError() {
		Log.d("MMSmeg","HtmlHelper "+"getError()");
		// Holds up to four error texts; slots without a matching node stay null.
		String[] errors = new String[4];
		TagNode[] nodes = rootNode.getElementsByAttValue("class",
				"errmsg", true, false);
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			errors[i] = nodes[i].getText().toString();
		}
		return errors;
	}

	String getSuccess() {
		Log.d("MMSmeg","HtmlHelper "+"getSuccess()");
		String success = "";
		TagNode[] nodes = rootNode.getElementsByAttValue("class",
				"sucmsg", true, false);
		// Returns the empty string when no node has class sucmsg; otherwise it returns only the
		// first node's text.
		if (nodes == null || nodes.length <= 0)
			return success;
		success = nodes[0].getText().toString();
		return success;
	}

	String getCaptchaLink() {
		return CaptchaLink;
	}

	String getCaptchaNum() {
		return CaptchaNum;
	}

	String getNewCaptchaLink() {
		Log.d("MMSmeg","HtmlHelper "+"getNewCaptchaLink()");
		String text = rootNode.getText().toString();
		String marker = "challenge : '";
		int stpos = text.indexOf(marker);
		int enpos = -1;
		if (stpos >= 0) {
			// 13 is the marker's length, so stpos moves to the first character after its opening
			// quote.
			stpos = stpos + 13;
			enpos = text.indexOf("'", stpos);
		}

		// If the marker or its closing quote is missing, the whole page text is returned
		// unchanged.
		if (stpos >= 0 && enpos >= 0)
			text = text.subSequence(stpos, enpos).toString();

		return text;
	}
}
