/*
 * Builds the display form in two steps: NameHelper.normalize swaps (m)/(f) for the symbols, then
 * NameUtils.format capitalises each word.
 */
package com.fenvotec.videocallsanta.text;

import com.fenvotec.videocallsanta.util.NameHelper;
import com.fenvotec.videocallsanta.util.NameUtils;

public class NameFormatter {

    /** The display form: "alex(m)" gives "Alex♂", "mary ann" gives "Mary Ann". */
    public static String format(String name) {
        return NameUtils.format(NameHelper.normalize(name));
    }
}
