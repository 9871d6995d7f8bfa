package com.lorlavia;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Фильтр для EditText предназначен для ввода цены
 * 
 */
public class PriceInputFilter implements InputFilter {

	@Override
	/**
	 * Проверяет введеное значение на соответствие regex.
	 */
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
			
		// Tests the existing text followed by the whole inserted source against digits only. For
		// "12" plus "a" the check fails and "" rejects the edit, while null keeps the edit as
		// typed.
		String resultingTxt = dest.toString() + source.toString();
		if (!Pattern.matches(getPattern(), resultingTxt))
			return "";
		else
			return null;
	}

	private String getPattern() {
		return "[0-9]+";
	}

}
