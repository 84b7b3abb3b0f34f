/*
 * Shows a single-product purchase popup over a transparent window. The close and no-thanks buttons
 * just finish the activity. The purchase button reads the premium product id from AppConfig and
 * passes it, with this activity, to billingClient.E. The billing client is built in onCreate with
 * a listener; when its d callback reports the same product id that was last requested, the popup
 * shows a toast, writes the ad-free flags and closes. onActivityResult offers every result to
 * billingClient.w first, and onDestroy recycles the decoded popup bitmap.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import com.fenvotec.videocallsanta.Ndk.NDK_Key;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.config.AppConfig;

public class DialogPremium extends Activity {

   private String TAG = DialogPremium.class.getSimpleName();

    ImageButton closeButton;
    ImageButton nothanksButton;
    ImageButton purchaseButton;
    ImageView popupImage;
    ImageView eraserImage;


    /**
     * Set only when the purchase button is tapped. Until then it is null, and the d callback's
     * equals check against it returns false, so nothing is granted before a purchase is started
     * from this popup.
     */
    String  productId;
    private c_2 billingClient;
    private AppDataStore dataStore;

    BaseApplication app;

    // #0, 오른쪽상단로 닫기, 구매 X
    // #1, 나중에 다시, 구매X
    // #2, 구매 시퀀스

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Close and no-thanks share one branch and only finish; no purchase state is touched.
            switch (view.getId()) {

                case R.id.btn_premium_nothanks:
                case R.id.btn_premium_close:
                    finish();
                    break;

                case R.id.btn_premium_purchase:
                    // 광고 삭제 인앱 구매

                    productId = AppConfig.getInstance(app).getPremiumProductId();

                    // The product id is stored in the field before this call so that the listener
                    // built in initBilling can match the id it later reports.
                    billingClient.E(DialogPremium.this, productId);
                    break;
            }

        }
    };

    /**
     * Records the purchase in three places: the AppConfig premium flag, the AdFree boolean in the
     * SharedPreferences file named after the package, and the AppConfig adFree flag. It then
     * closes the popup. A repeated call rewrites the same values.
     */
    private void grantAdFree() {

        AppConfig.getInstance(app).setPremiumPurchased("YES");
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(getString(R.string.AdFree), true).apply();
        AppConfig.getInstance(app).setAdFree("YES");
        finish();

    }

    /**
     * The eraser image is shown when the eraser status is "YES", but the second check runs
     * afterwards and hides it again if VIP or premium is "YES". For example, eraser "YES" with
     * premium "YES" ends as GONE. If neither condition holds, the layout's own visibility is kept.
     */
    private void updateAdVisibility() {

        if (AppConfig.getInstance(app).getEraserStatus() != null) {
            if (AppConfig.getInstance(app).getEraserStatus().equals("YES")) {
                eraserImage.setVisibility(View.VISIBLE);
            }
        }
        if (AppConfig.getInstance(app).getVipPurchased() != null || AppConfig.getInstance(app).getPremiumPurchased() != null) {
          if (  "YES".equals(AppConfig.getInstance(app).getVipPurchased()) || "YES".equals(AppConfig.getInstance(app).getPremiumPurchased())) {
              eraserImage.setVisibility(View.GONE);
            }
        }


    }

    private void initBilling() {
        dataStore = new AppDataStore(this);

        NDK_Key ndkKey = new NDK_Key();
        // The key read from NDK_Key is passed unchanged into the billing client constructor.
        String licenseKey = ndkKey.getPublicKey();
        billingClient = new c_2(this, licenseKey, new c_2.c_3() {
            @Override
            public void d(String productId, i details) {
                // Only the product id requested from this popup counts; any other id reported here
                // is ignored.
                if(productId.equals(DialogPremium.this.productId)){
                    Toast.makeText(getApplicationContext(), "Purchased", Toast.LENGTH_LONG).show();
                    grantAdFree();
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
        // Called once the listener is attached, before any purchase button can be tapped.
        billingClient.x();
    }

    // Frees the bitmap behind the view's background
    private void recycleBackground(View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                // Detaching the callback, then recycling, then clearing the background keeps the
                // view from drawing a recycled bitmap. The cast expects the background to be a
                // BitmapDrawable, as set in onCreate.
                background.setCallback(null);
                ((BitmapDrawable) background).getBitmap().recycle();
                view.setBackgroundDrawable(null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_premium);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // app has to be set before updateAdVisibility and before any click, since both call
        // AppConfig.getInstance(app).
        app = (BaseApplication) getApplicationContext();

        initBilling();

        closeButton = findViewById(R.id.btn_premium_close);
        nothanksButton = findViewById(R.id.btn_premium_nothanks);
        purchaseButton = findViewById(R.id.btn_premium_purchase);
        eraserImage = findViewById(R.id.premium_eraser_image);

        closeButton.setOnClickListener(clickListener);
        nothanksButton.setOnClickListener(clickListener);
        purchaseButton.setOnClickListener(clickListener);

        popupImage = findViewById(R.id.img_premium_popup);

        // The bitmap is decoded here and owned by this activity; onDestroy recycles it.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.f2_img_popup_premium));
        popupImage.setBackgroundDrawable(drawable);

        // Runs last because it needs eraserImage from findViewById.
        updateAdVisibility();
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

        // Looks the view up again instead of using popupImage; a null view is skipped inside
        // recycleBackground.
        recycleBackground(findViewById(R.id.img_premium_popup));
    }

}
