package com.support;

import java.util.regex.Pattern;

/**
 * Utility class for comparing version strings.
 */
public class VersionComparator {

    public enum CompareResult {
        LESSER, GREATER, EQUAL
    }

    public static CompareResult compare(String str1, String str2) {
        String s1 = normalize(str1);
        String s2 = normalize(str2);
        // With fewer segments the shorter string is a prefix of the longer one, so "1" is LESSER
        // than "1.0".
        int cmp = s1.compareTo(s2);
        return cmp < 0 ? CompareResult.LESSER : cmp > 0 ? CompareResult.GREATER : CompareResult.EQUAL;
    }

    private static String normalize(String str) {
        return splitAndPad(str, ".", 4);
    }

    /**
     * Each segment is right-aligned to maxlen, and spaces sort before digits. For example, "1.10"
     * becomes "   1  10" and "1.9" becomes "   1   9". Segments longer than maxlen get no padding.
     */
    private static String splitAndPad(String str, String regexp, int maxlen) {
        Pattern p = Pattern.compile(regexp, Pattern.LITERAL);
        String[] ca = p.split(str);
        StringBuilder sb = new StringBuilder();
        for (String s : ca) {
            sb.append(String.format("%"+maxlen+"s", s));
        }
        return sb.toString();
    }
}
