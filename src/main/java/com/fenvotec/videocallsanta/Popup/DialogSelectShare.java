package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;

import com.fenvotec.videocallsanta.R;

import java.io.File;

/**
 * Offers to share the video PopupQuality rendered (extra QUALITY_FILE_NAME, a file in the app's
 * external Downloads folder).
 */
public class DialogSelectShare extends Activity {

    File videoFile;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_share:
                    share();
                    break;

                case R.id.btn_share_close:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_select_share);

        videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                getIntent().getStringExtra("QUALITY_FILE_NAME"));
        findViewById(R.id.btn_share).setOnClickListener(clickListener);
        findViewById(R.id.btn_share_close).setOnClickListener(clickListener);
    }

    private void share() {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", videoFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
    }
}
