/*
 * Offers two purchases from one popup. A premium tap stores the premium product id and a VIP tap
 * stores the VIP product id; each is then passed with this activity to billingClient.E. The
 * details area sets the MORE_PRODUCT_PAGE preference and closes. The listener built in initBilling
 * compares the product id its d callback reports against both stored ids. A premium match writes
 * the ad-free flags; a VIP match also marks the VIP row and the episodes as purchased in the
 * purchase database. onCreate loads the episode titles that the VIP grant later writes, and
 * onDestroy recycles the decoded popup bitmap.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import c.a.a.a.a.c_2;
import c.a.a.a.a.i;

import com.fenvotec.videocallsanta.BaseApplication;
import com.fenvotec.videocallsanta.Data.AppDataStore;
import com.fenvotec.videocallsanta.Data.database.PurchaseDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Ndk.NDK_Key;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.config.AppConfig;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;

public class DialogPremiumVip extends Activity {

    private String TAG = DialogPremiumVip.class.getSimpleName();

    ImageButton closeButton;
    ImageView popupImage;
    RelativeLayout premiumTouchArea;
    RelativeLayout vipTouchArea;
    RelativeLayout moreDetailsTouchArea;
    TextView priceText;

    /**
     * Each id stays null until its own button is tapped, so a reported product matches only what
     * was requested from this popup.
     */
    String premiumProductId;
    String vipProductId;
    private c_2 billingClient;
    private AppDataStore dataStore;


    SQLiteDatabase database;
    PurchaseDatabaseHelper dbHelper;

    BaseApplication app;
    /**
     * Filled in onCreate from EpisodeCatalog and read by markEpisodesPurchased when a VIP purchase
     * is reported.
     */
    String[] episodeNames;
    int episodeCount;



    //Click Listener for Popup
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_premium_close:
                    finish();
                    break;

                case R.id.premium_touch_area:
                    buyPremium();
                    break;

                case R.id.vip_package_touch_area:
                    buyVipPackage();
                    break;
                case R.id.more_details_touch_area:
                    // Only leaves a boolean flag in PreferenceStore before closing; no purchase
                    // starts from this branch.
                    PreferenceStore.putBoolean(getApplicationContext(),   "MORE_PRODUCT_PAGE", true);
                    finish();
                    break;
            }

        }
    };


    /**
     * Writes the AppConfig premium flag, the AdFree boolean in the package-named SharedPreferences
     * and the AppConfig adFree flag, then closes the popup.
     */
    private void grantAdFree() {

        AppConfig.getInstance(app).setPremiumPurchased("YES");
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(getString(R.string.AdFree), true).apply();
        AppConfig.getInstance(app).setAdFree("YES");
        finish();

    }


    private void initBilling() {
        dataStore = new AppDataStore(this);

        NDK_Key ndkKey = new NDK_Key();
        String licenseKey = ndkKey.getPublicKey();
        billingClient = new c_2(this, licenseKey, new c_2.c_3() {
            @Override
            public void d(String productId, i details) {
                // The two checks are separate ifs, and each matching branch ends in finish.
                if(productId.equals(DialogPremiumVip.this.premiumProductId)){
                    Toast.makeText(getApplicationContext(), "Purchased", Toast.LENGTH_LONG).show();
                    grantAdFree();
                }
                if(productId.equals(DialogPremiumVip.this.vipProductId)){
                    Toast.makeText(getApplicationContext(), "Purchased", Toast.LENGTH_LONG).show();
                    purchaseVipPackage();
                }
            }

            @Override
            public void b(int errorCode, Throwable error) {

            }

            @Override
            public void a() {

            }

            @Override
            public void c() {

            }
        });
        // Called right after the listener exists, before the views and click handlers are wired.
        billingClient.x();
    }

    /**
     * Reads the id fresh from AppConfig on every tap, so the field always holds the last premium
     * id requested.
     */
    private void buyPremium(){
        premiumProductId= AppConfig.getInstance(app).getPremiumProductId();
        billingClient.E(this, premiumProductId);

    }
    private void buyVipPackage(){
        vipProductId= AppConfig.getInstance(app).getVipProductId();
        billingClient.E(this, vipProductId);
    }


    /**
     * Sets the AppConfig VIP flag, updates the database, records that the VIP list exists, and
     * also writes both ad-free flags, so VIP implies ad-free. The premium flag is not set here.
     * finish comes last, after every write has been issued.
     */
    private void purchaseVipPackage(){

        AppConfig.getInstance(app).setVipPurchased("YES");
        markVipPackagePurchased();
        markEpisodesPurchased();
        PreferenceStore.putBoolean(this, getString(R.string.vip_pack_list_exists), true);
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(getString(R.string.AdFree), true).apply();
        AppConfig.getInstance(app).setAdFree("YES");
        finish();


    }

    // Frees the bitmap behind the view's background
    private void recycleBackground(View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                background.setCallback(null);
                ((BitmapDrawable) background).getBitmap().recycle();
                view.setBackgroundDrawable(null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_premium_vip);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        app = (BaseApplication) getApplicationContext();
        initBilling();

        // load runs before getCount so that the count reflects the loaded catalog; every call goes
        // through getInstance with the application context.
        EpisodeCatalog.getInstance(getApplicationContext()).load();
        episodeCount = EpisodeCatalog.getInstance(getApplicationContext()).getCount();
        // With a count of 0 the array is empty, and a later VIP grant updates no episodes.
        episodeNames = new String[episodeCount];

        for (int i = 0; i < episodeCount; i++) {
            episodeNames[i] = EpisodeCatalog.getInstance(getApplicationContext()).getTitle(i);
        }
        //Show Buttons with Click Listener


        closeButton = findViewById(R.id.btn_premium_close);
        priceText = findViewById(R.id.premium_vip_price);
        premiumTouchArea = findViewById(R.id.premium_touch_area);
        vipTouchArea = findViewById(R.id.vip_package_touch_area);
        moreDetailsTouchArea = findViewById(R.id.more_details_touch_area);


        closeButton.setOnClickListener(clickListener);
        premiumTouchArea.setOnClickListener(clickListener);
        vipTouchArea.setOnClickListener(clickListener);
        moreDetailsTouchArea.setOnClickListener(clickListener);




        popupImage = findViewById(R.id.img_premium_popup);
        // The bitmap decoded here is recycled by onDestroy.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.f2_img_popup_premium));
        popupImage.setBackgroundDrawable(drawable);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for which w returns false reach the superclass.
        if (!billingClient.w(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A missing view is skipped inside recycleBackground.
        recycleBackground(findViewById(R.id.img_premium_popup));
    }


    /**
     * Starts at index 1, so the title at index 0 is never updated. For example, 4 titles mark
     * indexes 1, 2 and 3. With 0 or 1 titles nothing is written.
     */
    private void markEpisodesPurchased(){

        for (int i = 1; i <= episodeNames.length - 1; i++) {
            markEpisodePurchased(episodeNames[i]);
        }

    }

    private void markEpisodePurchased(String purchasedItem){
        // Uses the shared PurchaseDatabaseHelper instance, whereas markVipPackagePurchased builds
        // its own helper.
        SQLiteDatabase mDB =  PurchaseDatabaseHelper.getInstance(this).getWritableDatabase();
        ContentValues purchasedValue = new ContentValues();
        purchasedValue.put("purchased","1");
        // Sets purchased to the string "1" in every OriginalEpisodes row whose episode column
        // equals the title; a title with no matching row changes nothing.
        mDB.update("OriginalEpisodes", purchasedValue, "episode"+"=?", new String[]{purchasedItem});

    }

    /**
     * Updates every PurchaseData row whose inapp_items is the literal 'Vip Package', setting
     * purchased to "YES" and after_names to 2. The helper and the database are kept in fields.
     */
    private void markVipPackagePurchased(){
        dbHelper = new PurchaseDatabaseHelper(this);
        database=dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("purchased", "YES");
        values.put("after_names", 2);
        database.update("PurchaseData", values, "inapp_items"+"= 'Vip Package'", null);
    }
}
