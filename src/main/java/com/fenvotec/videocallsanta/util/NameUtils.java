/*
 * Upper-cases the first character and each character that follows a space, leaving every other one
 * as it is, so "mARY" becomes "MARY". An empty name comes back empty.
 */
package com.fenvotec.videocallsanta.util;

public class NameUtils {

    /** Capitalises every space-separated word: "mary ann" becomes "Mary Ann". */
    public static String format(String name) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < sb.length(); i++) {
            if (i == 0 || sb.charAt(i - 1) == ' ') {
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
            }
        }
        return sb.toString();
    }
}
