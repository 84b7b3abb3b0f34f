/*
 * Shows a VIP package popup whose background reflects what the user already owns. On the purchase
 * button, it picks a product id from AppConfig according to the premium and episode purchase flags
 * and passes it to billingClient.E. The billing callback's d hook reports a product id to
 * handlePurchasedSku, which runs completePurchase when that id matches one of the four ids stored
 * at click time. completePurchase marks the VIP row and every episode after the first as purchased
 * in SQLite, sets the ad-free and purchase flags, and then opens DialogVipPurchase.
 * onActivityResult offers results to billingClient.w first.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class DialogVipPackage extends Activity {
    private static final String TAG = DialogVipPackage.class.getName();
    BaseApplication app;

    ImageView backgroundImage;
    ImageView eraserImage;
    ImageButton closeButton;
    ImageButton purchaseButton;
    ImageButton noThanksButton;

    private AppDataStore localDataStore;

    private c_2 billingClient;
    /**
     * The four product ids stay null until the purchase button is clicked. handlePurchasedSku
     * compares against them, so a callback that arrives before the first click matches none of
     * them.
     */
    String productIdBasic;
    String productIdPremium;
    String productIdEpisode;
    String productIdBundle;

    PurchaseDatabaseHelper purchaseDatabase;
    SQLiteDatabase database;

    /**
     * episodeList holds the catalog titles in catalog order, filled in onCreate. Index 0 is
     * skipped when episodes are marked as purchased.
     */
    int episodeCount;
    String[] episodeList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_vip_package);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        app = (BaseApplication) getApplicationContext();

        // initBilling runs before any click can happen, so billingClient is set by the time the
        // purchase button or onActivityResult uses it.
        initBilling();

        // The catalog is loaded once and its titles are copied into episodeList, so
        // markEpisodesPurchased can later update rows by title without going back to the catalog.
        EpisodeCatalog.getInstance(this).load();
        episodeCount = EpisodeCatalog.getInstance(this).getCount();
        episodeList = new String[episodeCount];
        for ( int i = 0; i < episodeCount; i++) {
            episodeList[i] = EpisodeCatalog.getInstance(this).getTitle(i);
        }

        // 백그라운드 이미지
        backgroundImage = findViewById(R.id.img_vip_popup);

        // 버튼들
        closeButton = findViewById(R.id.btn_vip_close);
        purchaseButton = findViewById(R.id.btn_vip_purchase);
        noThanksButton = findViewById(R.id.btn_vip_nothanks);

        // 버튼 이벤트 처리
        closeButton.setOnClickListener(clickListener);
        purchaseButton.setOnClickListener(clickListener);
        noThanksButton.setOnClickListener(clickListener);

        //구매한 상태에 따라.. 팝업창 배경이미지 다르게 적용.
        if (AppConfig.getInstance(app).getPremiumPurchased().equals("YES") &&  !AppConfig.getInstance(app).getEpisodePurchased().equals("YES") ){
            backgroundImage.setBackgroundResource(R.drawable.img_popup_vip_premium_2);
        }
        if ( !AppConfig.getInstance(app).getPremiumPurchased().equals("YES") &&  AppConfig.getInstance(app).getEpisodePurchased().equals("YES") ){
            backgroundImage.setBackgroundResource(R.drawable.img_popup_vip_episode_2);
        }
        if (AppConfig.getInstance(app).getPremiumPurchased().equals("YES") &&  AppConfig.getInstance(app).getEpisodePurchased().equals("YES") ){
            backgroundImage.setBackgroundResource(R.drawable.img_popup_vip_both_2);
        }

        //지우개 버튼 확인하고 팝업창에 이미지 넣자.
        if ( (AppConfig.getInstance(app).getPremiumPurchased().equals("NO") && AppConfig.getInstance(app).getEpisodePurchased().equals("NO") && AppConfig.getInstance(app).getVipPurchased().equals("NO")) ){
            backgroundImage.setBackgroundResource(R.drawable.img_popup_vip);

            //지우개 이미지
            showEraserImageIfPurchased();
        }

    }


    /**
     * Database rows are updated first, then the preferences and AppConfig flags, and then the
     * confirmation popup is opened. finish() closes this popup, so back navigation does not return
     * to it.
     */
    private void completePurchase(){
        markVipPurchasedInDb();
        markEpisodesPurchased();
        PreferenceStore.putBoolean( this, this.getString(R.string.vip_pack_list_exists), true);
        // The AdFree flag is written to the preferences file named after the package, which is
        // separate from PreferenceStore.
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.AdFree), true).apply();
        AppConfig.getInstance( app ).setPremiumPurchased("YES");
        AppConfig.getInstance( app ).setEpisodePurchased("YES");
        Intent vipIntent = new Intent(this, DialogVipPurchase.class);
        startActivity(vipIntent);
        finish();
    }

    private void showEraserImageIfPurchased() {
        // A null eraser status counts as not purchased. The image appears only when the status is
        // exactly "YES".
        if (AppConfig.getInstance(app).getEraserStatus() != null && AppConfig.getInstance(app).getEraserStatus().equals("YES")) {
            eraserImage = findViewById(R.id.vip_pkg_txt_eraser_image);
            eraserImage.setVisibility(View.VISIBLE);
        }
    }


    private void initBilling() {
        localDataStore = new AppDataStore(this);
        // Of the four callback hooks, only d does anything: it forwards the product id to
        // handlePurchasedSku. Hooks c, a and b are empty.
        billingClient = new c_2(this, new NDK_Key().getPublicKey(), new c_2.c_3() {
            @Override public void c() { }
            @Override public void a() { }
            @Override public void b(int errorCode, Throwable error) { }
            @Override public void d(String productId, i details) { handlePurchasedSku(productId); }
        });
        billingClient.x();
    }

    private void markEpisodesPurchased() {
        // 첫 번째 에피소드는 제외
        for ( int i = 1; i < episodeList.length; i++ ) {
            markEpisodePurchased(episodeList[i]);
        }
    }

    private void markEpisodePurchased(String episode) {
        SQLiteDatabase writableDatabase = PurchaseDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();

        ContentValues contentValuesPurchased = new ContentValues();
        contentValuesPurchased.put("purchased", "1");

        // Rows are matched by episode title through a bound argument. A title with no matching row
        // changes nothing.
        writableDatabase.update("OriginalEpisodes", contentValuesPurchased, "episode=?" , new String[]{episode});
    }

    /**
     * Any of the four ids leads to the same completePurchase. For example, a basic purchase also
     * sets both the premium and the episode flags to "YES".
     */
    private void handlePurchasedSku(String skuPurchased) {
        boolean basicPurchased = skuPurchased.equals(productIdBasic);
        boolean premiumPurchased = skuPurchased.equals(productIdPremium);
        boolean episodePurchased = skuPurchased.equals(productIdEpisode);
        boolean bundlePurchased = skuPurchased.equals(productIdBundle);

        if(basicPurchased || premiumPurchased || episodePurchased || bundlePurchased ){
            Toast.makeText(getApplicationContext(),"Purchased",Toast.LENGTH_LONG).show();
            completePurchase();
        }
    }

    private void markVipPurchasedInDb() {
        purchaseDatabase = new PurchaseDatabaseHelper(getApplicationContext());
        database = purchaseDatabase.getWritableDatabase();

        ContentValues contentValuesPurchased = new ContentValues();
        contentValuesPurchased.put("purchased", "YES");
        contentValuesPurchased.put("after_names", 2);

        // VIP 패키지 구매 완료 표시
        database.update("PurchaseData", contentValuesPurchased, "inapp_items='Vip Package'" , null);
    }




    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_vip_close:
                    finish();
                    break;

                case R.id.btn_vip_nothanks:
                    finish();
                    break;

                case R.id.btn_vip_purchase:
                    // IAP 전송 부분.
                    productIdBasic = AppConfig.getInstance(app).getProductIdBasic();
                    productIdPremium = AppConfig.getInstance(app).getProductIdPremium();
                    productIdEpisode = AppConfig.getInstance(app).getProductIdEpisode();
                    productIdBundle = AppConfig.getInstance(app).getProductIdBundle();


                    // 이미 구매한 항목이 있을 때.
                    if ( AppConfig.getInstance(app).getPremiumPurchased().equals("YES") ||  AppConfig.getInstance(app).getEpisodePurchased().equals("YES") ) {

                        // 프리미엄 상품 구매
                        if (AppConfig.getInstance(app).getPremiumPurchased().equals("YES") && !AppConfig.getInstance(app).getEpisodePurchased().equals("YES")) {
                            billingClient.E(DialogVipPackage.this, productIdPremium);

                        } else

                        // 에피소드 상품 구매
                        if (!AppConfig.getInstance(app).getPremiumPurchased().equals("YES") && AppConfig.getInstance(app).getEpisodePurchased().equals("YES")) {
                            billingClient.E(DialogVipPackage.this, productIdEpisode);

                        } else

                        // 번들 상품 구매
                        if (AppConfig.getInstance(app).getPremiumPurchased().equals("YES") && AppConfig.getInstance(app).getEpisodePurchased().equals("YES")) {
                            billingClient.E(DialogVipPackage.this, productIdBundle);
                        }

                    } else {
                        // 아무것도 구매하지 않았을 때 베이직 구매
                        billingClient.E(DialogVipPackage.this, productIdBasic);
                    }

                    break;
            }
        }
    };


    /**
     * 결제 결과 처리
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result reaches the superclass only when billingClient.w returns false for it.
        if(!billingClient.w(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

}
