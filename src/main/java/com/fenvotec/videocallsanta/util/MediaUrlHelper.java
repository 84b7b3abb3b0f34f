/*
 * Converts names between file, key and URL forms, and NameHelper builds its lookup keys on top of
 * normalize.
 */
package com.fenvotec.videocallsanta.util;

import android.net.Uri;

import java.io.File;

/** The audio file and URL forms of a name: "alex(m).m4a", file:///.../alex(m).m4a. */
public class MediaUrlHelper {

    /** The file form's symbols: "♂"/"♀" become "(m)"/"(f)" and " (" becomes "("; case is kept. */
    public static String normalize(String name) {
        // Order matters here: "Alex ♂" first becomes "Alex (m)", and only then is the space before
        // "(" removed, giving "Alex(m)".
        return name.trim().replace("♂", "(m)").replace("♀", "(f)").replace(" (", "(");
    }

    /** A file path as a file URL, escaped so that Uri.parse gives the path back. */
    public static String resolveUrl(String path) {
        return Uri.fromFile(new File(path)).toString();
    }

    /** The name in a path, key or URL, without folder and ".m4a": "personalize/mary%20ann.m4a" gives "mary ann". */
    public static String extractName(String s) {
        // With no '/', lastIndexOf gives -1 and the whole string is used; ".m4a" is removed
        // wherever it occurs in the string.
        return Uri.decode(s.substring(s.lastIndexOf('/') + 1)).replace(".m4a", "");
    }

    /** A recording's title from a name's file: "alex(m).m4a" gives "Alex(m)". */
    public static String toRecordTitle(String fileName) {
        return NameUtils.format(extractName(fileName));
    }
}
