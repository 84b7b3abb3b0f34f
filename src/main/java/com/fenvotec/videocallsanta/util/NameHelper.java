/*
 * Reduces every form of a name to one lowercase key through MediaUrlHelper.normalize, so lists can
 * be searched regardless of case, symbol, spacing or extension. It also converts names to their
 * display and file forms.
 */
package com.fenvotec.videocallsanta.util;

import java.util.Locale;

/**
 * Names in any form (list "alex(m)", display "Alex♂", saved row "Alex (m)", file "alex(m).m4a")
 * compared through one key, the list form.
 */
public class NameHelper {

    /** The list form: "Alex ♂.m4a", "Alex (m)" and "alex(m)" all give "alex(m)". */
    public static String toLookupKey(String name) {
        return MediaUrlHelper.normalize(name).replace(".m4a", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Linear scan; an empty names array gives false.
     */
    public static boolean contains(String name, String[] names) {
        String key = toLookupKey(name);
        for (String n : names) {
            if (toLookupKey(n).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The entry of names that is the same name (keeping name's ".m4a"), or name itself. */
    public static String findMatch(String name, String[] names) {
        String key = toLookupKey(name);
        for (String n : names) {
            if (toLookupKey(n).equals(key)) {
                // The first equal entry wins, and the entry's own spelling is returned. For
                // example, "Alex ♂.m4a" searched in ["alex(m)"] gives "alex(m).m4a".
                return name.endsWith(".m4a") ? n + ".m4a" : n;
            }
        }
        return name;
    }

    /** The display symbols: "alex(m)" gives "alex♂", "Alex (m)" gives "Alex♂"; case is kept. */
    public static String normalize(String name) {
        return MediaUrlHelper.normalize(name).replace(".m4a", "").replace("(m)", "♂").replace("(f)", "♀");
    }

    /** The name's audio file: "Alex (m)" gives "alex(m).m4a". */
    public static String toFileName(String name) {
        String n = MediaUrlHelper.normalize(name).replace(".m4a", "");
        // A blank name gives the empty string, with no ".m4a" added; otherwise only the first
        // character is lower-cased.
        return n.isEmpty() ? n : n.substring(0, 1).toLowerCase(Locale.ROOT) + n.substring(1) + ".m4a";
    }
}
