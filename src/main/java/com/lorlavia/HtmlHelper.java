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
	String Captcha = "";
	String Captcha_num = "";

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

	String GetDigitDate(String mGetDigitDateName) {
		Log.d("MMSmeg","HtmlHelper "+"GetDigitDate()");
		mGetDigitDateName = mGetDigitDateName.replaceAll(" \u0432", "")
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
		return mGetDigitDateName;
	}

	TagNode rootNode;

	void ParseInfo(int mPosition) {
		Log.d("MMSmeg","HtmlHelper "+"ParseInfo()");
		TagNode[] mCheckPrice = rootNode.getElementsByAttValue("class", "info",
				true, false);
		for (int i = 0; mCheckPrice != null && i < mCheckPrice.length; i++) {
			String[] str11111 = mCheckPrice[i].getText().toString()
					.replaceAll("\u0421\u0442\u0430\u0442\u0443\u0441 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f", "")
					.replaceAll("&mdash;", "").split("&nbsp;");
			for (int ii = 2; ii < 7; ii++) {
				MmsMegActivity.StatusMMS[mPosition][ii] = str11111[ii - 2];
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
			
			
			if (MmsMegActivity.StatusMMS[mPosition][5].length() > 4) {
				MmsMegActivity.StatusMMS[mPosition][1] = "Ok";
			} else {
				MmsMegActivity.StatusMMS[mPosition][1] = "Refresh";
			}
		}
	}

	void ParseSettings() {
		Log.d("MMSmeg","HtmlHelper "+"ParseSettings()");
		TagNode[] mCheckPrice = rootNode.getElementsByAttValue("id", "mmsmeg",
				true, false);
		for (int i = 0; mCheckPrice != null && i < mCheckPrice.length; i++) {
			String[] str11111 = mCheckPrice[i].getText().toString().split(";", -1);
			MmsMegActivity.NameApp = str11111[0];
			MmsMegActivity.LinkApp = str11111[1];
			try{
				MmsMegActivity.NewVersion = Float.parseFloat(str11111[2]);
			}catch (NumberFormatException e) {
				MmsMegActivity.NewVersion = MmsMegActivity.AppVerion;
			}	
			try{
				MmsMegActivity.NewProviderAds = Integer.parseInt(str11111[3]);
			}catch (NumberFormatException e) {
				MmsMegActivity.NewProviderAds = 1;
			}	
			MmsMegActivity.Reserv1 = str11111[4];
			MmsMegActivity.Reserv2 = str11111[5];
			MmsMegActivity.UpdateMessage = str11111[6];
			MmsMegActivity.Reserv3 = str11111[7];
			MmsMegActivity.CrackMessage = str11111[8];

		}
	}

	void ParsePage() {
		Log.d("MMSmeg","HtmlHelper "+"ParsePage()");
		if (MmsMegActivity.MegPref == null)
			MmsMegActivity.MegPref = new int[30];
		TagNode[] tagsSelect = rootNode.getElementsByName("option", true);
		int NumOpt = 0;
		for (int i = 0; tagsSelect != null && i < tagsSelect.length && NumOpt < MmsMegActivity.MegPref.length; i++) {
			String mResOpt = tagsSelect[i].getAttributeByName("value");
			if (mResOpt != null && mResOpt.length() > 1) {
				try {
					MmsMegActivity.MegPref[NumOpt] = Integer.valueOf(mResOpt);
					NumOpt++;
				} catch (NumberFormatException e) {
					// not an operator code: skipped
				}
			}
		}

		tagsSelect = rootNode.getElementsByName("input", true);
		if (tagsSelect != null && tagsSelect.length > 0 && tagsSelect[0].getAttributeByName("src") != null) {
			for (int i = 0; tagsSelect != null && i < tagsSelect.length; i++) {
				String mResOpt = tagsSelect[i].getAttributeByName("value");

			}
			Captcha = tagsSelect[0].getAttributeByName("src");
			int i1 = Captcha.indexOf("/", 1);
			if (i1 < 0)
				i1 = 0;
			int i2 = Captcha.indexOf(".", i1 + 1);
			if (i2 < 0)
				i2 = Captcha.length();
			Captcha_num = Captcha.substring(i1 + 1, i2);
			i1 = Captcha_num.indexOf("/");
			Captcha_num = Captcha_num.substring(i1 + 1, Captcha_num.length());
		}

	}

	String[] getError() {
		Log.d("MMSmeg","HtmlHelper "+"getError()");
		String[] mgetError = new String[4];
		TagNode[] mCheckPrice = rootNode.getElementsByAttValue("class",
				"errmsg", true, false);
		for (int mR = 0; mCheckPrice != null && mR < mCheckPrice.length; mR++) {
			mgetError[mR] = mCheckPrice[mR].getText().toString();
		}
		return mgetError;
	}

	String getSucsecc() {
		Log.d("MMSmeg","HtmlHelper "+"getSucsecc()");
		String mgetSucsecc = "";
		TagNode[] mCheckPrice = rootNode.getElementsByAttValue("class",
				"sucmsg", true, false);
		if (mCheckPrice == null || mCheckPrice.length <= 0)
			return mgetSucsecc;
		mgetSucsecc = mCheckPrice[0].getText().toString();
		return mgetSucsecc;
	}

	String getCapthaLink() {
		return Captcha;
	}

	String getCapthaNum() {
		return Captcha_num;
	}

	String getNewCapthaLink() {
		Log.d("MMSmeg","HtmlHelper "+"getNewCapthaLink()");
		String text = rootNode.getText().toString();
		String marker = "challenge : '";
		int stpos = text.indexOf(marker);
		int enpos = -1;
		if (stpos >= 0) {
			stpos = stpos + 13;
			enpos = text.indexOf("'", stpos);
		}

		if (stpos >= 0 && enpos >= 0)
			text = text.subSequence(stpos, enpos).toString();

		return text;
	}
}
