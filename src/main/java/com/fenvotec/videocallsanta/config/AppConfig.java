/*
 * Combines read-only settings from assets/settings.properties with purchase flags kept in
 * PreferenceStore. getInstance rebinds the single instance to the application context,
 * initialize() loads the file and sets a default child name, and refresh() reloads the file.
 * Setting getters return "" for a missing key and flag getters return "NO" for an unset flag, so
 * callers can compare strings without null checks.
 */
package com.fenvotec.videocallsanta.config;

import android.content.Context;

import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.log.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from assets/settings.properties, and the purchase flags ("YES" or
 * "NO") that purchases set, kept in PreferenceStore across starts.
 */
public class AppConfig {
    /**
     * An eagerly created singleton, so loaded settings persist between getInstance calls.
     */
    private static final AppConfig instance = new AppConfig();
    private final Properties settings = new Properties();
    private Context context;

    public static AppConfig getInstance(Context context) {
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Loads the settings and stores "None" as the child's name when no name is stored yet.
     */
    public void initialize() {
        refresh();
        String nameKey = context.getString(R.string.choose_childs_name);
        // Only an empty stored name is replaced, so a name the user chose survives restarts.
        if (PreferenceStore.getString(context, nameKey).equals("")) {
            PreferenceStore.putString(context, nameKey, "None");
        }
    }

    public void refresh() {
        try (InputStream in = context.getAssets().open("settings.properties")) {
            // Settings are cleared only after the asset opens, so keys removed from the file do
            // not linger; if opening fails, the previous settings stay.
            settings.clear();
            settings.load(in);
        } catch (IOException e) {
            // A failure is logged and not rethrown, and getters then return "" for any key that
            // was not loaded.
            AppLog.info("AppConfig", "settings.properties: " + e.getMessage());
        }
    }

    private String setting(String key) {
        return settings.getProperty(key, "");
    }

    private String flag(String key) {
        String value = PreferenceStore.getString(context, key);
        // An empty stored value also reads "NO", so storing "" behaves the same as never buying.
        return value.equals("") ? "NO" : value;
    }

    public String getConsentStatus() {
        return setting("consent_status");
    }

    public String getEraserStatus() {
        return setting("eraser");
    }

    public String getPremiumProductId() {
        return setting("premium_product_id");
    }

    public String getVipProductId() {
        return setting("vip_product_id");
    }

    public String getProductIdBasic() {
        return setting("product_id_basic");
    }

    public String getProductIdPremium() {
        return setting("product_id_premium");
    }

    public String getProductIdEpisode() {
        return setting("product_id_episode");
    }

    public String getProductIdBundle() {
        return setting("product_id_bundle");
    }

    public String getProductPrefix() {
        return setting("product_prefix");
    }

    public String getSku1() {
        return setting("sku1");
    }

    public String getSku2() {
        return setting("sku2");
    }

    public String getPremiumPurchased() {
        return flag("PREMIUM_PURCHASED");
    }

    public void setPremiumPurchased(String value) {
        PreferenceStore.putString(context, "PREMIUM_PURCHASED", value);
    }

    public String getVipPurchased() {
        return flag("VIP_PURCHASED");
    }

    public void setVipPurchased(String value) {
        PreferenceStore.putString(context, "VIP_PURCHASED", value);
    }

    public String getEpisodePurchased() {
        return flag("EPISODE_PURCHASED");
    }

    public void setEpisodePurchased(String value) {
        PreferenceStore.putString(context, "EPISODE_PURCHASED", value);
    }

    public void setAdFree(String value) {
        PreferenceStore.putString(context, "AD_FREE", value);
    }
}
