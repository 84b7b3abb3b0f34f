/*
 * Previews one Santa video episode at a time and lets the user choose it, download it, or buy it
 * alone or together with all episodes. The int currentEpisode indexes every per-episode array, and
 * the choose_santa_preference int (0 or 1) decides whether the original or the British name arrays
 * are used for file lookups and playback. showEpisode redraws the badge, the free or purchase
 * layout, the download spinner, the titles and the siblings button, then plays from a raw
 * resource, a local file, or a presigned S3 URL while the same object downloads. Download progress
 * is shared through DownloadState's static fields, which refreshEpisode reads and
 * startProgressPoller watches. onCreate must fill all arrays, views and dialogs before
 * readPreviewExtra triggers the first showEpisode.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import c.a.a.a.a.c_2;
import c.a.a.a.a.i;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.fenvotec.videocallsanta.BaseApplication;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.Data.AppDataStore;
import com.fenvotec.videocallsanta.Data.database.PurchaseDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Ndk.NDK_Key;
import com.fenvotec.videocallsanta.log.AppLog;
import com.fenvotec.videocallsanta.download.DownloadState;
import com.fenvotec.videocallsanta.config.AppConfig;
import com.fenvotec.videocallsanta.episode.BritishEpisodeStore;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;

import java.io.File;
import java.net.URL;

/**
 * An Activity drawn as a popup: onCreate removes the title bar and gives the window a transparent
 * background.
 */
public class DialogPreview extends Activity {

    LinearLayout freeLayout, purchaseLayout;
    ImageButton closeButton, replayButton, previousButton, nextButton;
    TextView topTitle, titleText, descText, selectedText, episodeText, episodeDescText;
    ConnectivityManager connectivityManager;
    NetworkInfo wifiInfo, mobileInfo;
    /**
     * Product ids of the last purchase request from each purchase button. The purchase callback
     * compares the returned id with both of them to decide between buying one episode and buying
     * all.
     */
    String pendingSku1, pendingSku2;
    String filesDirPath, bucket, fileName;
    ImageView selectButton, downloadIcon, siblingsButton, newBadge;
    BaseApplication app;
    TextView purchaseText1, purchaseText2;
    /**
     * Except for inAppVideoNames, which comes from a resource array, each of these is filled in
     * onCreate with length episodeCount and indexed by episode number. The british arrays are read
     * from BritishEpisodeStore using the same count as EpisodeCatalog.
     */
    String[] prices, britishPrices, episodeTitles, episodeDescriptions, britishDescriptions, inAppVideoNames, videoNames, britishVideoNames, fileNames, britishFileNames;
    /**
     * isFree result per episode from EpisodeCatalog. It is read only by updateNewBadge.
     */
    boolean[] freeFlags;
    private AppDataStore storage;
    private c_2 billing;
    /**
     * Index into every per-episode array. onCreate overwrites the initial 0 with the "preview"
     * intent extra, and the previous and next buttons then change it by one.
     */
    int currentEpisode = 0, episodeCount;
    ProgressBar progressBar;
    SQLiteDatabase readDatabase, writeDatabase;
    PurchaseDatabaseHelper dbHelper;
    Cursor cursor;
    /**
     * Shared result holder for currentEpisodeFile, getEpisodeFile and getEpisodeMp4File. Each of
     * them overwrites it and returns it, so when no branch matches, a getter returns whatever the
     * last call stored.
     */
    File episodeFile;
    ContentValues values;
    /**
     * One confirm dialog per episode, built in onCreate and indexed by currentEpisode. The two
     * arrays serve the two Santa sets.
     */
    DownloadConfirmDialog[] downloadDialogs;
    DownloadConfirmDialog[] britishDownloadDialogs;
    OfflineDialog offlineDialog;
    /**
     * Resource arrays whose entries 0, 1 and 2 pair with the bro_sis, bro and sis sibling choices;
     * the same index mapping is repeated in currentEpisodeFile and playOrFetch.
     */
    String[] siblingNames, britishSiblingNames;

    /**
     * Starts at index 1, so the title at index 0 never gets a purchased flag from here. Each title
     * is passed to markEpisodePurchased as the row key.
     */
    private void markAllEpisodesPurchased() {
        for (int i = 1; i < episodeTitles.length; i++) {
            markEpisodePurchased(episodeTitles[i]);
        }
    }

