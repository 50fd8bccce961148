/*
 * Adds thousands separators to the whole part of a numeric string and keeps the decimals as given.
 */
package com.support;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatter {
	
	public String formatNumber(String strValue){
		
		String value = "";
		// US symbols group with ",", which the callers strip before reading the number back.
		DecimalFormat formatter = new DecimalFormat ("#,##0", DecimalFormatSymbols.getInstance(Locale.US)); 
		
		if (strValue.contains(".")) {
			
			// The dot is swapped out because split takes a regex, in which "." matches any
			// character. So "1234.5" gives "1,234.5", ".5" gives "0.5", "12." gives "12.", and
			// text after a second dot is dropped.
			strValue = strValue.replace(".", ":");
		    String[] parts = strValue.split(":", -1);
		    
		    if(TextUtils.isEmpty(parts[0])){
		    	parts[0] = "0";
		    }
			value = formatter.format(Long.parseLong(parts[0]))+ "." + parts[1];
		 }
		else{
			value = formatter.format(Long.parseLong(strValue));
		}
		
		return value;
	}
}
