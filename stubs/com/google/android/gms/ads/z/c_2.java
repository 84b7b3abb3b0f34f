// Stand-in for the ad SDK's initialisation listener (shrunk name z.c_2).
package com.google.android.gms.ads.z;

public interface c_2 {
    void a(b_2 status);
}
