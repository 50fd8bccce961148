/*
 * Checks a whole string against one of four regular expressions chosen by an integer type code.
 * The pattern is compiled on every call and kept, with its matcher, in the fields.
 */
package com.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for validating text user inputs.
 */
public class InputValidator {

	Pattern pattern;
	Matcher matcher;

	public Boolean validate(int type, final String value) {
		String fieldRegEx = null;
		switch (type) {
		case 0:
			// Codes 0 and unknown allow letters, digits, spaces, periods, commas and apostrophes,
			// including an empty string.
			fieldRegEx = "[\\p{Alnum} \\. \\,']*";
			pattern = Pattern.compile(fieldRegEx);
			break;
		case 1:
			// Matches "555-1234" or "555-555-1234" only.
			fieldRegEx = "(\\d{3}-){1,2}\\d{4}";
			pattern = Pattern.compile(fieldRegEx);
			break;
		case 2:
			fieldRegEx = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			pattern = Pattern.compile(fieldRegEx);
			break;
		case 3:
			fieldRegEx = "^[0-9]{0,16}$";
			pattern = Pattern.compile(fieldRegEx);
			break;
		default:
			fieldRegEx = "[\\p{Alnum} \\. \\,']*";
			pattern = Pattern.compile(fieldRegEx);
			break;
		}
		matcher = pattern.matcher(value);
		if (matcher.matches())
			return true;
		else
			return false;
	}
}
