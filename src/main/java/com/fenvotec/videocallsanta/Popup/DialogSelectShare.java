/*
 * Shares a rendered video through the system chooser. onCreate resolves the file from the
 * QUALITY_FILE_NAME extra inside the app's external Downloads folder, and the share button hands
 * it to share(), which wraps it in a content URI.
 */
package com.fenvotec.videocallsanta.Popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import com.fenvotec.videocallsanta.R;

import java.io.File;

/**
 * Offers to share the video PopupQuality rendered (extra QUALITY_FILE_NAME, a file in the app's
 * external Downloads folder).
 */
public class DialogSelectShare extends ClosablePopup {

    File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPopup(R.layout.popup_select_share, R.id.btn_share_close);

        videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                getIntent().getStringExtra("QUALITY_FILE_NAME"));
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    private void share() {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws unless a
        // FileProvider with that authority covers this folder.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", videoFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to the URI so that it can open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
    }
}
