// Stand-in for the ad network's load and show calls that Admob.AdManager makes: it counts the
// requests and serves no ad.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

public class AdNetwork {
    public static int requests;

    public static void load(Context context, String format) {
        requests++;
    }

    /**
     * Returns whether an ad was shown: never, as no ad is served.
     */
    public static boolean show(Activity activity, String format) {
        requests++;
        return false;
    }
}
