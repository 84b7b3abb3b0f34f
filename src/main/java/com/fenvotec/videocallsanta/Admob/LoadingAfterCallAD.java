package com.fenvotec.videocallsanta.Admob;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.j;
import com.bumptech.glide.q.f;
import com.fenvotec.videocallsanta.R;

/**
 * Shows a loading image, asks AdManager for the after-call ad after delayMillis (2000 ms), and
 * closes itself after 4000 ms whatever happens.
 */
public class LoadingAfterCallAD extends AppCompatActivity {
    ImageView loadingImage;
    Handler handler, finishHandler;
    j glideManager;
    f requestOptions;
    int delayMillis = 2000;//default

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_ad_view);
        loadingImage = (ImageView) findViewById(R.id.loading_page);
        requestOptions = new f()
                .g(com.bumptech.glide.load.o.j.b)
                .Y(true);
        glideManager = com.bumptech.glide.b_2.u(this);

        handler = new Handler();

        finishHandler = new Handler();
        // This fallback close at 4 s leaves about 2 s after the ad request for the ad to appear.
        finishHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 4000);// 1000 = 1 second

        loadImageAndScheduleAd();
    }

    private void loadImageAndScheduleAd() {
        glideManager.r(R.drawable.loading)
                .a(requestOptions)
                .p0(loadingImage);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance(getApplicationContext()).showAfterCallAd(LoadingAfterCallAD.this);
            }
        }, delayMillis);// 1000 = 1 second
    }

    private void closeActivity() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishes as soon as anything covers this screen, including the ad itself, so it is not
        // shown again when the ad closes.
        closeActivity();
    }

    /**
     * Back does nothing here. Only the timer or a pause closes this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
