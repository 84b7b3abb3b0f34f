/*
 * Runs a simulated incoming video call: a ringing screen with the chosen ringtone and a thumbnail,
 * then, once answered, a prerecorded episode video on a TextureView with timed voice clips that
 * greet the chosen child by name. onCreate reads preferences and resource arrays into per-episode
 * tables and settles childName. onResume starts the ringtone and opens a front camera preview when
 * it finds one, and onPause releases them again while the call is still ringing. Answering
 * switches layouts, starts the chronometer and, when recording is enabled, records the front
 * camera through MediaRecorder into the app's files directory. The video player's prepared
 * callback drives the timing of video start, voice clips and end button; the end button, hardware
 * keys and the video's completion stop a running recording, which saves a row with a thumbnail to
 * the record table, and then return to MainActivity.
 */
package com.fenvotec.videocallsanta;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenvotec.videocallsanta.Data.database.DatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogAlert;
import com.fenvotec.videocallsanta.Popup.DialogTurnRecord;
import com.fenvotec.videocallsanta.config.AppConfig;
import com.fenvotec.videocallsanta.episode.BritishEpisodeStore;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;
import com.fenvotec.videocallsanta.log.AppLog;
import com.fenvotec.videocallsanta.state.ActivityNavigator;
import com.fenvotec.videocallsanta.state.CallStateHolder;
import com.fenvotec.videocallsanta.util.MediaUrlHelper;
import com.fenvotec.videocallsanta.util.NameHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the TextureView's own surface listener, so the episode player is built in
 * onSurfaceTextureAvailable once the video view has a surface.
 */
public class F4_CallActivity extends FragmentActivity implements TextureView.SurfaceTextureListener {
    private static String TAG = F4_CallActivity.class.getSimpleName();

    LinearLayout ringLayout;
    LinearLayout connectLayout;
    TextView ringNameView;
    TextView connectNameView;

    ImageButton declineButton;
    ImageButton answerButton;
    ImageButton endButton;

    /**
     * textureView shows the episode video; surfaceView shows the front camera preview and also
     * serves as the recorder's preview surface.
     */
    TextureView textureView;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer videoPlayer;
    MediaPlayer ringtonePlayer;
    /**
     * Holds only the most recent voice clip: playAssetAudio, playNameAudio and playGroupAudio each
     * overwrite it, so releaseMedia reaches just that one.
     */
    MediaPlayer voicePlayer;
    /**
     * Set only for episode 23, whose video plays muted while this plays the sibling clip.
     */
    MediaPlayer siblingPlayer;
    /**
     * Filled by chooseEpisodeFile; for episode 0 it names an asset unless it is British_Santa.mp4,
     * and for every other episode it names a file in the files directory.
     */
    String videoFileName;

    float videoWidth;
    float videoHeight;
    int screenWidthDp;

    SimpleDateFormat fileDateFormat;
    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;
    /**
     * Holds the display name, "Untitled", or, during a group call, the group file name until
     * endCall or the completion listener maps it back.
     */
    String childName;
    /**
     * Call-start stamp in yyyyMMdd_HHmmss form, used as the prefix of the recording's file name so
     * each call writes its own file.
     */
    String fileStamp;
    String dateString;
    String timeString;

    Chronometer callChronometer;
    Animation fadeInAnimation;

    SharedPreferences recordPreferences;
    SharedPreferences callPreferences;
    SharedPreferences ringtonePreferences;

    /**
     * Indexed by EPISODE_KEY; filled in onCreate with episodeCount entries, like
     * britishEpisodeNames and both delay tables.
     */
    String[] originalEpisodeNames;
    String[] britishEpisodeNames;
    Timer delayTimer;

    /**
     * Greeting clip names; playRandomSound picks from the first four entries and playAssetAudio
     * uses the original list to choose which clips play quieter.
     */
    String[] originalSoundNames;
    String[] britishSoundNames;
    /**
     * Fixed per-episode clips, indexed by episode key, played when no child name is chosen.
     */
    String[] originalNameSounds;
    String[] britishNameSounds;

    /**
     * Milliseconds from video start to the first voice clip, per episode, as returned by
     * getDelayMillis.
     */
    int[] originalDelays;
    int[] britishDelays;

    ImageView recIcon;
    Animation blinkAnimation;
    Typeface font;
    MediaRecorder recorder;
    Camera camera;
    /** The front camera's id, found on resume; until then it holds the front-facing constant. */
    int frontCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    BaseApplication app;
    Point screenSize;
    Display display;
    int episodeCount;
    /**
     * True only between recorder.start in beginRecordingUi and the start of stopRecording;
     * endCall, the completion listener and releaseMedia test it.
     */
    boolean recording = false;

