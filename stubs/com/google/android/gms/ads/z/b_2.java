// Stand-in for the ad SDK's initialisation status (shrunk name z.b_2); carries nothing.
package com.google.android.gms.ads.z;

public class b_2 {
}
