package com.bririnex.quicksat.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would leave more digits than allowed before or after the point; with
 * (3,2), 123.45 is the longest value accepted.
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final int fDigitsBeforeDot;
	private final int fDigitsAfterDot;

	public DecimalDigitsInputFilter(int digitsBeforeDot, int digitsAfterDot) {
		fDigitsBeforeDot = digitsBeforeDot;
		fDigitsAfterDot = digitsAfterDot;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The text as it would be after the edit.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		int dot = result.indexOf('.');
		String before = dot < 0 ? result : result.substring(0, dot);
		String after = dot < 0 ? "" : result.substring(dot + 1);
		if (before.length() > fDigitsBeforeDot || after.length() > fDigitsAfterDot) {
			// Keeps the text as it was.
			return dest.subSequence(dstart, dend);
		}
		return null;
	}
}
