/*
 * Compares dotted version strings by right-aligning each segment to width four and comparing the
 * joined strings.
 */
package com.support;

import java.util.regex.Pattern;

/**
 * Utility class for comparing version strings.
 */
public class VersionComparator {

    public enum CompareResult {
        LESSER, GREATER, EQUAL
    }

    public static CompareResult compare(String version1, String version2) {
        String s1 = normalize(version1);
        String s2 = normalize(version2);
        int cmp = s1.compareTo(s2);
        return cmp < 0 ? CompareResult.LESSER : cmp > 0 ? CompareResult.GREATER : CompareResult.EQUAL;
    }

    private static String normalize(String str) {
        return splitAndPad(str, ".", 4);
    }

    private static String splitAndPad(String str, String separator, int maxlen) {
        Pattern p = Pattern.compile(separator, Pattern.LITERAL);
        String[] segments = p.split(str);
        StringBuilder sb = new StringBuilder();
        for (String s : segments) {
            // Example: "1.10" becomes "   1  10" and "1.9" becomes "   1   9". At the third-last
            // character, '1' beats a space, so the result is GREATER. Segments longer than four
            // characters are not cut.
            sb.append(String.format("%"+maxlen+"s", s));
        }
        return sb.toString();
    }
}
