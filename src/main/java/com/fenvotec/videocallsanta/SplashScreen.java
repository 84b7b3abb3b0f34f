/*
 * Plays a bundled splash video, then opens MainActivity when it ends, or at once if the video
 * cannot be set up. Before playback it starts loading the interstitial, rewarded, banner and
 * native ads through AdManager. After starting the video it loads both episode catalogs and
 * deletes any downloaded episode file in the app's files directory that is shorter than its
 * catalog length. Each deletion resets the stored EPISODE_KEY to 0.
 */
package com.fenvotec.videocallsanta;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.o;
import com.fenvotec.videocallsanta.Admob.AdManager;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.config.AppConfig;
import com.fenvotec.videocallsanta.episode.BritishEpisodeStore;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;
import com.fenvotec.videocallsanta.log.AppLog;

import java.io.File;

public class SplashScreen extends AppCompatActivity {
    VideoView videoView;
    int fileCount;
    public String logTag = getClass().getName();
    BaseApplication app;

    /**
     * Runs on the UI thread inside onCreate; both stores are loaded first so their names and
     * lengths are available.
     */
    private void deleteStaleFiles() {
        EpisodeCatalog.getInstance(this).load();
        BritishEpisodeStore.getInstance(this).load();
        //get count of episodes and define expected file names and lengths
        fileCount = EpisodeCatalog.getInstance(this).getCount();
        String[] serverEpFileNames = new String[fileCount];
        // The British arrays are sized by EpisodeCatalog's count, so BritishEpisodeStore needs at
        // least that many entries for the index reads below.
        String[] britishServerEpFileNames = new String[fileCount];
        int[] serverEpFileLength = new int[fileCount];
        int[] britishServerEpFileLength = new int[fileCount];
        File filesDir = getFilesDir();
        //store expected file name and length
        for (int i = 0; i < fileCount; i++) {
            serverEpFileNames[i] = EpisodeCatalog.getInstance(this).getFileName(i);
            serverEpFileLength[i] = EpisodeCatalog.getInstance(this).getFileLength(i);
            britishServerEpFileNames[i] = BritishEpisodeStore.getInstance(this).getFileName(i);
            britishServerEpFileLength[i] = BritishEpisodeStore.getInstance(this).getFileLength(i);
        }

        //get stored file name and length from internal storage and delete files shorter than expected
        for (int i = 1; i < fileCount; i++) { //first file is skipped
            File episodeFile = new File(filesDir, serverEpFileNames[i]);
            if (episodeFile.exists()) {
                AppLog.log(logTag, "FIle Exists -[" + filesDir.getAbsolutePath() + "]");
                // Strips the directory prefix, e.g. "<filesDir>/ep2.mp4" becomes "ep2.mp4", which
                // is then compared to the expected name.
                String storedEpFileName = episodeFile.getPath().replace(filesDir.getAbsolutePath() + '/', "");
                long storedEpFileLength = episodeFile.length();
                AppLog.log(logTag, "FileNum (" + i + "), File Name        [[" + storedEpFileName + "]] , File Length      [[" + storedEpFileLength + "]]");
                if (serverEpFileNames[i].equals(storedEpFileName)) {
                    // Only files shorter than expected are removed: with an expected 5,000,000
                    // bytes, a 3,000,000-byte file is deleted and a 5,200,000-byte file kept.
                    if (episodeFile.length() < serverEpFileLength[i]) {
                        if (episodeFile.delete()) {
                            // Runs after each successful deletion; a failed delete leaves
                            // EPISODE_KEY as it was.
                            PreferenceStore.putInt(this, "EPISODE_KEY", 0);
                            AppLog.log(logTag, episodeFile + " - Error File Delete Success!");
                        } else {
                            AppLog.log(logTag, episodeFile + " - Error File Not Deleted..");
                        }
                    }
                }
            }
        }

        // Same check for the British files, also skipping index 0.
        for (int i = 1; i < fileCount; i++) { //first file is skipped
            File episodeFile = new File(filesDir, britishServerEpFileNames[i]);
            if (episodeFile.exists()) {
                AppLog.log(logTag, "British File Exists -[" + filesDir.getAbsolutePath() + "]");
                String storedEpFileName = episodeFile.getPath().replace(filesDir.getAbsolutePath() + '/', "");
                long storedEpFileLength = episodeFile.length();
                AppLog.log(logTag, "British FileNum (" + i + "), British File Name        [[" + storedEpFileName + "]] , British File Length      [[" + storedEpFileLength + "]]");
                if (britishServerEpFileNames[i].equals(storedEpFileName)) {
                    if (episodeFile.length() < britishServerEpFileLength[i]) {
                        if (episodeFile.delete()) {
                            PreferenceStore.putInt(this, "EPISODE_KEY", 0);
                            AppLog.log(logTag, episodeFile + " - Error British File Delete Success!");
                        } else {
                            AppLog.log(logTag, episodeFile + " - Error British File Not Deleted..");
                        }
                    }
                }
            }
        }
    }

    private void launchMainActivity() {
        // The isFinishing check stops a second start if launch is requested again after finish has
        // been called.
        if (!isFinishing()) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        app = (BaseApplication) getApplicationContext();
        AppConfig.getInstance(app).initialize();
        // Only when the stored consent status is exactly "NO"; the listener passed in has an empty
        // callback.
        if (AppConfig.getInstance(app).getConsentStatus().equals("NO")) {
            o.b(app, new com.google.android.gms.ads.z.c_2() {
                @Override
                public void a(com.google.android.gms.ads.z.b_2 b) {
                }
            });
        }

        // Ad loading starts before the video so requests run during playback.
        AdManager.getInstance(app).loadInterstitial();
        AdManager.getInstance(app).loadRewarded();
        AdManager.getInstance(app).loadBanner();
        AdManager.getInstance(app).loadNative();
        try {
            // Find the VideoView in the splash_screen layout
            videoView = findViewById(R.id.splash_videoview);

            // An android.resource URI lets the VideoView play the raw resource straight from the
            // APK.
            Uri video = Uri.parse("android.resource://"
                    + getPackageName() + "/" + R.raw.splash);
            videoView.setVideoURI(video);

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    launchMainActivity();
                }
            });
            // Start the splash video
            videoView.start();

        } catch (Exception ex) {
            // Any exception while setting up the video skips the splash and opens MainActivity
            // directly.
            launchMainActivity();
        }
        // Runs on every onCreate, after playback has started, so file checks overlap the video.
        deleteStaleFiles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
