/*
 * Lower-cases only the first character, using the root locale; the rest of the name, and an empty
 * name, pass through unchanged.
 */
package com.fenvotec.videocallsanta.text;

import java.util.Locale;

public class NameEncoder {

    /** A row's name as the list asks for its file: the first letter lower-cased, "Brothers" gives "brothers". */
    public static String encode(String name) {
        return name.isEmpty() ? name : name.substring(0, 1).toLowerCase(Locale.ROOT) + name.substring(1);
    }
}
