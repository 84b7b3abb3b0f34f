/*
 * Shows a full-screen loading animation and, after delayMillis (2000 ms), asks AdManager to show
 * the after-call ad with this activity as host. A second timer closes the activity after 4000 ms
 * regardless, and any pause closes it at once. The back button does nothing.
 */
package com.fenvotec.videocallsanta.Admob;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenvotec.videocallsanta.R;

public class LoadingInterstitialAD extends AppCompatActivity {
    ImageView loadingImage;
    Handler handler, finishHandler;
    RequestManager glideManager;
    RequestOptions requestOptions;
    /**
     * Wait in milliseconds before the ad request, below the 4000 ms close timer so the request
     * happens while the screen is open.
     */
    int delayMillis = 2000;//default

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_ad_view);
        loadingImage = findViewById(R.id.loading_page);
        // The animation is loaded with memory and disk caching turned off.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        glideManager = Glide.with(this);

        handler = new Handler();

        finishHandler = new Handler();
        // Hard limit on the screen's lifetime if nothing pauses it earlier.
        finishHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 4000);// 1000 = 1 second

        loadImageAndScheduleAd();
    }

    private void loadImageAndScheduleAd() {
        glideManager.load(R.drawable.loading)
                .apply(requestOptions)
                .into(loadingImage);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Makes the same showAfterCallAd call as the after-call loading screen, passing
                // this activity.
                AdManager.getInstance(getApplicationContext()).showAfterCallAd(LoadingInterstitialAD.this);
            }
        }, delayMillis);// 1000 = 1 second
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Finishes on every pause, so leaving the app closes this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closeActivity();
    }

    /**
     * Empty so back presses are ignored.
     */
    @Override
    public void onBackPressed() {
    }
}