    String[] personalizeNames;
    boolean isGroupCall;
    /**
     * groupNames and groupFileNames are parallel arrays: the entry at index i of one pairs with
     * index i of the other.
     */
    String[] groupNames;
    String[] groupFileNames;
    /**
     * Captured when the activity object is constructed, before onCreate; fileStamp, dateString and
     * timeString all derive from startDate.
     */
    long startMillis = System.currentTimeMillis();
    Date startDate = new Date(startMillis);
    boolean callEnded = false;
    /**
     * Set from EPISODE_KEY in onSurfaceTextureAvailable; playSiblingSound and the voice timer read
     * it after that.
     */
    int episodeKey = 0;
    String audioPath;
    BitmapDrawable thumbnailDrawable;

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_ring_answer:
                    // When recording is enabled, answering goes through the camera and
                    // microphone permission check; otherwise the call is answered directly.
                    if (CallStateHolder.getInstance().isRecordEnabled()) {
                        answerWithPermissions();
                    } else {
                        answerCall();
                    }
                    break;
                case R.id.btn_ring_decline:
                    // returnToMain finishes the activity, so onPause sees isFinishing and releases
                    // the ringtone and camera.
                    returnToMain();
                    break;
                case R.id.btn_connect_end:
                    endCall();
                    break;
            }
        }
    };

    /**
     * Drives the front camera preview on surfaceView with the camera that setupRingtone opened.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try{
                if (camera != null) {
                    camera.setPreviewDisplay(holder);
                }
            } catch (Exception e){
                AppLog.info(TAG,"SurfaceCreate Error : " + e.getMessage());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // camera is null when the device has no front camera, when the open failed, or after a
            // failed startPreview below.
            if (camera == null) return;
            Camera.Parameters parameters = camera.getParameters();

            List<Camera.Size> allSizes = parameters.getSupportedPreviewSizes();
            // Picks the supported preview size with the most pixels: between 640x480 (307200) and
            // 1280x720 (921600), 1280x720 wins; ties keep the earlier entry.
            Camera.Size size = allSizes.get(0);

            for (int i = 1; i < allSizes.size(); i++) {
                if ((allSizes.get(i).width * allSizes.get(i).height) > (size.width * size.height)) {
                    size = allSizes.get(i);
                }
            }

            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);

            int rotation = F4_CallActivity.this.getWindowManager().getDefaultDisplay().getRotation();

            int degrees = 0;

            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            // Maps display rotation to camera display orientation: ROTATION_0 gives 90,
            // ROTATION_90 gives 0, ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
            int result = (90 - degrees + 360) % 360;
            camera.setDisplayOrientation(result);

            try {
                camera.startPreview();
            } catch (Exception e){
                AppLog.info(TAG,"Surface Changed Error : " + e.getMessage());
                // A camera that will not preview is released and nulled here, so toggleRecording
                // and releaseMedia later skip it.
                camera.release();
                camera = null;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the preview stops; the camera object is released in releaseMedia or before
            // recording in toggleRecording.
            if (camera != null) {
                camera.stopPreview();
            }
        }
    };

    Runnable hangUpTask = new Runnable() {
        public void run() {
            returnToMain();
        }
    };

    private void returnToMain() {
        finish();
        // finish only marks the activity to close, so startActivity still launches MainActivity
        // from this context.
        startActivity(new Intent(F4_CallActivity.this, MainActivity.class));
    }

    /**
     * Chooses the episode file for EPISODE_KEY from the table of the chosen Santa (0 original, 1
     * British); when the key is outside the tables or the choice is neither, videoFileName keeps
     * its previous value.
     */
    private void chooseEpisodeFile() {
        for (int i = 0; i < originalEpisodeNames.length; i++){
            if (PreferenceStore.getInt(F4_CallActivity.this,"EPISODE_KEY") == i){
                if (PreferenceStore.getInt(F4_CallActivity.this,getString(R.string.choose_santa_preference)) == 0) {
                    videoFileName = originalEpisodeNames[i];
                } else if (PreferenceStore.getInt(F4_CallActivity.this,getString(R.string.choose_santa_preference)) == 1) {
                    videoFileName = britishEpisodeNames[i];
                }
            }
        }
    }

    /**
     * Does nothing once releaseMedia has nulled ringtonePlayer. Otherwise the ring stops, the
     * connected layout shows, and the chronometer counts from this moment, which saveRecording
     * later uses for the duration in seconds.
     */
    private void answerCall() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            loadVideoMetadata();
            callChronometer.setBase(SystemClock.elapsedRealtime());
            callChronometer.start();

            // Posting waits until the newly visible connect layout has been laid out, so getWidth
            // and getHeight give measured sizes instead of 0.
            textureView.post(new Runnable() {
                @Override
                public void run() {
                    fitTextureView(textureView.getWidth(), textureView.getHeight());
                    if (CallStateHolder.getInstance().isRecordEnabled()) {
                        try{
                            // Starts recording here because the ringing camera preview must be
                            // handed to the recorder; a failed Camera.open throws out to the catch
                            // below.
                            toggleRecording();
                        } catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),"Failed to open Camera",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up the delay for EPISODE_KEY in the chosen Santa's table; it answers 0 when the key is
     * outside the table or the choice is neither 0 nor 1.
     */
    private int getDelayMillis(){
        int delay = 0;
        if (PreferenceStore.getInt(this,getString(R.string.choose_santa_preference)) == 0) {
            for (int i =0; i< originalDelays.length; i++){
                if (PreferenceStore.getInt(this,"EPISODE_KEY") == i) {
                    delay = originalDelays[i];
                }
            }
        } else if (PreferenceStore.getInt(this,getString(R.string.choose_santa_preference)) == 1) {
            for (int i =0; i< britishDelays.length; i++){
                if (PreferenceStore.getInt(this,"EPISODE_KEY") == i) {
                    delay = britishDelays[i];
                }
            }
        }
        return delay;
    }

    private void cancelDelayTimer(){
        if (delayTimer != null){
            delayTimer.cancel();
        }
    }

    /**
     * Alternates on the recording flag: stopping runs on a new thread, while starting hands the
     * camera to the recorder and sets it up on the calling thread.
     */
    private void toggleRecording() {
        if (recording) {
            new Thread(new Runnable() {
                public void run() {
                    stopRecording();
                }
            }).start();
        } else {
            AppLog.debug(TAG,"Camera Capture Open");
            // The preview camera is released first because the same front camera is opened again
            // below for the recorder.
            releaseCamera();
            camera = Camera.open(frontCameraId);
            camera.setDisplayOrientation(90);
            // The camera must be unlocked before setCamera so MediaRecorder can take control of
            // it.
            camera.unlock();

            recorder.setCamera(camera);
            // Sources go before setProfile, which sets the output format, encoders, frame size and
            // bit rates from the 720p profile; the output file must follow the format.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
            // 240000 ms is a four-minute cap; the recorder stops writing when it is reached.
            recorder.setMaxDuration(240000);
            // The file lands in the files directory as fileStamp followed by the video_file_name
            // string, the same name stopRecording passes to saveRecording.
            recorder.setOutputFile(getFilesDir().toString() + "/"
                    + String.format("%s%s", fileStamp, getString(R.string.video_file_name)));

            recorder.setPreviewDisplay(surfaceHolder.getSurface());
            // Hint tells players to rotate the stored video by 270 degrees when showing it.
            recorder.setOrientationHint(270);
            if (recorder != null) {
                try {
                    recorder.prepare();
                } catch (IllegalStateException e) {
                    Toast.makeText(this, "Camera Error. " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (IOException e) {
                    Toast.makeText(this, "Camera Error. " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            beginRecordingUi();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Released on API 19 as well, so the next open can have the camera.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                camera.release();
                camera = null;
            }
            else {
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * recording is set only after recorder.start returns, so a start that throws leaves the flag
     * false and no stop path runs.
     */
    private void beginRecordingUi() {
        recIcon.setVisibility(View.VISIBLE);
        recIcon.startAnimation(blinkAnimation);
        recorder.start();
        recording = true;
    }

    /**
     * Clears recording before stopping, so a later toggleRecording starts instead of stopping again.
     * Release, null and save sit in finally, so they run even when stop() throws. Once recorder is
     * null, further calls do nothing.
     */
    private synchronized void stopRecording() {
        if (recorder != null) {
            recording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() fails when nothing was recorded; the recording is still released and saved below
            } finally {
                recorder.release();
                recorder = null;
                saveRecording(String.format("%s%s", fileStamp, getString(R.string.video_file_name)),
                        MediaUrlHelper.toRecordTitle(NameHelper.toFileName(childName)),
                        dateString,
                        timeString,
                        callChronometer.getText().toString(),
                        videoFileName);
            }
        }
    }

    /**
     * Sets the ringing screen's background: episode 0 uses a bundled drawable per Santa choice,
     * while other episodes take a frame from the downloaded video in the files directory.
     */
    private void updateThumbnail(){
        if (PreferenceStore.getInt(getApplicationContext(),"EPISODE_KEY") == 0) {
            if (PreferenceStore.getInt(getApplicationContext(), getString(R.string.choose_santa_preference)) == 0) {
                ringLayout.setBackgroundResource(R.drawable.santa_thumbnail);
            } else if (PreferenceStore.getInt(getApplicationContext(), getString(R.string.choose_santa_preference)) == 1) {
                ringLayout.setBackgroundResource(R.drawable.british_thumbnail);
            }
        } else {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(getFilesDir() + "/" + videoFileName,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            // A 384-high frame is cropped to 283x384 and any other height to 377x512; with a
            // 512x384 frame, cropBitmap takes x from (512 - 283) / 2 = 114 and keeps the full
            // height.
            if (thumbnail != null && thumbnail.getHeight() == 384) {
                thumbnailDrawable = new BitmapDrawable(cropBitmap(thumbnail,283, 384));
            } else if (thumbnail != null && thumbnail.getHeight() == 512) {
                thumbnailDrawable = new BitmapDrawable(cropBitmap(thumbnail,377, 512));
            } else {
                thumbnailDrawable = new BitmapDrawable(cropBitmap(thumbnail,377, 512));
            }
            ringLayout.setBackground(thumbnailDrawable);
        }
    }

    /**
     * Center-crops to at most width by height; a null bitmap gives null, and one smaller in both
     * dimensions comes back unchanged.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcWidth < width && srcHeight < height) {
            return bitmap;
        }

        int left = 0;
        int top = 0;

        if (srcWidth > width) {
            // Integer halving centers the crop: a 600-high source cropped to 512 starts at top
            // (600 - 512) / 2 = 44.
            left = (srcWidth - width) / 2;
        }
        if (srcHeight > height) {
            top = (srcHeight - height) / 2;
        }

        // A dimension smaller than the target is kept whole: 300x600 cropped to 377x512 gives
        // 300x512.
        int cropWidth = (width < srcWidth) ? width : srcWidth;
        int cropHeight = (height < srcHeight) ? height : srcHeight;
        // crop
        return Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
    }

    /**
     * Lowercases only the first character, so "Name" becomes "name"; an empty string makes
     * substring throw.
     */
    String lowerFirstChar(String str) {
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    /**
     * Plays the child's recorded name from the files directory, e.g. "untitled.m4a" for
     * "Untitled", or "untitled_British.m4a" for the British Santa; it runs on the Timer thread
     * scheduled by playRandomSound.
     */
    private void playNameAudio(){
        if (PreferenceStore.getInt(this,getString(R.string.choose_santa_preference)) == 0) {
            audioPath = getFilesDir() + "/" + lowerFirstChar(childName) + ".m4a";
        } else if (PreferenceStore.getInt(this,getString(R.string.choose_santa_preference)) == 1) {
            // Any ".m4a" already in the name is removed before the British suffix and extension
            // are added.
            audioPath = getFilesDir() + "/" + lowerFirstChar(childName).replace(".m4a","") + "_British.m4a";
        }
        AppLog.info(TAG, "mName ID = [ " + childName + " ]");
        AppLog.info(TAG, "mNameID = [ " + audioPath + " ]");

        // The path goes through MediaUrlHelper.resolveUrl before parsing, unlike playGroupAudio,
        // which parses its path directly.
        audioPath = MediaUrlHelper.resolveUrl(audioPath);
        Uri audio = Uri.parse(audioPath);
        voicePlayer = MediaPlayer.create(getApplicationContext(), audio);
        // create answers null when the audio file is missing; the call goes on without it.
        if (voicePlayer == null) return;
        voicePlayer.setLooping(false);
        voicePlayer.start();
    }


    /**
     * Cancelling the timer first keeps a pending voice clip from starting after the call has
     * ended.
     */
    private void endCall() {
        cancelDelayTimer();
        callChronometer.stop();

        // Only a running recording is toggled, so ending while ringing starts none.
        if (CallStateHolder.getInstance().isRecordEnabled() && recording) {
            try {
                // The group file name is mapped back to the display name before toggleRecording,
                // because stopping the recording saves the row with a title built from childName.
                if (isGroupCall) {
                    for (int i = 0; i < groupNames.length; i++) {
                        if (childName.equals(groupFileNames[i])) {
                            childName = groupNames[i];
                        }
                    }
                }
                toggleRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        returnToMain();
    }

    private void readScreenSize(){
        // Fills screenSize with the display size in pixels and logs it.
        display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        AppLog.info(TAG,"Device Width - "+ display.getWidth()+ ", Height - "+ display.getHeight());
    }


    /**
     * Here childName is the group file name set in onCreate, used as-is without lowercasing.
     */
    private void playGroupAudio(){
        if (PreferenceStore.getInt(F4_CallActivity.this,getString(R.string.choose_santa_preference)) == 0) {
            audioPath = getFilesDir() + "/" + childName + ".m4a";
        } else if (PreferenceStore.getInt(F4_CallActivity.this,getString(R.string.choose_santa_preference)) == 1) {
            audioPath = getFilesDir() + "/" + childName.replace(".m4a","") + "_British.m4a";
        }
        AppLog.info(TAG, "Group mName ID = [ " + childName + " ]");
        AppLog.info(TAG, "Group mNameID = [ " + audioPath + " ]");

        Uri audio = Uri.parse(audioPath);
        voicePlayer = MediaPlayer.create(getApplicationContext(), audio);
        // create answers null when the audio file is missing; the call goes on without it.
        if (voicePlayer == null) return;
        voicePlayer.setLooping(false);
        voicePlayer.start();
    }

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final int permissionRequestCode = 111;
    String[] cameraPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Answers true below Android M or when context or permissions is null, since runtime grants
     * are not checked then; otherwise any permission not granted gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AppLog.info(TAG,"grantResults Length = "+grantResults.length);
        if (requestCode == permissionRequestCode) {
            // Only the first result is checked, and since the request lists CAMERA first, the
            // camera grant alone decides whether the call is answered.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                answerCall();
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // After a denial, false means the user chose not to be asked again; the camera
                    // case shows alert 1 and the microphone case alert 0, and a plain denial shows
                    // nothing and leaves the call ringing.
                    boolean showCameraRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    boolean showMicrophoneRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                    if (!showCameraRationale) {
                        Intent intent = new Intent(getApplicationContext(), DialogAlert.class);
                        intent.putExtra("ALERT_NUM",1);
                        startActivity(intent);
                    } else if (!showMicrophoneRationale) {
                        Intent intent = new Intent(getApplicationContext(), DialogAlert.class);
                        intent.putExtra("ALERT_NUM",0);
                        startActivity(intent);
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asks for camera and microphone only when one is missing; when both are already granted the
     * call is answered at once.
     */
    private void answerWithPermissions() {
        if (!hasPermissions(this, cameraPermissions)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                    , permissionRequestCode);
        } else {
            answerCall();
        }
    }

    /**
     * Synchronized on the activity, like stopRecording, so a stop running on its thread and this
     * release do not overlap.
     */
    private synchronized void releaseMedia(){
        if (videoPlayer != null){
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
        }
        if (ringtonePlayer != null){
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (voicePlayer != null){
            voicePlayer.stop();
            voicePlayer.release();
            voicePlayer = null;
        }
        if (siblingPlayer != null) {
            siblingPlayer.stop();
            siblingPlayer.release();
            siblingPlayer = null;
        }
        // A recording still running holds the camera: it is stopped and saved before the camera
        // is released, here or by the stop thread that holds the same lock.
        if (recording) stopRecording();
        if (camera != null){
            camera.release();
            camera = null;
        }
    }

    /**
     * Plays a bundled clip from assets through voicePlayer, started asynchronously once prepared;
     * an asset that cannot be opened is only logged.
     */
    private void playAssetAudio(String file){
        try{
            AssetFileDescriptor afd = this.getAssets().openFd(file);
            voicePlayer = new MediaPlayer();
            voicePlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
            // setDataSource has taken what it needs from the descriptor by the time it returns, so
            // it is closed right away.
            afd.close();

            // Only clips whose names match the original greeting list play at 0.4 volume; other
            // clips keep full volume.
            for (int i = 0; i < originalSoundNames.length; i++) {
                if (file.equals(originalSoundNames[i] + ".m4a")) {
                    voicePlayer.setVolume(0.4f, 0.4f);
                }
            }
            voicePlayer.prepareAsync();
            voicePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    voicePlayer.start();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the sibling clip to episode 23, whose video plays muted; the asset depends on the Santa
     * choice and on SELECT_SIBLINGS (brother and sister, brother, or sister).
     */
    private void playSiblingSound(){
        if (episodeKey == 23){
            if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
                try {
                    if (PreferenceStore.getString(this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                        AssetFileDescriptor afd = this.getAssets().openFd("dontfight_brothersister.mp3");
                        siblingPlayer = new MediaPlayer();
                        siblingPlayer.setDataSource(
                                afd.getFileDescriptor(),
                                afd.getStartOffset(),
                                afd.getLength());
                        siblingPlayer.setLooping(false);
                    } else if (PreferenceStore.getString(this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                        AssetFileDescriptor afd = this.getAssets().openFd("dontfight_brother.mp3");
                        siblingPlayer = new MediaPlayer();
                        siblingPlayer.setDataSource(
                                afd.getFileDescriptor(),
                                afd.getStartOffset(),
                                afd.getLength());
                        siblingPlayer.setLooping(false);
                    } else if (PreferenceStore.getString(this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                        AssetFileDescriptor afd = this.getAssets().openFd("dontfight_sister.mp3");
                        siblingPlayer = new MediaPlayer();
                        siblingPlayer.setDataSource(
                                afd.getFileDescriptor(),
                                afd.getStartOffset(),
                                afd.getLength());
                        siblingPlayer.setLooping(false);
                    }

                    // When SELECT_SIBLINGS matches none of the three, siblingPlayer stays null and
                    // this call throws, which the catch below logs.
                    siblingPlayer.prepareAsync();
                    siblingPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            siblingPlayer.start();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
                try {
                    if (PreferenceStore.getString(this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))) {
                        AssetFileDescriptor afd = this.getAssets().openFd("british_dontfight_brothersister.mp3");
                        siblingPlayer = new MediaPlayer();
                        siblingPlayer.setDataSource(
                                afd.getFileDescriptor(),
                                afd.getStartOffset(),
                                afd.getLength());
                        siblingPlayer.setLooping(false);
                    } else if (PreferenceStore.getString(this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))) {
                        AssetFileDescriptor afd = this.getAssets().openFd("british_dontfight_brother.mp3");
                        siblingPlayer = new MediaPlayer();
                        siblingPlayer.setDataSource(
                                afd.getFileDescriptor(),
                                afd.getStartOffset(),
                                afd.getLength());
                        siblingPlayer.setLooping(false);
                    } else if (PreferenceStore.getString(this, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))) {
                        AssetFileDescriptor afd = this.getAssets().openFd("british_dontfight_sister.mp3");
                        siblingPlayer = new MediaPlayer();
                        siblingPlayer.setDataSource(
                                afd.getFileDescriptor(),
                                afd.getStartOffset(),
                                afd.getLength());
                        siblingPlayer.setLooping(false);
                    }

                    siblingPlayer.prepareAsync();
                    siblingPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            siblingPlayer.start();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on every onResume while ringing, because onPause releases all players and the camera.
     * Ringtone choice: 1 or missing is standard, 2 is ringtone, 3 is silentnight, and any other
     * value creates standard without playing it.
     */
    private void setupRingtone() {
        // The record setting is read again on each resume, so a change made in DialogTurnRecord
        // applies before the call is answered.
        CallStateHolder.getInstance().setRecordEnabled(recordPreferences.getBoolean("record_status", false));

        int ringtoneChoice = ringtonePreferences.getInt("RingtoneName", 1);
        if (ringtoneChoice==1){
            // Raw resources are looked up by name at runtime, and the player loops until
            // answerCall or releaseMedia stops it.
            int ring = this.getResources().getIdentifier("standard", "raw", this.getPackageName());
            ringtonePlayer = MediaPlayer.create(this, ring);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        } else if(ringtoneChoice==2){
            int ring = this.getResources().getIdentifier("ringtone", "raw", this.getPackageName());
            ringtonePlayer = MediaPlayer.create(this, ring);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        } else if(ringtoneChoice==3){
            int ring = this.getResources().getIdentifier("silentnight", "raw", this.getPackageName());
            ringtonePlayer = MediaPlayer.create(this, ring);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        }else {
            int ring = this.getResources().getIdentifier("standard", "raw", this.getPackageName());
            ringtonePlayer = MediaPlayer.create(this, ring);
            ringtonePlayer.stop();
        }

        chooseEpisodeFile();

        // With no camera the preview is hidden; with one camera it is used only when front-facing;
        // with several, the first front-facing one is opened and its id kept for recording.
        if (Camera.getNumberOfCameras() == 0) {
            // No camera on this device
            surfaceView.setVisibility(View.GONE);
        } else if (Camera.getNumberOfCameras() == 1) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = 0;
                try{
                    camera = Camera.open(0);
                } catch (Exception e){
                    e.printStackTrace();
                }
                AppLog.debug(TAG,"Camera Facing Front");
            }else {
                surfaceView.setVisibility(View.GONE);
            }
        } else {
            // Open the first front-facing camera.
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                    try{
                        camera = Camera.open(i);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Index is the episode key, used for the fixed clip when no child name is chosen.
     */
    private void playEpisodeSound(int index){
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            playAssetAudio(originalNameSounds[index] + ".m4a");
        } else if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            playAssetAudio(britishNameSounds[index] + ".m4a");
        }
    }

    /**
     * Picks one of the first four greeting clips, e.g. Math.random() of 0.62 gives (int) 2.48 = 2,
     * then plays the name audio after 1600 ms, or 2300 ms for the British Santa.
     */
    private void playRandomSound(){
        int rand = (int) (Math.random() * 4);
        int delayTime = 1600;
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            playAssetAudio(originalSoundNames[rand] + ".m4a");
        } else if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            playAssetAudio(britishSoundNames[rand] + ".m4a");
            delayTime = 2300;
        }

        // The Timer running this task is cancelled (its task still completes) before delayTimer
        // holds the new one, which cancelDelayTimer then reaches.
        cancelDelayTimer();
        delayTimer = new Timer();
        delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                playNameAudio();
            }
        }, delayTime);
    }

    private void showCallDialog(){
        Intent callDialog = new Intent(this, DialogTurnRecord.class);
        startActivity(callDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f4_callfragment);

        // A stored choice of 2 is reset to 0, so the rest of the class only sees 0 or 1.
        if (PreferenceStore.getInt(this,getString(R.string.choose_santa_preference)) == 2) {
            PreferenceStore.putInt(this,getString(R.string.choose_santa_preference), 0);
        }

        font = Typeface.createFromAsset(getAssets(), "font/Muli-Light.ttf");

        recordPreferences = getSharedPreferences(getString(R.string.record_preference), MODE_PRIVATE);
        callPreferences = getSharedPreferences(getString(R.string.call_dontshow_preference), MODE_PRIVATE);
        ringtonePreferences = getSharedPreferences("RingtoneName", MODE_PRIVATE);

        // The record prompt appears only when the user has neither turned recording on nor chosen
        // not to see it again.
        if (!callPreferences.getBoolean("call_dontshow_status", false) && !recordPreferences.getBoolean("record_status", false)) {
            showCallDialog();
        }

        ringLayout = findViewById(R.id.layout_ring_call);
        ringLayout.setVisibility(View.VISIBLE);

        ringNameView = findViewById(R.id.text_ring_name);
        ringNameView.setTypeface(font);

        connectLayout = findViewById(R.id.layout_connect_call);
        connectLayout.setVisibility(View.GONE);

        connectNameView = findViewById(R.id.text_connect_name);
        connectNameView.setTypeface(font);

        declineButton = findViewById(R.id.btn_ring_decline);
        declineButton.setOnClickListener(buttonClickListener);

        answerButton = findViewById(R.id.btn_ring_answer);
        answerButton.setOnClickListener(buttonClickListener);

        endButton = findViewById(R.id.btn_connect_end);
        endButton.setOnClickListener(buttonClickListener);
        endButton.setVisibility(View.GONE);

        textureView = findViewById(R.id.view_connect_textureView);
        textureView.setSurfaceTextureListener(this);

        surfaceView = findViewById(R.id.view_connect_surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(surfaceCallback);

        originalSoundNames = getResources().getStringArray(R.array.type_sound_original);
        britishSoundNames = getResources().getStringArray(R.array.type_sound_british);

        // Both catalogs are loaded before their counts, delays and file names are read below.
        EpisodeCatalog.getInstance(getApplicationContext()).load();
        BritishEpisodeStore.getInstance(getApplicationContext()).load();
        personalizeNames = getResources().getStringArray(R.array.personalize_list);
        groupNames = getResources().getStringArray(R.array.group_name_list);
        groupFileNames = getResources().getStringArray(R.array.group_file_name_list);

        // The original catalog's count sizes every per-episode table, British ones included.
        episodeCount = EpisodeCatalog.getInstance(getApplicationContext()).getCount();
        originalDelays = new int[episodeCount];
        for (int i = 0; i < originalDelays.length; i++) {
            originalDelays[i] = EpisodeCatalog.getInstance(getApplicationContext()).getDelay(i);
        }
        britishDelays = new int[episodeCount];
        for (int i = 0; i < britishDelays.length; i++) {
            britishDelays[i] = BritishEpisodeStore.getInstance(getApplicationContext()).getDelay(i);
        }

        originalEpisodeNames = new String[episodeCount];
        britishEpisodeNames = new String[episodeCount];
        for (int i = 0; i < episodeCount; i++) {
            originalEpisodeNames[i] = EpisodeCatalog.getInstance(getApplicationContext()).getFileName(i);
            britishEpisodeNames[i] = BritishEpisodeStore.getInstance(getApplicationContext()).getFileName(i);
        }

        originalNameSounds = getResources().getStringArray(R.array.name_sound_original);
        britishNameSounds = getResources().getStringArray(R.array.name_sound_british);

        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein_out);
        recIcon = findViewById(R.id.img_call_rec);
        recIcon.setVisibility(View.GONE);

        // Smallest screen width in dp, taken from the system configuration.
        Configuration config = Resources.getSystem().getConfiguration();
        screenWidthDp = config.smallestScreenWidthDp;

        // An empty or "None" choice becomes "Untitled"; any other name not among the group names
        // is matched against the personalize list.
        if (!PreferenceStore.getString(getApplicationContext(),getString(R.string.choose_childs_name)).isEmpty()) {
            if (PreferenceStore.getString(getApplicationContext(),getString(R.string.choose_childs_name)).equals("None")) {
                childName = "Untitled";
            } else {
                childName = PreferenceStore.getString(getApplicationContext(), getString(R.string.choose_childs_name));
                if (!NameHelper.contains(childName, groupNames)){
                    childName = NameHelper.findMatch(childName, personalizeNames);
                }
                // Removes the space before a parenthesis, so "Name (X)" becomes "Name(X)".
                if (childName.contains(" (")) {
                    childName = childName.replace(" (", "(");
                }
            }
        } else {
            childName = "Untitled";
        }

        // A group display name is swapped for its file name and marks the call as a group call;
        // endCall and the completion listener swap it back before saving.
        for (int i = 0; i < groupNames.length; i++) {
            if (childName.equals(groupNames[i])) {
                isGroupCall = true;
                childName = groupFileNames[i];
            }
        }

        // Date in yyyy-MM-dd form and time in 12-hour hh:mm with an AM/PM marker go into the saved
        // row.
        fileDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        fileStamp = fileDateFormat.format(startDate);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateString = dateFormat.format(startDate);

        timeFormat = new SimpleDateFormat("hh:mm a");
        timeString = timeFormat.format(startDate);

        callChronometer = findViewById(R.id.chronometer_calling_time);

        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        // Created once per activity; stopRecording releases and nulls it, so at most one recording
        // is made per call.
        recorder = new MediaRecorder();
        readScreenSize();
    }

    /**
     * Returns true for every key, so no key reaches the default handling. A press of back, home or
     * app-switch arrives here twice, once as down and once as up; only the up ends the call.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_HOME
                || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH)){
            endCall();
            releaseMedia();
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.info(TAG, "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.info(TAG, "onResume");

        // Stores the application object and refreshes AppConfig on each resume, before the ringing
        // check below.
        app = (BaseApplication) getApplicationContext();
        AppConfig.getInstance(this.getApplicationContext()).refresh();
        // A connected call kept its media through the pause; only a ringing call rings again.
        if (connectLayout.getVisibility() == View.VISIBLE) return;
        setupRingtone();
        updateThumbnail();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.info(TAG, "onPause");

        // Passes 4 to ActivityNavigator on every pause.
        ActivityNavigator.getInstance().setScreen(4);

        // Paired with setupRingtone in onResume, which recreates the ringtone and the camera. A
        // connected call goes on through the pause and is released when it ends or at onDestroy.
        if (isFinishing() || connectLayout.getVisibility() != View.VISIBLE) releaseMedia();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.info(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.info(TAG, "onDestroy");

        // Stops the chronometer and timer, releases the players, camera and the unused recorder,
        // then finishes.
        callChronometer.stop();
        cancelDelayTimer();
        releaseMedia();
        // The recorder made in onCreate; stopRecording has already released one that recorded.
        if (recorder != null) recorder.release();
        System.gc();
        finish();
    }

    /**
     * Created during construction on the main thread, so their runnables run on the UI thread and
     * may touch views.
     */
    Handler ringHandler = new Handler();
    Handler connectHandler = new Handler();
    String pendingTitle = "";

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the TextureView's SurfaceTexture so the video player can render into it.
        Surface videoSurface = new Surface(surface);
        episodeKey = PreferenceStore.getInt(this, "EPISODE_KEY");
        AppLog.info(TAG, "Delay Time === " + getDelayMillis() );
        try {
            // Episode 0 reads from assets unless it is British_Santa.mp4; episode 23 plays muted
            // from the files directory; every other episode plays from the files directory with
            // sound.
            switch (episodeKey) {
                case 0:
                    AppLog.info(TAG, "mVideoFileName = "+videoFileName);
                    if (videoFileName.equals("British_Santa.mp4")){
                        videoPlayer = new MediaPlayer();
                        videoPlayer.setDataSource(this, Uri.parse(getFilesDir().getAbsoluteFile() + "/" + videoFileName));
                        videoPlayer.setSurface(videoSurface);
                        videoPlayer.setLooping(false);
                    } else {
                        AssetFileDescriptor afd = this.getAssets().openFd(videoFileName);
                        videoPlayer = new MediaPlayer();
                        videoPlayer.setDataSource(
                                afd.getFileDescriptor(),
                                afd.getStartOffset(),
                                afd.getLength());
                        videoPlayer.setSurface(videoSurface);
                        videoPlayer.setLooping(false);
                    }
                    break;
                case 23:
                    videoPlayer = new MediaPlayer();
                    videoPlayer.setDataSource(this, Uri.parse(getFilesDir().getAbsoluteFile() + "/" + videoFileName));
                    videoPlayer.setSurface(videoSurface);
                    videoPlayer.setLooping(false);
                    videoPlayer.setVolume(0f, 0f);
                    break;
                default:
                    videoPlayer = new MediaPlayer();
                    videoPlayer.setDataSource(this, Uri.parse(getFilesDir().getAbsoluteFile() + "/" + videoFileName));
                    videoPlayer.setSurface(videoSurface);
                    videoPlayer.setLooping(false);
                    break;
            }

            // Prepared asynchronously; the listener below runs on the main thread when it
            // finishes.
            videoPlayer.prepareAsync();
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    AppLog.info(TAG, "Start");
                    // 480 ms after preparation the video, the sibling clip and the voice timer
                    // start together; with a delay of 3000 ms the first voice clip follows 3480 ms
                    // after preparation.
                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (videoPlayer != null){
                                videoPlayer.start();
                            }
                            playSiblingSound();
                            // A fresh Timer is stored in delayTimer so endCall and onDestroy can
                            // cancel the pending voice clip.
                            delayTimer = new Timer();
                            delayTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer thread. With no child name chosen
                                    // (unset or "None"), the fixed per-episode sound plays. A group
                                    // call plays the group audio. Otherwise a random greeting
                                    // plays, followed by the name audio.
                                    String name = PreferenceStore.getString(getApplicationContext(),getString(R.string.choose_childs_name));
                                    if (name.isEmpty() || name.equals("None")) {
                                        playEpisodeSound(episodeKey);
                                    } else {
                                        if (isGroupCall) {
                                            playGroupAudio();
                                        } else {
                                            playRandomSound();
                                        }
                                    }
                                }
                            }, getDelayMillis());
                            // The end button fades in 5000 ms after the video starts, so the call
                            // cannot be ended right away from the screen.
                            ringHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    endButton.startAnimation(fadeInAnimation);
                                    endButton.setVisibility(View.VISIBLE);
                                }
                            }, 5000);
                        }
                    }, 480);
                }
            });

            // Reaching the end of the video ends the call like the end button, except that the
            // voice timer is not cancelled here.
            videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    callChronometer.stop();
                    if (CallStateHolder.getInstance().isRecordEnabled() && recording) {
                        try {
                            if (isGroupCall) {
                                for (int i = 0; i < groupNames.length; i++) {
                                    if (childName.equals(groupFileNames[i])) {
                                        childName = groupNames[i];
                                    }
                                }
                            }
                            toggleRecording();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    returnToMain();
                }
            });
        } catch (Exception e) {
            AppLog.info(TAG,"Error -> "+e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Reads the episode's width and height from its asset; when videoFileName is not an asset,
     * openFd throws and the catch logs it, leaving both fields as they were.
     */
    void loadVideoMetadata(){
        try {
            AssetFileDescriptor afd = this.getAssets().openFd(videoFileName);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            retriever.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());

            String height = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.release();
            afd.close();
            videoHeight = Float.parseFloat(height);
            videoWidth = Float.parseFloat(width);
            AppLog.info(TAG, "videoWidth : " + videoWidth + ", videoHeight : " + videoHeight);

        } catch (Exception e) {
            AppLog.info(TAG, "Error : " + e.getMessage());
        }
    }

    /**
     * Stretches the video horizontally by 1.4 around the view center and pins the view to its
     * measured size: at 1080 px wide the content draws 1512 px wide, with 216 px cut off each
     * side.
     */
    void fitTextureView(int textureViewWidth, int textureViewHeight){
        AppLog.info(TAG,"textureViewWidth : " + textureViewWidth + ", textureViewHeight : " + textureViewHeight);
        int pivotPointX = (textureViewWidth/2);
        int pivotPointY = (textureViewHeight/2);

        Matrix matrix = new Matrix();
        matrix.setScale(1.4f, 1f, pivotPointX,pivotPointY);
        textureView.setTransform(matrix);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textureViewWidth, textureViewHeight);
        textureView.setLayoutParams(params);
    }

    /**
     * Writes one row to the record table for a finished recording; it runs on the thread that
     * called stopRecording.
     */
    void saveRecording(String recordFile, String recordTitle, String recordDate, String recordTime, String recordChronometter, String recordEpisodeFile) {
        // When no thumbnail can be made from the recorded file, nothing is saved.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(getFilesDir().toString() + "/" + recordFile, MediaStore.Images.Thumbnails.MICRO_KIND);

        if (thumb != null) {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String from = recordTitle;
            // Drops everything from the first parenthesis on, so "Title(B)" is stored as "Title".
            String title = from.contains("(") ? from.split("\\(")[0] : from;

            View view = getLayoutInflater().inflate(R.layout.list_row, null);
            ImageView thumbnailView = view.findViewById(R.id.list_thumbnail);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect; the bytes go into the
            // row's recordThumbnail column.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            byte[] byteArray = outputStream.toByteArray();

            // Seconds since the chronometer base set at answer time, e.g. 95400 ms gives 95.
            long elapsedMillis = SystemClock.elapsedRealtime() - callChronometer.getBase();
            int elapsedSeconds = (int) (elapsedMillis / 1000);
            AppLog.info(TAG, "ElapsedMillis (" + elapsedSeconds + ")");

            ContentValues values = new ContentValues();
            values.put("recordFile", recordFile);
            values.put("recordTitle", title);
            values.put("recordDate", recordDate);
            values.put("recordTime", recordTime);
            values.put("recordChronometter", recordChronometter);
            values.put("recordThumbnail", byteArray);
            values.put("recordEpisodeFile", recordEpisodeFile);
            values.put("recordSec", elapsedSeconds);

            // Column names must match the record table created by DatabaseHelper.
            db.insert("record", null, values);
            dbHelper.close();

            thumbnailView.setImageBitmap(thumb);
        }
    }
}
