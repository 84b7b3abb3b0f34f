// Stand-in for the ad SDK's entry point (shrunk name o): initialises at once, serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.z.b_2;
import com.google.android.gms.ads.z.c_2;

public class o {

    public static void b(Context context, c_2 listener) {
        if (listener != null) {
            listener.a(new b_2());
        }
    }
}