    // Episode 23 has one video per sibling choice
    private File currentEpisodeFile() {
        // Maps the stored SELECT_SIBLINGS string to sibling index 0, 1 or 2 within the set picked
        // by the Santa preference. If the string or the preference matches no branch, episodeFile
        // keeps its previous value.
        if (PreferenceStore.getInt(DialogPreview.this, getString(R.string.choose_santa_preference)) == 0) {
            if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                episodeFile = new File(this.getFilesDir()+"/",siblingNames[0]+".mp4");
            } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                episodeFile = new File(this.getFilesDir()+"/",siblingNames[1]+".mp4");
            } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                episodeFile = new File(this.getFilesDir()+"/",siblingNames[2]+".mp4");
            }
        } else if(PreferenceStore.getInt(DialogPreview.this, getString(R.string.choose_santa_preference)) == 1) {
            if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                episodeFile = new File(this.getFilesDir()+"/",britishSiblingNames[0]+".mp4");
            } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                episodeFile = new File(this.getFilesDir()+"/",britishSiblingNames[1]+".mp4");
            } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                episodeFile = new File(this.getFilesDir()+"/",britishSiblingNames[2]+".mp4");
            }
        }

        // The path is getFilesDir() plus the sibling name plus ".mp4", the same path playOrFetch
        // plays from and downloadFromS3 writes to.
        return episodeFile;
    }

    /**
     * Records the ad-free state in two places: a boolean under the AdFree key in the package-named
     * shared preferences, and the "YES" flag in AppConfig. Both purchase handlers call this before
     * closing.
     */
    private void removeAds() {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.AdFree), true).apply();
        AppConfig.getInstance(app).setAdFree("YES");
    }

    private void updateSiblingsButton() {
        // Only episode 23 has sibling variants, so every other episode hides the toggle. The
        // drawable mirrors the stored choice; an unmatched value leaves the previous background in
        // place.
        if (currentEpisode == 23) {
            siblingsButton.setVisibility(View.VISIBLE);

            if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                siblingsButton.setBackgroundResource(R.drawable.btn_ep1_brosis);
            } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                siblingsButton.setBackgroundResource(R.drawable.btn_ep2_bro);
            } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                siblingsButton.setBackgroundResource(R.drawable.btn_ep3_sis);
            }
        } else {
            siblingsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a background TransferUtility download of the object key fileName from the preview
     * bucket into getFilesDir(), using Cognito credentials in US_WEST_2. It runs together with
     * streamFromS3 for the same key, so the written path is exactly the one getEpisodeMp4File or
     * currentEpisodeFile checks on a later call.
     */
    private void downloadFromS3(String fileName) {
        AppLog.log("DialogPreview", "PreviewFile name = " + fileName);
        bucket = getString(R.string.s3_preview_bucket);
        // The bucket, the key and the target folder are also kept in fields, which hold the values
        // of the most recent call.
        this.fileName = fileName;
        filesDirPath = getFilesDir() + "/";
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), new NDK_Key().getS3ObjectKey(), Regions.US_WEST_2);
        final File file = new File(filesDirPath + this.fileName);
        AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);
        new GetObjectRequest(bucket, this.fileName).setRange(0, 10);
        TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());
        // download() returns at once with an observer. The file is written while the stream plays,
        // and the listener below only reports.
        TransferObserver observer = transferUtility.download(bucket, this.fileName, file);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state != TransferState.COMPLETED) {
                    if (state == TransferState.FAILED) {
                    }
                } else if (state == TransferState.IN_PROGRESS) {
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.log("E", "Progress ID = " + fileName);
            }

            @Override
            public void onError(int id, Exception ex) {
                // The loading dialog from streamFromS3 cannot be cancelled by the user, so a
                // failed transfer dismisses it here before showing the toast.
                dismissProgress();
                Toast.makeText(getApplicationContext(), "File Error", Toast.LENGTH_SHORT).show();
                AppLog.log("onError", "Error");
            }
        });
    }

    /**
     * Builds the c_2 object from the public key returned by NDK_Key and the callback below. x() is
     * called right after construction, before any E() call that buttonClick can make.
     */
    private void setupBilling() {
        storage = new AppDataStore(this);
        billing = new c_2(this,
                new NDK_Key().getPublicKey()
                , new c_2.c_3() {
            @Override
            public void d(String productId, i details) {
                // The two ids are checked independently, and an unset pending id is null, so
                // equals is false for it. A match on pendingSku1 marks only currentEpisode; a
                // match on pendingSku2 marks every episode. Both paths finish the activity.
                if (productId.equals(pendingSku1)) {
                    Toast.makeText(getApplicationContext(), "Purchased", Toast.LENGTH_LONG).show();
                    onPurchaseEpisode();
                }
                if (productId.equals(pendingSku2)) {
                    Toast.makeText(getApplicationContext(), "Purchased", Toast.LENGTH_LONG).show();
                    onPurchaseAllEpisodes();
                }
            }

            @Override
            public void a() {
            }

            @Override
            public void b(int errorCode, Throwable error) {
            }

            @Override
            public void c() {
            }
        });
        billing.x();
    }

    /**
     * The activity result goes to billing.w first, and super handles it only when w returns false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billing.w(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The reverse of startDownloadSpinner. Clearing the animation stops the rotation started on
     * downloadIcon.
     */
    private void hideDownloadIcon() {
        selectButton.setVisibility(View.VISIBLE);
        downloadIcon.setVisibility(View.GONE);
        downloadIcon.setAnimation(null);
    }

    /**
     * Episode 0 is bundled and never downloads, so its select button is always shown. The loop
     * acts only when currentEpisode is between 1 and episodeTitles.length - 1.
     */
    private void refreshEpisode() {
        if (currentEpisode == 0) {
            hideDownloadIcon();
        }
        AppLog.log("DialogPreview", "Episode length == " + episodeTitles.length);
        for (int i = 1; i < episodeTitles.length; i++) {
            if (currentEpisode ==i) {
                // DownloadState.currentPosition names the episode being downloaded. For example,
                // with currentEpisode 5 and currentPosition 5, the spinner and the progress bar
                // show, and the poller starts 1000 ms later on the handler. Once the poller sees
                // downloading false, it resets currentPosition, so the next refresh takes the hide
                // branch.
                if (DownloadState.currentPosition == i) {
                    startDownloadSpinner();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            startProgressPoller();
                        }
                    }, 1000);
                } else {

                    hideDownloadIcon();
                }
                if (DownloadState.currentPosition == i) {

                    progressBar.setVisibility(View.VISIBLE);
                } else {

                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Runs last so it can undo the spinner when the running download belongs to the other
        // Santa set.
        refreshDownloadState();
    }

    /**
     * Queries wifi first, then mobile. Either connection starts the download through DownloadState
     * and redraws at once, so the spinner appears. With neither connected, only a toast is shown
     * and nothing is queued.
     */
    private void downloadEpisode(int episode) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        android.net.NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
            DownloadState.getInstance(this).download(episode);
            refreshEpisode();
        } else if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
            DownloadState.getInstance(this).download(episode);
            refreshEpisode();
        } else {
            Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Episode 0 plays from a bundled resource, so it can always be selected. Other episodes are
     * stored as EPISODE_KEY only when getEpisodeFile finds them on disk. The only caller passes
     * the field, so the parameter and this.currentEpisode hold the same value.
     */
    private void selectEpisode(int currentEpisode) {
        if (currentEpisode == 0) {
            selectButton.setImageResource(R.drawable.f11_btn_personalize_video_select_y);
            PreferenceStore.putInt(this, "EPISODE_KEY", currentEpisode);
        } else {
            File file = getEpisodeFile(currentEpisode);
            if (file.exists()) {
                selectButton.setImageResource(R.drawable.f11_btn_personalize_video_select_y);
                PreferenceStore.putInt(this, "EPISODE_KEY", this.currentEpisode);
            }
        }
        updateSelectLabel();
    }

    /**
     * Plays the object key from the preview bucket through a presigned URL made from the same
     * Cognito credentials as downloadFromS3. A new non-cancelable ProgressDialog covers the wait.
     * onPrepared dismisses it, and dismissProgress is also reached from transfer errors, onStop
     * and onDestroy.
     */
    private void streamFromS3(String fileName) {
        try {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), new NDK_Key().getS3ObjectKey(), Regions.US_WEST_2);
            AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
            GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(getString(R.string.s3_preview_bucket), fileName);
            URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);

            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            Uri video = Uri.parse(url.toString());
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    dismissProgress();
                }
            });
            videoView.setVideoURI(video);
            videoView.requestFocus();
            videoView.start();
        } catch (NetworkOnMainThreadException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Connection Error \nPlease try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cycles the stored choice bro_sis to bro to sis and back to bro_sis, updating the button
     * drawable, then replays through showEpisode so the matching sibling video loads. If the
     * stored value matches none of the three, nextSiblings stays null and null is written.
     */
    private void toggleSiblings() {
        String nextSiblings = null;
        if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
            nextSiblings = getString(R.string.select_siblings_bro);
            siblingsButton.setBackgroundResource(R.drawable.btn_ep2_bro);
        } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
            nextSiblings = getString(R.string.select_siblings_sis);
            siblingsButton.setBackgroundResource(R.drawable.btn_ep3_sis);
        } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
            nextSiblings = getString(R.string.select_siblings_bro_sis);
            siblingsButton.setBackgroundResource(R.drawable.btn_ep1_brosis);
        }
        PreferenceStore.putString(getApplicationContext(), "SELECT_SIBLINGS", nextSiblings);
        showEpisode();
    }

    /**
     * One listener shared by every button in the layout; the action is chosen from the clicked
     * view's id.
     */
    View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.preview_popup_close:
                    finish();
                    break;
                case R.id.preview_selected_btn:
                    // selectEpisode runs first and stores the choice if the file is already
                    // present. The download prompt is offered only when no download is running,
                    // and showDownloadPrompt itself skips episode 0 and files that are already on
                    // disk.
                    selectEpisode(currentEpisode);
                    if (DownloadState.downloading) {
                        Toast.makeText(DialogPreview.this," Please wait until your current download is finished",Toast.LENGTH_SHORT).show();
                    } else {
                        showDownloadPrompt(currentEpisode);
                    }
                    break;
                case R.id.preview_purchase_1:
                    // The product id is the AppConfig sku1 prefix followed by this episode's
                    // in-app video name. It is stored before E() is called so the purchase
                    // callback can match it.
                    pendingSku1 = AppConfig.getInstance(app).getSku1() + inAppVideoNames[currentEpisode];
                    billing.E(DialogPreview.this, pendingSku1);
                    break;
                case R.id.preview_purchase_2:
                    pendingSku2 = AppConfig.getInstance(app).getSku2();
                    billing.E(DialogPreview.this, pendingSku2);
                    break;
                case R.id.preview_popup_replay:
                    showEpisode();
                    break;

                case R.id.preview_popup_previous:
                    // No range check is done here. showEpisode hides the previous button at 0 and
                    // the next button at the last index, which keeps currentEpisode within the
                    // arrays.
                    currentEpisode--;
                    showEpisode();
                    break;

                case R.id.preview_popup_next:
                    currentEpisode++;
                    showEpisode();
                    break;
                case R.id.select_siblings_btn:
                    toggleSiblings();
                    break;
            }
        }
    };

    /**
     * The UI redraws run before playback, and refreshEpisode must read the new currentEpisode. The
     * replay button stays hidden until completionListener shows it at the end of the video.
     */
    private void showEpisode() {
        replayButton.setVisibility(View.GONE);

        updateNewBadge(currentEpisode);
        updateEpisodeInfo();
        refreshEpisode();
        updateTitles();
        updateSiblingsButton();
        if (currentEpisode == 0) {
            previousButton.setVisibility(View.GONE);

        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
        // The last index comes from videoNames.length - 1, which equals episodeCount - 1.
        if (currentEpisode == videoNames.length-1) {
            nextButton.setVisibility(View.GONE);

        } else {
            nextButton.setVisibility(View.VISIBLE);
        }


        // Stops any video still playing before a new source is set.
        videoView.stopPlayback();
        videoView.setBackground(null);
        // Episode 0 is played from res/raw by its video name. Every other episode goes through
        // playOrFetch. A preference other than 0 or 1 leaves the view stopped.
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            if (currentEpisode == 0) {
                videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + videoNames[currentEpisode]));
                videoView.requestFocus();
                videoView.start();
            } else {
                playOrFetch();
            }
        } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            if (currentEpisode == 0) {
                videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + britishVideoNames[currentEpisode]));
                videoView.requestFocus();
                videoView.start();
            } else {
                playOrFetch();
            }
        }
    }

    /**
     * Sets purchased to "1" in the OriginalEpisodes row whose episode column equals the title. A
     * title with no row updates nothing. getPurchasedFlag reads the same column back.
     */
    private void markEpisodePurchased(String purchasedEpisode) {
        dbHelper = PurchaseDatabaseHelper.getInstance(this);
        writeDatabase = dbHelper.getWritableDatabase();
        values = new ContentValues();
        values.put("purchased", "1");
        writeDatabase.update("OriginalEpisodes", values, "episode=?", new String[]{purchasedEpisode});
    }

    /**
     * The AppConfig flag, the per-row flags and the ad-free state are all written before finish()
     * closes the preview.
     */
    private void onPurchaseAllEpisodes() {
        AppConfig.getInstance(app).setEpisodePurchased("YES");
        markAllEpisodesPurchased();
        removeAds();
        finish();
    }

    /**
     * Marks only the episode on screen, since currentEpisode cannot change while the purchase flow
     * runs from this activity.
     */
    private void onPurchaseEpisode() {
        markEpisodePurchased(episodeTitles[currentEpisode]);
        removeAds();
        finish();
    }

    /**
     * Three labels: the episode stored as EPISODE_KEY is "Selected". Otherwise the label asks the
     * user to select when the episode is playable (episode 0, or its file exists) and asks the
     * user to download when it is not.
     */
    private void updateSelectLabel() {
        if (currentEpisode == PreferenceStore.getInt(this, "EPISODE_KEY")) {
            selectedText.setText("Selected Episode");
        } else {
            int episode = currentEpisode;
            if (episode == 0) {
                selectedText.setText("Select this Episide");
            } else {
                File file = getEpisodeFile(episode);
                if (file.exists()) {
                    selectedText.setText("Select this Episide");
                } else {
                    selectedText.setText("Download this Episode");
                }
            }
        }
    }

    /**
     * Swaps the select button for the rotating download icon. hideDownloadIcon restores the select
     * button.
     */
    private void startDownloadSpinner() {
        Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_anim);
        selectButton.setVisibility(View.GONE);
        downloadIcon.setVisibility(View.VISIBLE);
        downloadIcon.startAnimation(rotation);
    }

    /**
     * downloadType records which Santa set the running download belongs to. When it differs from
     * the current choose_santa_preference, the spinner is hidden. The select image is then redrawn
     * for the episode shown, since the running download's position belongs to the other set.
     */
    private void refreshDownloadState() {
        // A downloadType matching neither string leaves the spinner as refreshEpisode set it.
        if (DownloadState.downloadType.equals(getString(R.string.downloading_original))) {
            if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) != 0) {
                hideDownloadIcon();
                updateSelectImage(currentEpisode);
            }
        } else if (DownloadState.downloadType.equals(getString(R.string.downloading_british))) {
            if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) != 1) {
                hideDownloadIcon();
                updateSelectImage(currentEpisode);
            }
        }
    }

    /**
     * Created during field initialization, which runs on the main thread, so the delayed poller
     * start in refreshEpisode is posted to the UI looper.
     */
    Handler handler = new Handler();
    /**
     * Written by both the poller thread and the UI-thread check inside startProgressPoller.
     */
    boolean threadRunning = false;

    /**
     * Polls DownloadState every 700 ms and checks it on the UI thread. threadRunning is set on the
     * first pass, so a second call while a poller runs exits at once. The UI check clears
     * threadRunning once downloading is false, and the loop ends on its next test. Then the
     * spinner is hidden and the titles and select image are refreshed.
     */
    void startProgressPoller() {
        new Thread(new Runnable() {
            public void run() {
                if (!threadRunning) {
                    threadRunning = true;
                    while (threadRunning) {
                        // runOnUiThread does not wait, so the loop keeps posting a check every 700
                        // ms. threadRunning turns false only inside a posted check, and the loop
                        // sees it after the current sleep.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!DownloadState.downloading) {
                                    Log.e("DialogPreview", "thread stop");
                                    threadRunning = false;
                                    hideDownloadIcon();
                                    updateTitles();
                                } else {
                                    Log.e("DialogPreview", "thread run");
                                }
                            }
                        });
                        try {
                            // The 700 ms sleep sets both the check rate and the delay between a
                            // download ending and the loop exit. An interrupt is ignored and the
                            // loop goes on.
                            Thread.sleep(700);
                        } catch (Exception e) {
                        }
                    }
                    // Runs on the poller thread after the loop ends. It resets currentPosition
                    // to 999, so refreshEpisode stops showing the spinner for the finished
                    // episode.
                    if (!DownloadState.downloading && DownloadState.currentPosition != 999) {
                        // currentPosition is changed here only when downloading is false and the
                        // value is not yet 999.
                        DownloadState.currentPosition = 999;
                    }


                }
            }

        }).start();
    }

    /**
     * Picks a source for episodes other than 0. A file already in getFilesDir() plays locally.
     * Otherwise, when online, the same object key is streamed through a presigned URL and
     * downloaded in parallel, so the next visit plays the local copy. Offline shows offlineDialog.
     * A preference other than 0 or 1 plays nothing. The network state is read anew on each call.
     */
    private void playOrFetch() {
        // Both network infos are fetched again here, replacing the values cached in onCreate.
        wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            // Episode 23 uses the sibling-specific names from currentEpisodeFile instead of
            // videoNames. Each branch plays the local file, or streams and downloads the same key,
            // or shows offlineDialog.
            if (currentEpisode == 23) {
                if (currentEpisodeFile().exists()) {
                    if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                        videoView.setVideoPath(getFilesDir()+"/"+siblingNames[0]+".mp4");
                    } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                        videoView.setVideoPath(getFilesDir()+"/"+siblingNames[1]+".mp4");
                    } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                        videoView.setVideoPath(getFilesDir()+"/"+siblingNames[2]+".mp4");
                    }
                    videoView.requestFocus();
                    videoView.start();
                } else {
                    // Wifi is tested with getState and mobile with getDetailedState; mobile also
                    // counts as offline when it is null.
                    if (wifiInfo.getState() == NetworkInfo.State.CONNECTED || (mobileInfo != null && mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)) {

                        if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                            streamFromS3(siblingNames[0]+".mp4");
                            downloadFromS3(siblingNames[0]+".mp4");
                        } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                            streamFromS3(siblingNames[1]+".mp4");
                            downloadFromS3(siblingNames[1]+".mp4");
                        } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                            streamFromS3(siblingNames[2]+".mp4");
                            downloadFromS3(siblingNames[2]+".mp4");
                        }

                    } else {
                        offlineDialog.show();
                    }
                }
            } else {
                // Uses the video name plus ".mp4", the key downloadFromS3 writes. getEpisodeFile,
                // which drives the badge, select and purchase state, uses the catalog fileNames
                // entry instead.
                File file = getEpisodeMp4File(currentEpisode);
                if (file.exists()) {
                    videoView.setVideoPath(getFilesDir() + "/" + videoNames[currentEpisode] + ".mp4");
                    videoView.requestFocus();
                    videoView.start();
                } else { //check online
                    if (wifiInfo.getState() == NetworkInfo.State.CONNECTED || (mobileInfo != null && mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)) {
                        streamFromS3(videoNames[currentEpisode] + ".mp4");
                        downloadFromS3(videoNames[currentEpisode] + ".mp4");
                    } else {
                        offlineDialog.show();
                    }
                }
            }
        } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            if (currentEpisode == 23) {
                if (currentEpisodeFile().exists()) {
                    if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                        videoView.setVideoPath(getFilesDir()+"/"+britishSiblingNames[0]+".mp4");
                    } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                        videoView.setVideoPath(getFilesDir()+"/"+britishSiblingNames[1]+".mp4");
                    } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                        videoView.setVideoPath(getFilesDir()+"/"+britishSiblingNames[2]+".mp4");
                    }
                    videoView.requestFocus();
                    videoView.start();
                } else {
                    if (wifiInfo.getState() == NetworkInfo.State.CONNECTED || (mobileInfo != null && mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)) {
                        if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                            streamFromS3(britishSiblingNames[0]+".mp4");
                            downloadFromS3(britishSiblingNames[0]+".mp4");
                        } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                            streamFromS3(britishSiblingNames[1]+".mp4");
                            downloadFromS3(britishSiblingNames[1]+".mp4");
                        } else if (PreferenceStore.getString(DialogPreview.this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                            streamFromS3(britishSiblingNames[2]+".mp4");
                            downloadFromS3(britishSiblingNames[2]+".mp4");
                        }
                    } else {
                        offlineDialog.show();
                    }
                }
            } else {

                // Same local, stream or offline choice as the original branch, but using
                // britishVideoNames for both the file path and the S3 key.
                File file = getEpisodeMp4File(currentEpisode);
                if (file.exists()) {
                    videoView.setVideoPath(getFilesDir() + "/" + britishVideoNames[currentEpisode] + ".mp4");
                    videoView.requestFocus();
                    videoView.start();
                } else {
                    if (wifiInfo.getState() == NetworkInfo.State.CONNECTED || (mobileInfo != null && mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)) {
                        streamFromS3(britishVideoNames[currentEpisode] + ".mp4");
                        downloadFromS3(britishVideoNames[currentEpisode] + ".mp4");

                    } else {
                        offlineDialog.show();
                    }
                }

            }
        }
    }

    /**
     * The badge shows only for an episode flagged free in freeFlags whose file getEpisodeFile does
     * not find. The two preference branches are identical because getEpisodeFile switches on the
     * preference itself. Each loop pass repeats the same test on currentEpisode, so the result
     * does not depend on i.
     */
    private void updateNewBadge(int currentEpisode) {
        for (int i = 0; i < episodeCount; i++) {
            if (freeFlags[currentEpisode]) {
                if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
                    if (getEpisodeFile(currentEpisode).exists()) {
                        newBadge.setVisibility(View.GONE);
                    } else {
                        newBadge.setVisibility(View.VISIBLE);
                    }
                } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
                    if (getEpisodeFile(currentEpisode).exists()) {
                        newBadge.setVisibility(View.GONE);
                    } else {
                        newBadge.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                newBadge.setVisibility(View.GONE);
            }
        }
    }

    private void updateEpisodeInfo() {
        // Episodes 0, 1 and 2 always show the free layout. Another episode shows the purchase
        // layout only when its file is missing and its purchased flag is not "1". A missing row
        // returns "", so episode 5 with no row and no file shows the purchase layout.
        if (currentEpisode == 0 || currentEpisode == 1 || currentEpisode == 2) {
            freeLayout.setVisibility(View.VISIBLE);
            purchaseLayout.setVisibility(View.GONE);
        } else {
            if (!getEpisodeFile(currentEpisode).exists()) {
                AppLog.log("E", "File Not Exists");
                if (getPurchasedFlag(episodeTitles[currentEpisode]).equals("1")) {
                    freeLayout.setVisibility(View.VISIBLE);
                    purchaseLayout.setVisibility(View.GONE);
                } else {
                    freeLayout.setVisibility(View.GONE);
                    purchaseLayout.setVisibility(View.VISIBLE);
                }
            } else {
                AppLog.log("E", "File Exists");
                freeLayout.setVisibility(View.VISIBLE);
                purchaseLayout.setVisibility(View.GONE);
            }
        }
        // Sets the episode title and description for the matching index. Both come from the
        // EpisodeCatalog arrays under either Santa preference.
        for (int i = 0; i < episodeTitles.length; i++) {

            if (currentEpisode ==i) {
                episodeText.setText(episodeTitles[i]);
                episodeDescText.setText(episodeDescriptions[i]);
            }
        }
    }

    /**
     * Logs each title with its purchased flag, and only under preference 0.
     */
    private void logEpisodeNames() {
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            for (int i = 0; i < episodeTitles.length; i++) {
                AppLog.log("DialogPreview", "Array = [" + episodeTitles[i] + "] = " + getPurchasedFlag(episodeTitles[i]));
            }
        }
    }

    /**
     * Picks the confirm dialog array that matches the Santa preference. Episode 0 and episodes
     * already on disk get no prompt.
     */
    private void showDownloadPrompt(int episode) {
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            File file = getEpisodeFile(episode);
            if (!file.exists() && episode != 0) {
                downloadDialogs[episode].show();
            }
        } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            File file = getEpisodeFile(episode);
            if (!file.exists() && episode != 0) {
                britishDownloadDialogs[episode].show();
            }
        }
    }

    /**
     * Sets the top title, the main title and the description from currentEpisode.
     * updateSelectImage then also refreshes the select label.
     */
    private void updateTitles() {
        for (int i = 0; i < episodeCount; i++) {
            topTitle.setText(episodeTitles[currentEpisode]);
            titleText.setText(episodeTitles[currentEpisode]);
            descText.setText(episodeDescriptions[currentEpisode]);
            updateSelectImage(currentEpisode);
        }
    }

    /**
     * Does nothing while a download is in progress or when the file already exists. Only in the
     * remaining case does it reach the network check in downloadEpisode.
     */
    private void requestDownload(int currentEpisode) {
        if (DownloadState.downloading) {
        } else {
            File file = getEpisodeFile(currentEpisode);
            if (!file.exists()) {
                downloadEpisode(currentEpisode);
            }
        }
    }

    /**
     * Confirm handler for the original dialogs. It downloads and dismisses the dialog at
     * currentEpisode, the same index showDownloadPrompt used to show it.
     */
    View.OnClickListener downloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestDownload(currentEpisode);
            downloadDialogs[currentEpisode].dismiss();
        }
    };
    /**
     * The same action for the British dialogs; requestDownload uses the preference to pick the
     * file set.
     */
    View.OnClickListener britishDownloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestDownload(currentEpisode);
            britishDownloadDialogs[currentEpisode].dismiss();
        }
    };

    View.OnClickListener offlineClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            offlineDialog.dismiss();
        }
    };

    /**
     * Image choice, for example: the stored episode 4 with its file present gets the yellow select
     * image. An unstored episode 4 with its file gets gray, and without its file the download
     * image. Episodes 1 and 2 without a file get the free image, and an unstored episode 0 gets
     * gray. A stored episode other than 0 whose file is missing keeps its current image.
     */
    private void updateSelectImage(int currentEpisode) {
        if (currentEpisode == PreferenceStore.getInt(this, "EPISODE_KEY")) {
            if (currentEpisode == 0) {
                selectButton.setImageResource(R.drawable.f11_btn_personalize_video_select_y);
            } else {
                File file = getEpisodeFile(currentEpisode);
                if (file.exists()) {
                    selectButton.setImageResource(R.drawable.f11_btn_personalize_video_select_y);
                }
            }
        } else {
            File file = getEpisodeFile(currentEpisode);
            if (file.exists()) {
                selectButton.setImageResource(R.drawable.f11_btn_personalize_video_default_gray);
            } else if (currentEpisode == 1 || currentEpisode == 2) {
                selectButton.setImageResource(R.drawable.f11_btn_personalize_video_popup_free);
            } else {
                if (currentEpisode == 0) {
                    selectButton.setImageResource(R.drawable.f11_btn_personalize_video_default_gray);
                } else {
                    selectButton.setImageResource(R.drawable.btn_moreapps_download);
                }
            }
        }
        updateSelectLabel();
    }

    VideoView videoView;
    /**
     * Reveals replay when a video ends; the next showEpisode hides it again.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            replayButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Replaced by every streamFromS3 call, so only the latest dialog can be dismissed through this
     * field.
     */
    ProgressDialog progressDialog = null;

    /**
     * Skips dismissal when no dialog is showing. It is called from prepare, transfer error, onStop
     * and onDestroy.
     */
    private void dismissProgress() {
        // The null check covers a stop or destroy that happens before any stream has started.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupBilling runs before the views are built, so billing is set before onActivityResult
        // can use it.
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_preview);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        app = (BaseApplication) getApplicationContext();
        // Keeps the screen on while the window is visible, so playback is not cut off by the
        // display timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupBilling();
        freeLayout = findViewById(R.id.preview_free_layout);
        purchaseLayout = findViewById(R.id.preview_purchase_layout);
        closeButton = findViewById(R.id.preview_popup_close);
        replayButton = findViewById(R.id.preview_popup_replay);
        previousButton = findViewById(R.id.preview_popup_previous);
        nextButton = findViewById(R.id.preview_popup_next);
        closeButton.setOnClickListener(buttonClick);
        replayButton.setOnClickListener(buttonClick);
        previousButton.setOnClickListener(buttonClick);
        nextButton.setOnClickListener(buttonClick);
        selectedText = findViewById(R.id.preview_selected_txt);
        episodeText = findViewById(R.id.preview_episode);
        episodeDescText = findViewById(R.id.preview_episode_desc);
        titleText = findViewById(R.id.preview_title_txt);
        descText = findViewById(R.id.preview_desc_txt);
        topTitle = findViewById(R.id.preview_top_title);
        purchaseText1 = findViewById(R.id.preview_purchase_1);
        purchaseText2 = findViewById(R.id.preview_purchase_2);
        purchaseText1.setOnClickListener(buttonClick);
        purchaseText2.setOnClickListener(buttonClick);
        selectButton = findViewById(R.id.preview_selected_btn);
        selectButton.setOnClickListener(buttonClick);

        // Both catalogs are loaded before any count, name or price is read from them. Every array
        // below is sized by the EpisodeCatalog count, including those filled from
        // BritishEpisodeStore.
        EpisodeCatalog.getInstance(getApplicationContext()).load();
        BritishEpisodeStore.getInstance(getApplicationContext()).load();

        episodeCount = EpisodeCatalog.getInstance(getApplicationContext()).getCount();
        videoNames = new String[episodeCount];
        britishVideoNames = new String[episodeCount];
        fileNames = new String[episodeCount];
        britishFileNames = new String[episodeCount];
        freeFlags = new boolean[episodeCount];
        for (int i = 0; i < episodeCount; i++) {
            fileNames[i] = EpisodeCatalog.getInstance(getApplicationContext()).getFileName(i);
            videoNames[i] = EpisodeCatalog.getInstance(getApplicationContext()).getEpisodeName(i);
            britishVideoNames[i] = BritishEpisodeStore.getInstance(getApplicationContext()).getEpisodeName(i);
            britishFileNames[i] = BritishEpisodeStore.getInstance(getApplicationContext()).getFileName(i);
            freeFlags[i] = EpisodeCatalog.getInstance(getApplicationContext()).isFree(i);
        }
        siblingNames = getResources().getStringArray(R.array.preview_siblings);
        britishSiblingNames = getResources().getStringArray(R.array.preview_british_siblings);

        videoView = findViewById(R.id.preview_popup_video);
        videoView.setOnCompletionListener(completionListener);
        episodeTitles = new String[episodeCount];
        britishDescriptions = new String[episodeCount];
        episodeDescriptions = new String[episodeCount];

        for (int i = 0; i < episodeCount; i++) {
            episodeTitles[i] = EpisodeCatalog.getInstance(getApplicationContext()).getTitle(i);
            britishDescriptions[i] = BritishEpisodeStore.getInstance(getApplicationContext()).getDescription(i);
            episodeDescriptions[i] = EpisodeCatalog.getInstance(getApplicationContext()).getDescription(i);
        }

        // Indexed by currentEpisode when a single-episode product id is built, so it must have at
        // least episodeCount entries.
        inAppVideoNames = getResources().getStringArray(R.array.episode_inapp_video_name_list);
        prices = new String[episodeCount];
        for (int i = 0; i < episodeCount; i++) {
            prices[i] = EpisodeCatalog.getInstance(getApplicationContext()).getPrice(i);
        }
        britishPrices = new String[episodeCount];
        for (int i = 0; i < episodeCount; i++) {
            britishPrices[i] = BritishEpisodeStore.getInstance(getApplicationContext()).getPrice(i);
        }
        downloadIcon = findViewById(R.id.preview_download_icon);
        progressBar = findViewById(R.id.preview_progress);

        siblingsButton = findViewById(R.id.select_siblings_btn);
        siblingsButton.setOnClickListener(buttonClick);

        newBadge = findViewById(R.id.preview_new_badge);
        newBadge.setVisibility(View.GONE);

        // Each dialog's text uses the episode title and price, which must already be filled. The
        // British dialogs use britishDescriptions in place of a title.
        downloadDialogs = new DownloadConfirmDialog[prices.length];
        for (int i = 0; i < prices.length; i++) {
            downloadDialogs[i] = new DownloadConfirmDialog(this, "Download " + episodeTitles[i] + "? \n" + prices[i], downloadClick);
        }

        britishDownloadDialogs = new DownloadConfirmDialog[britishPrices.length];
        for (int i = 0; i < britishPrices.length; i++) {
            britishDownloadDialogs[i] = new DownloadConfirmDialog(this, "Download " + britishDescriptions[i] + "? \n" + britishPrices[i], britishDownloadClick);
        }
        offlineDialog = new OfflineDialog(this, offlineClick);
        // Set before readPreviewExtra because the first showEpisode can reach playOrFetch, which
        // queries this manager.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Must run last: showEpisode needs the views, arrays, dialogs and connectivity manager set
        // up above.
        readPreviewExtra();
        updateEpisodeInfo();
        logEpisodeNames();
    }

    /**
     * A missing "preview" extra opens episode 1. The value is used as an array index without a
     * range check.
     */
    private void readPreviewExtra() {
        int defaultValue = 1;
        currentEpisode = getIntent().getIntExtra("preview", defaultValue);
        showEpisode();
    }

    /**
     * Looks up the purchased column for the given title with a bound parameter. It returns "" when
     * no row matches, otherwise the first row's value, and closes the cursor before returning.
     */
    private String getPurchasedFlag(String key) {
        dbHelper = PurchaseDatabaseHelper.getInstance(this);
        readDatabase = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT " +
                "purchased" +
                " FROM " +
                "OriginalEpisodes" +
                " WHERE " +
                "episode" +
                "=?";
        String flag = "";
        cursor = readDatabase.rawQuery(selectQuery, new String[]{"" + key});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            flag = cursor.getString(cursor.getColumnIndex("purchased"));
        }
        cursor.close();
        return flag;
    }

    /**
     * The name comes from the fileNames or britishFileNames entry as stored, with no ".mp4" added.
     * This is the file the purchase, badge, select and download logic checks.
     */
    private File getEpisodeFile(int currentEpisode) {
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            episodeFile = new File(this.getFilesDir()+"/",fileNames[currentEpisode]);
        } else     if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            episodeFile = new File(this.getFilesDir()+"/",britishFileNames[currentEpisode]);

        }

        return episodeFile;
    }

    /**
     * Builds the video name plus ".mp4", the same name downloadFromS3 writes and playOrFetch
     * plays.
     */
    private File getEpisodeMp4File(int currentEpisode) {
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            episodeFile = new File(this.getFilesDir()+"/",videoNames[currentEpisode]+".mp4");

        } else if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            episodeFile = new File(this.getFilesDir()+"/",britishVideoNames[currentEpisode]+".mp4");
        }
        return episodeFile;
    }

    /**
     * Dismisses any loading dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();

    }

    /**
     * Redraws the download state and the select image (cleared in onStop) on return, since a
     * download may have started or finished while this activity was paused.
     */
    @Override
    protected void onResume() {
        // refreshEpisode also restarts the delayed poller if the shown episode is still
        // downloading.
        super.onResume();

        refreshEpisode();
        updateSelectImage(currentEpisode);
    }

    /**
     * The select image is cleared and any loading dialog closed whenever the activity leaves the
     * screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        selectButton.setImageDrawable(null);
        dismissProgress();
    }


}
