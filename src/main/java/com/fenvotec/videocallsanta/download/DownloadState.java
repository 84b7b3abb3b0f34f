/*
 * Downloads one episode video of the Santa set chosen in preferences from an S3 bucket into the
 * app's files folder. It publishes its progress through static fields that every instance shares.
 * getInstance builds a new object on each call, so the one-download-at-a-time rule rests on the
 * static downloading flag, not on the instance. The transfer listener updates progress as bytes
 * arrive and clears the flag when the transfer ends or errors, while currentPosition and
 * downloadType keep their values afterwards.
 */
package com.fenvotec.videocallsanta.download;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Ndk.NDK_Key;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.episode.BritishEpisodeStore;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;
import com.fenvotec.videocallsanta.episode.EpisodeSet;
import com.fenvotec.videocallsanta.log.AppLog;

import java.io.File;

/**
 * Downloads one episode file of the chosen Santa set into the files folder. The static fields
 * are the running download's state, read by the episode list and the preview.
 */
public class DownloadState {

    /**
     * Set just before the transfer starts, and cleared only by the listener on COMPLETED, FAILED
     * or onError.
     */
    public static boolean downloading = false;
    /** Position of the running (or last) download; 999 when none. */
    public static int currentPosition = 999;
    /** R.string.downloading_original or downloading_british of the running download. */
    public static String downloadType = "";
    /** 0 to 100. */
    public static int progress = 0;

    /**
     * Holds the application context, so the transfer never keeps the activity that was passed in.
     */
    private final Context context;

    private DownloadState(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DownloadState getInstance(Context context) {
        return new DownloadState(context);
    }

    /** Does nothing while another download runs. */
    public void download(int position) {
        if (downloading) {
            return;
        }
        // Preference value 1 selects the British set, and any other value selects the original
        // one.
        boolean british = PreferenceStore.getInt(context, context.getString(R.string.choose_santa_preference)) == 1;
        EpisodeSet episodes = british ? BritishEpisodeStore.getInstance(context) : EpisodeCatalog.getInstance(context);
        episodes.load();
        // This is read before any shared state changes, so an out-of-range position throws without
        // leaving downloading set. The same name is both the bucket key and the local file name.
        final String fileName = episodes.getFileName(position);
        downloading = true;
        currentPosition = position;
        downloadType = context.getString(british ? R.string.downloading_british : R.string.downloading_original);
        progress = 0;

        CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(context, new NDK_Key().getS3ObjectKey(), Regions.US_WEST_2);
        TransferUtility transferUtility = new TransferUtility(new AmazonS3Client(credentials), context);
        transferUtility.download(context.getString(R.string.s3_preview_bucket), fileName, new File(context.getFilesDir(), fileName))
                .setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED || state == TransferState.FAILED) {
                            AppLog.log("DownloadState", fileName + " " + state);
                            downloading = false;
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        // The check avoids dividing by zero before the total is known. For
                        // example, 512 of 2048 bytes gives 51200 / 2048 = 25, and the product is
                        // computed as a long before the cast.
                        if (bytesTotal > 0) {
                            progress = (int) (bytesCurrent * 100 / bytesTotal);
                        }
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        AppLog.log("DownloadState", fileName + " " + ex);
                        downloading = false;
                    }
                });
    }
}
