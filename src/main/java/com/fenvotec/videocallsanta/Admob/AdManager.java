/*
 * Requests ads of four formats from AdNetwork and shows the interstitial after a call, skipping
 * each step while the ad-free flag is set. getInstance rebinds the one shared instance to the
 * application context on every call. Because isAdFree re-reads the flag each time, a purchase
 * takes effect on the next load or show without a restart.
 */
package com.fenvotec.videocallsanta.Admob;

import android.app.Activity;
import android.content.Context;

import com.fenvotec.videocallsanta.R;
import com.google.android.gms.ads.AdNetwork;

/**
 * Asks the ad network for each ad format and shows the after-call interstitial, unless the user
 * is ad-free (the AdFree flag that purchases set).
 */
public class AdManager {
    private static final AdManager instance = new AdManager();
    private Context context;

    public static AdManager getInstance(Context context) {
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Reads the AdFree key from the preferences file named after the package; when the key is
     * absent it reads false, so ads run.
     */
    private boolean isAdFree() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.AdFree), false);
    }

    private void load(String format) {
        if (!isAdFree()) {
            AdNetwork.load(context, format);
        }
    }

    public void loadInterstitial() {
        load("interstitial");
    }

    public void loadRewarded() {
        load("rewarded");
    }

    public void loadBanner() {
        load("banner");
    }

    public void loadNative() {
        load("native");
    }

    /**
     * Shows the loaded interstitial, then asks for the next one.
     */
    public void showAfterCallAd(Activity activity) {
        if (!isAdFree()) {
            AdNetwork.show(activity, "interstitial");
            // Requests the next interstitial right after showing one, so one is ready for the
            // following call.
            loadInterstitial();
        }
    }
}
