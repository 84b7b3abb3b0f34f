/*
 * Runs a simulated outgoing video call in two phases that share one screen. While ringing,
 * onResume opens the first front-facing camera for a self preview and loops a ring tone, and after
 * a random delay onCallAnswered moves the preview into the connected layout, starts the call clock
 * and, when enabled, starts a MediaRecorder capture. Once the TextureView has its surface, the
 * chosen episode video plays on it, and Timer tasks then play a sibling clip, a generic sound, a
 * group audio, or a greeting followed by the child's name. Ending a connected call by button, key
 * or video completion stops the recording, inserts its thumbnail and details into the SQLite
 * record table, and returns to MainActivity. The lifecycle methods read connectLayout's visibility
 * to tell which phase is running, and releaseMediaPlayers frees the players, camera and recorder.
 */
package com.fenvotec.videocallsanta;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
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
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenvotec.videocallsanta.Data.database.DatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogAlert;
import com.fenvotec.videocallsanta.log.AppLog;
import com.fenvotec.videocallsanta.episode.BritishEpisodeStore;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;
import com.fenvotec.videocallsanta.state.ActivityNavigator;
import com.fenvotec.videocallsanta.state.CallStateHolder;
import com.fenvotec.videocallsanta.util.MediaUrlHelper;
import com.fenvotec.videocallsanta.util.NameHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the TextureView's own surface listener, registered in onCreate. Of the four
 * callbacks, only onSurfaceTextureAvailable does any work.
 */
public class F4_CallOutActivity extends FragmentActivity implements TextureView.SurfaceTextureListener {
    private static String TAG = "F4_CallOutActivity";

    // Media Player
    MediaPlayer videoPlayer, outgoingPlayer, audioPlayer, siblingsPlayer;
    /**
     * Rewritten by playNameAudio and playGroupNameAudio each time a name clip is built.
     */
    String audioPath;
    String lastAudioPath = "";
    /**
     * Set by chooseEpisodeFile on every ringing resume. It is read as an asset name or as a file
     * under getFilesDir, depending on the episode, and it is stored as recordEpisodeFile in the
     * saved row.
     */
    String videoFileName;
    /**
     * Filled by loadVideoMetadata from the asset's metadata. Both stay 0 when that read fails.
     */
    float videoWidth, videoHeight;
    /**
     * The device's smallest screen width in dp, read from the system configuration in onCreate.
     */
    int screenWidthDp;

    /**
     * fadeInAnim reveals the connected end button. fadeInOutAnim is the recording indicator's
     * animation.
     */
    Animation fadeInAnim, fadeInOutAnim;

    // SharedPreferences
    SharedPreferences recordPrefs, callPrefs, ringtonePrefs;

    // Audio Array
    String[] originalEpisodeNames, britishEpisodeNames;
    /**
     * originalSoundFiles and britishSoundFiles hold the greeting clip names picked by
     * playRandomGreeting. The two NameSounds arrays are indexed by episode and used when no child
     * name is set. Every clip is opened as an asset with ".m4a" appended.
     */
    String[] originalSoundFiles, britishSoundFiles, originalNameSounds, britishNameSounds;

    /**
     * Per-episode delays, in milliseconds, that getDelayTime hands to Timer.schedule.
     */
    int[] originalEpisodeDelays, britishEpisodeDelays;
    /**
     * Taken from EpisodeCatalog alone, yet it also sizes the British arrays, so
     * BritishEpisodeStore is read at the same indexes.
     */
    int episodeCount;

    // Fonts
    Typeface typeface;

    // Custom Classes
    BaseApplication app;
    /**
     * Filled with the usable display size in pixels by readDisplaySize.
     */
    Point screenSize;
    Display display;

    // call_out_fragment Widgets
    RelativeLayout callOutLayout;
    /**
     * Starts inside the ringing layout. onCallAnswered detaches it and re-adds it to
     * previewContainer, so the same surface keeps showing the camera after the answer.
     */
    SurfaceView selfPreviewView;
    /**
     * Carries surfaceCallback for the preview, and its surface becomes the MediaRecorder preview
     * display.
     */
    SurfaceHolder selfPreviewHolder;
    ImageButton endCallButton;
    /**
     * Shown in place of the self preview when starting the recording throws.
     */
    ImageView defaultImage;
    /**
     * Opened in openFrontCamera, reopened by toggleRecording, and released by releaseCamera,
     * releaseMediaPlayers or a failed startPreview. Callbacks check it for null before use.
     */
    Camera camera;
    /** The front camera's id, found on resume; until then it holds the front-facing constant. */
    int frontCameraId = CameraInfo.CAMERA_FACING_FRONT;

    // call_connect_fragment Widgets
    LinearLayout connectLayout, previewContainer;
    /**
     * Given the Muli typeface in onCreate.
     */
    TextView connectNameText;
    /**
     * Hidden until 5 seconds after the episode video starts, when it fades in.
     */
    ImageButton endConnectButton;
    /**
     * The episode video is drawn here through a Surface wrapped around its SurfaceTexture.
     */
    TextureView textureView;

    // Thread
    Timer greetingTimer;

    // Video Record
    MediaRecorder mediaRecorder;
    /**
     * Becomes true only after mediaRecorder.start() returns, and false inside
     * stopRecordingAndSave. endCall, video completion and releaseMediaPlayers check it to decide
     * whether a recording must be stopped.
     */
    boolean isRecording = false;
    /**
     * Captured when the activity object is built. startDate feeds the file stamp, the call date
     * and the call time, so all three describe the same moment.
     */
    long startMillis = System.currentTimeMillis();
    Date startDate = new Date(startMillis);
    Chronometer callChronometer;
    /**
     * groupNames and groupFileNames are parallel: the display name at index i belongs to the file
     * name at the same index. personalizeList is the list NameHelper.findMatch matches plain names
     * against.
     */
    String[] personalizeList, groupNames, groupFileNames;
    /**
     * For a group, childName holds the group's file name during the call and is swapped back to
     * its display name just before a recording is saved.
     */
    String childName, fileBaseName, callDate, callTime;
    boolean callStarted = false, isGroupChild;
    /**
     * Holds EPISODE_KEY from the moment the texture surface is available. Until then it is 0.
     */
    int episodeIndex = 0;

    SimpleDateFormat timestampFormat, dateFormat, timeFormat;

    /**
     * Finishes first, so this call screen is gone once MainActivity starts. Tab 4 is set on the
     * shared navigator before the new activity is launched.
     */
    private void returnToMain() {
        finish();
        ActivityNavigator.getInstance().selectTab(4);
        startActivity(new Intent(this, MainActivity.class));
    }

    private void showCallOutView() {
        callOutLayout.setVisibility(View.VISIBLE);
        // Called from onResume, so every resume while ringing posts another answer. Only the first
        // answer arriving while outgoingPlayer is non-null takes effect.
        scheduleAnswer();

        // Check Android M CAMERA Permission
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // With no camera permission, the ringing layout shows the img_call_me drawable as its
            // background.
            callOutLayout.setBackgroundResource(R.drawable.img_call_me);
        }
    }

    /**
     * Chooses the episode video for the stored EPISODE_KEY and the selected Santa.
     */
    private void chooseEpisodeFile() {
        // Picks the entry whose index equals EPISODE_KEY; for example, key 3 with Santa choice 1
        // gives britishEpisodeNames[3]. A key outside the arrays, or a choice other than 0 or 1,
        // leaves videoFileName unchanged, which is null on the first resume.
        for(int i = 0; i<originalEpisodeNames.length; i++){
            if(PreferenceStore.getInt(this, "EPISODE_KEY") == i) {
                if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
                    videoFileName = originalEpisodeNames[i];
                } else if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
                    videoFileName = britishEpisodeNames[i];
                }
            }
        }
    }

    // CallOut Fragment

    private void onCallAnswered() {
        // Does nothing once onPause or an earlier answer has released and nulled the ringing
        // player, so an answer posted before the pause, or a second one, is dropped.
        if(outgoingPlayer != null) {
            // Stop Sound; with the player cleared, an answer still pending does nothing
            outgoingPlayer.stop();
            outgoingPlayer.release();
            outgoingPlayer = null;
            // Move the self preview into the connected call container
            if(selfPreviewView != null) ((ViewGroup) selfPreviewView.getParent()).removeView(selfPreviewView);
            previewContainer.addView(selfPreviewView);
            callOutLayout.setVisibility(View.GONE);

            // Show CallConnect Layout
            connectLayout.setVisibility(View.VISIBLE);
            // Reads the video size before playback, while videoFileName is the file this resume
            // chose.
            loadVideoMetadata();

            // Timer Start
            callChronometer.setBase(SystemClock.elapsedRealtime());
            callChronometer.start();
            // Posted so that the width and height are read on a later pass of the UI queue, after
            // the newly visible layout has had a chance to measure the view.
            textureView.post(new Runnable() {
                @Override
                public void run() {
                    configureTextureView(textureView.getWidth(), textureView.getHeight());
                    // A recording starts only here, and only when openFrontCamera loaded
                    // record_status as true. Any exception, such as Camera.open failing, falls
                    // back to the default image.
                    if(CallStateHolder.getInstance().isRecordEnabled()) {
                        try {
                            toggleRecording();
                        } catch (Exception e) {
                            selfPreviewView.setVisibility(View.GONE);
                            defaultImage.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void toggleRecording() {
        // Stopping and saving runs on a new thread, which keeps the thumbnail and SQLite work off
        // the UI thread. stopRecordingAndSave is synchronized with releaseMediaPlayers.
        if(isRecording){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    stopRecordingAndSave();
                }
            }).start();
        } else {
            AppLog.info(TAG, "Camera Capture Open");
            // The ringing preview still holds the front camera, and opening a camera that is
            // already open fails, so the old handle is released first.
            releaseCamera();
            camera = Camera.open(frontCameraId);
            camera.setDisplayOrientation(90);
            // unlock hands the camera to MediaRecorder. setCamera expects an unlocked camera.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            // MediaRecorder requires this order: camera and sources, then setProfile (which sets
            // the format and encoders), then the output file and preview, then prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
            // 1000 × 60 × 4 = 240000 ms. At that limit the recorder stops capturing on its own.
            mediaRecorder.setMaxDuration(1000 * 60 * 4); // 4 minutes
            // The same name stopRecordingAndSave stores, built from fileBaseName plus the
            // video_file_name string, under getFilesDir.
            mediaRecorder.setOutputFile(getFilesDir().toString() + "/" + String.format("%s%s", fileBaseName, getString(R.string.video_file_name)));
            mediaRecorder.setPreviewDisplay(selfPreviewHolder.getSurface());
            // Written into the file as a rotation hint, so players turn the 270-degree
            // front-camera footage upright.
            mediaRecorder.setOrientationHint(270);

            if (mediaRecorder != null) {
                try {
                    // A failed prepare is only reported in a toast. start() in
                    // startRecordingIndicator then throws, and onCallAnswered's catch shows the
                    // default image.
                    mediaRecorder.prepare();
                } catch (IllegalStateException e) {
                    Toast.makeText(this, "Camera Error. " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (IOException e) {
                    Toast.makeText(this, "Camera Error. " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            startRecordingIndicator();
        }
    }

    /**
     * Builds the name clip path from childName with its first letter lowered. For example, "Abc"
     * gives "abc.m4a" for Santa 0 and "abc_British.m4a" for Santa 1. Any ".m4a" inside the name is
     * stripped before the British suffix is added.
     */
    private void playNameAudio(){
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            audioPath = getFilesDir() + "/" + lowerFirstChar(childName) + ".m4a";
        } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            audioPath = getFilesDir() + "/" +
                    lowerFirstChar(childName).replace(".m4a", "") + "_British.m4a";
        }

        AppLog.debug(TAG, "mName ID = [ " + childName + " ]");
        AppLog.debug(TAG, "mNameID = [ " + audioPath + " ]");

        // The path goes through MediaUrlHelper.resolveUrl, and audioPath keeps the resolved form
        // that was played.
        Uri uri = Uri.parse(audioPath = MediaUrlHelper.resolveUrl(audioPath));
        // MediaPlayer.create prepares synchronously. This runs on a Timer thread, so the UI thread
        // does not wait on it.
        audioPlayer = MediaPlayer.create(getApplicationContext(), uri);
        // create answers null when the audio file is missing; the call goes on without it.
        if(audioPlayer == null) return;
        audioPlayer.setLooping(false);
        audioPlayer.start();
    }

    private void endCall() {
        // Cancelling the greeting Timer drops name clips that have not started yet, so none begin
        // after the screen closes.
        cancelTimer();
        // Stopped before the recording is toggled, so the chronometer text that the stop thread
        // saves is frozen at the end of the call.
        callChronometer.stop();
        // Only a running recording is toggled, so ending while ringing starts none.
        if(CallStateHolder.getInstance().isRecordEnabled() && isRecording) {
            try {
                // A group call recorded under the group's file name is saved under its display
                // name, by the reverse lookup of the mapping made in onCreate.
                if(isGroupChild) {
                    for (int i = 0; i < groupNames.length; i++) {
                        if(childName.equals(groupFileNames[i])) childName = groupNames[i];
                    }
                }
                toggleRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        returnToMain();
    }

    /**
     * Read Device Size
     */
    private void readDisplaySize(){
        // getSize fills screenSize with the usable area in pixels. The log uses the display's own
        // width and height getters.
        display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();

        display.getSize(screenSize);

        AppLog.debug(TAG, "Device Width - " + display.getWidth() +", Height - "
                        + display.getHeight());
    }

    // CallConnect Fragment
    private void playGroupNameAudio(){
        // Uses the same path rules as playNameAudio, with childName holding a group file name.
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            audioPath = getFilesDir() + "/" + lowerFirstChar(childName) + ".m4a";
        } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            audioPath = getFilesDir() + "/" +
                    lowerFirstChar(childName).replace(".m4a", "") + "_British.m4a";
        }

        AppLog.debug(TAG, "Group mName ID = [ " + childName + " ]");
        AppLog.debug(TAG, "Group mNameID = [ " + audioPath + " ]");

        // Unlike playNameAudio, this path is parsed as built, without MediaUrlHelper.resolveUrl.
        Uri uri = Uri.parse(audioPath);
        audioPlayer = MediaPlayer.create(getApplicationContext(), uri);
        // create answers null when the audio file is missing; the call goes on without it.
        if(audioPlayer == null) return;
        audioPlayer.setLooping(false);
        audioPlayer.start();
    }

    private void cancelTimer(){
        // Timer.cancel discards scheduled tasks and lets a running one finish. A cancelled Timer
        // cannot schedule again, which is why each use creates a new Timer.
        if(greetingTimer != null) {
            greetingTimer.cancel();
        }
    }

    /**
     * index is the episode index, so each episode has its own generic sound for calls without a
     * child name.
     */
    private void playSoundAt(int index) {
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            playAssetAudio(originalNameSounds[index] + ".m4a");
        } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            playAssetAudio(britishNameSounds[index] + ".m4a");
        }
    }

    private void playAssetAudio(String path){
        try {
            // openFd works only on assets stored uncompressed in the package; otherwise it throws
            // an IOException, which the catch below logs.
            AssetFileDescriptor afd = getAssets().openFd(path);
            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // setDataSource has already taken what it needs from the descriptor, so the descriptor
            // can be closed right after.
            afd.close();

            // Only paths that equal an entry of originalSoundFiles plus ".m4a" are played at 0.4
            // volume on both channels; all others play at full volume.
            for(int i = 0; i < originalSoundFiles.length; i++) {
                if(path.equals(originalSoundFiles[i] + ".m4a")){
                    audioPlayer.setVolume(0.4F, 0.4F);
                }
            }

            // prepareAsync returns at once, and the prepared callback arrives later through a
            // looper, so setting the listener straight after still receives it.
            audioPlayer.prepareAsync();
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts the player held in the field when preparation finishes, not the mp
                    // argument.
                    audioPlayer.start();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void playSiblingsAudio() {
        // Only episode 23 plays a sibling clip. The clip is chosen by comparing SELECT_SIBLINGS
        // with three string resources, for Santa 0 and Santa 1.
        if(episodeIndex == 23) {
            if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
                try {
                    if (PreferenceStore.getString(this, "SELECT_SIBLINGS")
                            .equals(getString(R.string.select_siblings_bro_sis))) {
                        AssetFileDescriptor afd = getAssets().openFd("dontfight_brothersister.mp3");
                        siblingsPlayer = new MediaPlayer();
                        siblingsPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        siblingsPlayer.setLooping(false);
                    } else if (PreferenceStore.getString(this, "SELECT_SIBLINGS")
                            .equals(getString(R.string.select_siblings_bro))) {
                        AssetFileDescriptor afd = getAssets().openFd("dontfight_brother.mp3");
                        siblingsPlayer = new MediaPlayer();
                        siblingsPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        siblingsPlayer.setLooping(false);
                    } else if (PreferenceStore.getString(this, "SELECT_SIBLINGS")
                            .equals(getString(R.string.select_siblings_sis))) {
                        AssetFileDescriptor afd = getAssets().openFd("dontfight_sister.mp3");
                        siblingsPlayer = new MediaPlayer();
                        siblingsPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        siblingsPlayer.setLooping(false);
                    }
                    // If SELECT_SIBLINGS matches none of the three strings, siblingsPlayer is
                    // still null and this call throws. The catch then swallows it, so no clip
                    // plays.
                    siblingsPlayer.prepareAsync();
                    siblingsPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            siblingsPlayer.start();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
                try {
                    if (PreferenceStore.getString(this, "SELECT_SIBLINGS")
                            .equals(getString(R.string.select_siblings_bro_sis))) {
                        AssetFileDescriptor afd = getAssets().openFd("british_dontfight_brothersister.mp3");
                        siblingsPlayer = new MediaPlayer();
                        siblingsPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        siblingsPlayer.setLooping(false);
                    } else if (PreferenceStore.getString(this, "SELECT_SIBLINGS")
                            .equals(getString(R.string.select_siblings_bro))) {
                        AssetFileDescriptor afd = getAssets().openFd("british_dontfight_brother.mp3");
                        siblingsPlayer = new MediaPlayer();
                        siblingsPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        siblingsPlayer.setLooping(false);
                    } else if (PreferenceStore.getString(this, "SELECT_SIBLINGS")
                            .equals(getString(R.string.select_siblings_sis))) {
                        AssetFileDescriptor afd = getAssets().openFd("british_dontfight_sister.mp3");
                        siblingsPlayer = new MediaPlayer();
                        siblingsPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        siblingsPlayer.setLooping(false);
                    }
                    siblingsPlayer.prepareAsync();
                    siblingsPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            siblingsPlayer.start();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     *  Video Camera States
     */

    private void releaseCamera() {
        // Without an open camera this does nothing, so it can be called before any camera exists.
        if(camera != null) {
            // Released on API 19 as well, so the next open can have the camera.
            if(Build.VERSION.SDK_INT== Build.VERSION_CODES.KITKAT) {
                camera.release();
                camera=null;
            } else {
                camera.release();
                camera=null;
            }
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to tell this request from others.
     */
    public final int cameraPermissionRequest = 111;
    /**
     * The recorder takes video from the camera and audio from the microphone, so both permissions
     * are listed.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // Hanging up while ringing leaves without endCall, because no recording has
                // started yet.
                case R.id.call_out_end:

                    returnToMain();

                    break;
                case R.id.btn_connect_end:

                    endCall();

                    break;
            }
        }
    };

    private void startRecordingIndicator(){
        recordingIcon.setVisibility(View.VISIBLE);
        recordingIcon.startAnimation(fadeInOutAnim);
        // Throws IllegalStateException when prepare did not succeed, and isRecording then stays
        // false.
        mediaRecorder.start();

        // Set only after start() returns, so a failed start leaves the next toggleRecording
        // call on the open-and-record branch.
        isRecording = true;
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if(camera == null) {
                return;
            }
            Parameters parameters = camera.getParameters();
            List<Size> sizes = parameters.getSupportedPreviewSizes();
            // Keeps the supported preview size with the largest pixel area. For example, 1920x1080
            // (2,073,600) wins over 1280x720 (921,600).
            Size size = sizes.get(0);

            for(int i = 1; i < sizes.size(); i++){
                if((sizes.get(i).width * sizes.get(i).height) > (size.width * size.height)){
                    size = sizes.get(i);
                }
            }

            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);

            int degrees = 0;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            switch (rotation){
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // Fixes the preview for a 90-degree mount against the screen rotation. Rotation 0
            // gives 90, rotation 90 gives 0, and rotation 270 gives (90 − 270 + 360) % 360 = 180.
            int result = (90 - degrees + 360) % 360;
            camera.setDisplayOrientation(result);

            try {
                // If the preview cannot start, the camera is released and nulled, so later surface
                // callbacks return early.
                camera.startPreview();
            }catch (Exception e) {
                AppLog.debug(TAG, "Surface Changed Error : " + e.getMessage());
                camera.release();
                camera = null;
            }

        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if(camera != null) {
                    // Attaches the preview only when a camera is already open. The camera is
                    // opened on resume, and surfaceChanged then starts the preview.
                    camera.setPreviewDisplay(holder);
                }
            }catch (Exception e) {
                AppLog.debug(TAG, "SurfaceCreate Error : " + e.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Stops the preview but keeps the camera. releaseCamera or releaseMediaPlayers frees
            // it.
            if(camera != null) camera.stopPreview();
        }
    };

    /**
     * Runs on a background thread, or from releaseMediaPlayers when the call closes before that
     * thread has stopped the recording. stop() throws RuntimeException when no valid data was
     * captured, for example when stopped right after start. That is ignored and the save is still
     * tried; saveRecord then writes nothing if no thumbnail can be made. The recorder is released
     * and nulled so it is never stopped twice.
     */
    private synchronized void stopRecordingAndSave(){
        if(mediaRecorder != null){
            // Cleared before stop(), inside the lock, so releaseMediaPlayers will not try a second
            // stop.
            isRecording = false;
            try {
                mediaRecorder.stop();

            } catch (RuntimeException stopException) {
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;

                // The saved title comes from childName, which endCall or video completion has
                // already turned back into a group's display name.
                String recordName = NameHelper.toFileName(childName);
                // Rebuilt exactly as in toggleRecording, so the saved row points at the file that
                // was recorded.
                String fileName = String.format("%s%s", fileBaseName, getString(R.string.video_file_name));
                saveRecord(fileName, MediaUrlHelper.toRecordTitle(recordName), callDate, callTime, callChronometer.getText().toString(), videoFileName);
            }
        }
    }

    /**
     * Lowers only the first character. For example, "Untitled" becomes "untitled". An empty string
     * throws StringIndexOutOfBoundsException.
     */
    String lowerFirstChar(String str){
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    // TextureView
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A Surface over the TextureView's texture, so MediaPlayer can render the video into it.
        Surface videoSurface = new Surface(surface);
        // Read here, not in onCreate, so the episode in the preferences when playback starts
        // decides the branch below.
        episodeIndex = PreferenceStore.getInt(this, "EPISODE_KEY");

        AppLog.debug(TAG, "Delay Time === " + getDelayTime());

        try {
            switch (episodeIndex) {
                case 0:
                    AppLog.debug(TAG, "mVideoFileName = " + videoFileName);
                    // In episode 0, only British_Santa.mp4 is read from getFilesDir. Any other
                    // name is opened as a packaged asset.
                    if(videoFileName.equals("British_Santa.mp4")) {
                        videoPlayer = new MediaPlayer();
                        videoPlayer.setDataSource(this,
                                Uri.parse(getFilesDir().getAbsoluteFile() + "/" + videoFileName));
                        videoPlayer.setSurface(videoSurface);
                        videoPlayer.setLooping(false);
                    } else {
                        AssetFileDescriptor afd = getAssets().openFd(videoFileName);
                        videoPlayer = new MediaPlayer();
                        videoPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        videoPlayer.setSurface(videoSurface);
                        videoPlayer.setLooping(false);
                    }
                    break;
                case 23:
                    videoPlayer = new MediaPlayer();
                    videoPlayer.setDataSource(this,
                            Uri.parse(getFilesDir().getAbsoluteFile() + "/" + videoFileName));
                    videoPlayer.setSurface(videoSurface);
                    videoPlayer.setLooping(false);
                    // Episode 23 plays its video muted; playSiblingsAudio runs for this episode
                    // when the video starts.
                    videoPlayer.setVolume(0.0F, 0.0F);
                    break;
                default:
                    videoPlayer = new MediaPlayer();
                    videoPlayer.setDataSource(this,
                            Uri.parse(getFilesDir().getAbsoluteFile() + "/" + videoFileName));
                    videoPlayer.setSurface(videoSurface);
                    videoPlayer.setLooping(false);
                    break;
            }

            videoPlayer.prepareAsync();
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    AppLog.debug(TAG, "Start");

                    // The video starts 480 ms after it is prepared. The greeting Timer fires
                    // getDelayTime later and the end button appears 5000 ms later, both counted
                    // from that start. For example, a delay of 2000 plays the name sound about
                    // 2480 ms after preparation.
                    audioHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // releaseMediaPlayers may have cleared the player during the 480 ms
                            // wait.
                            if(videoPlayer != null) {
                                videoPlayer.start();
                            }
                            playSiblingsAudio();
                            // A new Timer for each call start, since cancelTimer may already have
                            // cancelled the old one.
                            greetingTimer = new Timer();
                            greetingTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's own thread, not the UI thread. With no
                                    // child name (unset or "None"), the episode's generic sound
                                    // plays. A group gets its group audio, and any other name gets
                                    // a random greeting followed by the name.
                                    String name = PreferenceStore.getString(getApplicationContext(),
                                            getString(R.string.choose_childs_name));
                                    if(name.isEmpty() || name.equals("None")) {
                                        playSoundAt(episodeIndex);
                                    } else {
                                        if(isGroupChild) {
                                            playGroupNameAudio();
                                        } else {
                                            playRandomGreeting();
                                        }
                                    }
                                }
                            }, getDelayTime());
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    endConnectButton.startAnimation(fadeInAnim);
                                    endConnectButton.setVisibility(View.VISIBLE);
                                }
                            }, 5000L);
                        }
                    }, 480L);
                }
            });

            videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    callChronometer.stop();
                    // Natural end of the video follows the same stop-and-save steps as endCall,
                    // with the same group name swap, before returning to the main screen.
                    if(CallStateHolder.getInstance().isRecordEnabled() && isRecording) {
                        try {
                            if(isGroupChild) {
                                for(int i = 0; i < groupNames.length; i++) {
                                    if(childName.equals(groupFileNames[i])) {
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
            // A missing file or asset, or a null videoFileName, is only logged. The connected
            // screen then stays up with no video.
            AppLog.debug(TAG, "Error -> " + e.getMessage());
        }
    }

    /**
     * Save Call To Internal Database
     *
     * @param fileName
     * @param date
     * @param callTime
     * @param episodeFile
     */
    void saveRecord(String fileName, String name, String date, String callTime, String chronometer, String episodeFile){
        // A MICRO_KIND thumbnail made from the recorded file. It is null when the file is missing
        // or no frame can be decoded, and then nothing is saved.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(getFilesDir().toString() + "/" + fileName,
                MediaStore.Images.Thumbnails.MICRO_KIND);

        if(bitmap != null){
            DatabaseHelper dbHelper = new DatabaseHelper(F4_CallOutActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String personalizeName = name;
            // The title is cut at the first "(". For example, "Abc(Def)" is saved as "Abc".
            if(name.contains("(")) {
                personalizeName = name.split("\\(")[0];
            }

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.list_row,
                    null);
            ImageView imageView = layout.findViewById(R.id.list_thumbnail);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] thumbnailBytes = bos.toByteArray();

            // Whole seconds from the chronometer base to the moment of saving. For example, 125400
            // ms gives 125.
            int callElapsedTime = (int) ((SystemClock.elapsedRealtime() - callChronometer.getBase()) / 1000);
            AppLog.debug(TAG, "ElapsedMillis (" + callElapsedTime + ")");
            // SQLite Save
            ContentValues values = new ContentValues();
            values.put("recordFile", fileName); // Record File
            values.put("recordTitle", personalizeName); // Record Title
            values.put("recordDate", date); // Record Date
            values.put("recordTime", callTime);
            values.put("recordChronometter", chronometer);
            values.put("recordThumbnail", thumbnailBytes);
            values.put("recordEpisodeFile", episodeFile);
            values.put("recordSec", callElapsedTime);

            // insert returns -1 on failure; the result is not checked, so a failed insert goes
            // unnoticed.
            db.insert("record", null, values);
            dbHelper.close();

            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    Runnable endCallRunnable = new Runnable() {
        @Override
        public void run() {
            returnToMain();
        }
    };

    /**
     * Both handlers are built during field initialization on the main thread, so their delayed
     * runnables run on the UI thread.
     */
    Handler uiHandler = new Handler();
    Handler audioHandler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f4_callout_fragment);

        // Santa choice 2 is reset to 0, so the checks below, which test only 0 and 1, always match
        // one branch.
        if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 2) {
            // initialization
            PreferenceStore.putInt(this, getString(R.string.choose_santa_preference), 0);
        }

        // Other Initialization
        typeface = Typeface.createFromAsset(getAssets(), "font/Muli-Light.ttf");
        // record_preference holds record_status, which openFrontCamera copies into CallStateHolder
        // on each ringing resume.
        recordPrefs = getSharedPreferences(getString(R.string.record_preference), MODE_PRIVATE);
        callPrefs = getSharedPreferences(getString(R.string.call_dontshow_preference), MODE_PRIVATE);
        // This preferences handle is opened in onCreate but not read in the code shown.
        ringtonePrefs = getSharedPreferences("RingtoneName", MODE_PRIVATE);

        // CallConnect Layout
        connectLayout = findViewById(R.id.layout_connect_call);
        // Hidden until onCallAnswered shows it. Its visibility is what onPause and onResume read
        // to tell a ringing call from a connected one.
        connectLayout.setVisibility(View.GONE);
        connectNameText = findViewById(R.id.text_connect_name);
        connectNameText.setTypeface(typeface);
        previewContainer = findViewById(R.id.surfaceview_container);
        endConnectButton = findViewById(R.id.btn_connect_end);
        endConnectButton.setOnClickListener(buttonClickListener);
        // Hidden until the fade-in scheduled 5 seconds after the video starts.
        endConnectButton.setVisibility(View.GONE);


        // CallOut Layout
        callOutLayout = findViewById(R.id.layout_call_out);
        selfPreviewView = findViewById(R.id.call_me_surfaceview);
        selfPreviewHolder = selfPreviewView.getHolder();
        // Since API 11 this surface type is ignored and set automatically.
        selfPreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        selfPreviewHolder.addCallback(surfaceCallback);
        endCallButton = findViewById(R.id.call_out_end);
        endCallButton.setOnClickListener(buttonClickListener);

        textureView = findViewById(R.id.view_connect_textureView);
        textureView.setSurfaceTextureListener(this);

        defaultImage = findViewById(R.id.view_default);
        defaultImage.setVisibility(View.GONE);

        // Sound Arrays
        originalSoundFiles = getResources().getStringArray(R.array.type_sound_original);
        britishSoundFiles = getResources().getStringArray(R.array.type_sound_british);
        // Load Episode Catalogs
        EpisodeCatalog.getInstance(getApplicationContext()).load();
        BritishEpisodeStore.getInstance(getApplicationContext()).load();

        personalizeList = getResources().getStringArray(R.array.personalize_list);
        groupNames = getResources().getStringArray(R.array.group_name_list);
        groupFileNames = getResources().getStringArray(R.array.group_file_name_list);

        // Sizes the delay and name arrays for both Santas from the original catalog's count.
        episodeCount = EpisodeCatalog.getInstance(getApplicationContext()).getCount();
        originalEpisodeDelays = new int[episodeCount];

        for(int i = 0; i < episodeCount; i++){
            originalEpisodeDelays[i] = EpisodeCatalog.getInstance(getApplicationContext()).getDelay(i);
        }

        britishEpisodeDelays = new int[episodeCount];

        for(int i = 0; i < episodeCount; i++){
            britishEpisodeDelays[i] = BritishEpisodeStore.getInstance(getApplicationContext()).getDelay(i);
        }

        originalEpisodeNames = new String[episodeCount];
        britishEpisodeNames = new String[episodeCount];

        for(int i = 0; i < episodeCount; i++){
            originalEpisodeNames[i] = EpisodeCatalog.getInstance(getApplicationContext()).getFileName(i);
            britishEpisodeNames[i] = BritishEpisodeStore.getInstance(getApplicationContext()).getFileName(i);
        }

        originalNameSounds = getResources().getStringArray(R.array.name_sound_original);
        britishNameSounds = getResources().getStringArray(R.array.name_sound_british);

        fadeInOutAnim = AnimationUtils.loadAnimation
                (getApplicationContext(), R.anim.fadein_out);

        recordingIcon = findViewById(R.id.img_call_rec);
        recordingIcon.setVisibility(View.GONE);

        screenWidthDp = Resources.getSystem().getConfiguration().smallestScreenWidthDp;

        // Resolves the child name: an empty name or "None" becomes "Untitled". Any other name not
        // in groupNames is replaced by its match in personalizeList, and " (" is collapsed to "(".
        // For example, "Abc (Def)" becomes "Abc(Def)".
        if (!PreferenceStore.getString(getApplicationContext(), getString(R.string.choose_childs_name)).isEmpty()) {
            if (PreferenceStore.getString(getApplicationContext(), getString(R.string.choose_childs_name)).equals("None")) {
                childName = "Untitled";
            } else {
                childName = PreferenceStore.getString(getApplicationContext(), getString(R.string.choose_childs_name));
                if (!NameHelper.contains(childName, groupNames)) {
                    childName = NameHelper.findMatch(childName, personalizeList);
                }
                if (childName.contains(" (")) {
                    childName = childName.replace(" (", "(");
                }
            }
        } else {
            childName = "Untitled";
        }

        // A group display name is swapped for the file name at the same index, and isGroupChild
        // routes the greeting to playGroupNameAudio.
        for(int i = 0; i < groupNames.length; i++) {
            if(childName.equals(groupNames[i])) {
                isGroupChild = true;
                childName = groupFileNames[i];
            }
        }


        timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // A yyyyMMdd_HHmmss stamp taken at construction, so each call's recording file has its own
        // name.
        fileBaseName = timestampFormat.format(startDate);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        callDate = dateFormat.format(startDate);

        // hh is the 12-hour field, so a call at 14:05 reads "02:05 PM". All three formats use the
        // default locale.
        timeFormat = new SimpleDateFormat("hh:mm a");
        callTime = timeFormat.format(startDate);

        callChronometer = findViewById(R.id.chronometer_calling_time);

        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        // The single recorder for this activity. toggleRecording configures it, and a stop
        // releases and nulls it.
        mediaRecorder = new MediaRecorder();

        readDisplaySize();
    }

    ImageView recordingIcon;

    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(TAG, "onDestroy");
        // Stops the clock and the greeting Timer before the players go, so no scheduled clip
        // starts during teardown.
        callChronometer.stop();
        cancelTimer();
        releaseMediaPlayers();
        // The recorder made in onCreate; stopRecordingAndSave has released one that recorded.
        if(mediaRecorder != null) mediaRecorder.release();
        System.gc();
        finish();
    }

    public void onPause() {
        super.onPause();
        AppLog.debug(TAG, "onPause");
        // Releases all players and the camera. Because outgoingPlayer becomes null, a pending
        // answer does nothing after a pause. A connected call goes on through the pause and is
        // released when it ends or at onDestroy.
        if(isFinishing() || connectLayout.getVisibility() != View.VISIBLE) releaseMediaPlayers();
    }

    /**
     * Synchronized on the activity, the same lock stopRecordingAndSave uses. Each player is
     * stopped, released and nulled, so a second call skips it.
     */
    private synchronized void releaseMediaPlayers() {
        if(videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
        }
        if(outgoingPlayer != null) {
            outgoingPlayer.stop();
            outgoingPlayer.release();
            outgoingPlayer = null;
        }
        if(audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        if(siblingsPlayer != null) {
            siblingsPlayer.stop();
            siblingsPlayer.release();
            siblingsPlayer = null;
        }
        // A recording still running holds the camera: it is stopped and saved before the camera
        // is released, here or by the stop thread that holds the same lock.
        if(isRecording) stopRecordingAndSave();
        if(camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean showRationale;
        AppLog.debug(TAG, "grantResults Length = " + grantResults.length);

        switch (requestCode){
            case cameraPermissionRequest:

                // Only the first result, the camera when requested in requiredPermissions' order,
                // decides whether the camera opens and ringing starts.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openFrontCamera();
                    showCallOutView();
                } else {
                    // Rationale checks exist only from API 23. On older versions a denial shows
                    // nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA);

                        boolean showRationaleMic = shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO);

                        // shouldShowRequestPermissionRationale is false after a permanent denial
                        // as well as before the first request. ALERT_NUM 1 covers the camera, 0
                        // the microphone.
                        if (!showRationale) {
                            Intent intent = new Intent(getApplicationContext(), DialogAlert.class);
                            intent.putExtra("ALERT_NUM", 1);
                            startActivity(intent);
                        } else if (!showRationaleMic) {
                            Intent intent = new Intent(getApplicationContext(), DialogAlert.class);
                            intent.putExtra("ALERT_NUM", 0);
                            startActivity(intent);
                        }
                    }
                }
                break;
            default:
                // Other request codes go to the FragmentActivity handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    protected void onRestart() {
        super.onRestart();
        AppLog.debug(TAG, "onRestart");
    }

    public void onResume(){
        super.onResume();
        AppLog.debug(TAG, "onResume");

        // The application object, cast to BaseApplication.
        app = (BaseApplication) getApplicationContext();

        // A connected call kept its media through the pause; only a ringing call rings again.
        if(connectLayout.getVisibility() == View.VISIBLE) return;
        openFrontCamera();
        showCallOutView();
    }

    protected void onStop() {
        super.onStop();
        AppLog.debug(TAG, "onStop");
    }

    /**
     * Runs on every resume while ringing. It loads the record setting, starts the looping ring
     * tone, picks the episode file and opens the first front-facing camera. With no camera, or a
     * single camera that does not face front, the self preview is hidden and camera stays null.
     */
    private void openFrontCamera() {
        // The record flag is read fresh each ringing resume, defaulting to false, and
        // onCallAnswered reads it from CallStateHolder.
        CallStateHolder.getInstance().setRecordEnabled(recordPrefs.getBoolean("record_status", false));

        // The ring tone is looked up by the name "outgoing" in the raw resources at run time.
        outgoingPlayer = MediaPlayer.create(this,
                getResources().getIdentifier("outgoing", "raw", getPackageName()));
        // Loops until onCallAnswered or releaseMediaPlayers stops it.
        outgoingPlayer.setLooping(true);
        outgoingPlayer.start();

        // Choose Call File Depending on choose_santa_preference
        chooseEpisodeFile();

        int cameraCount = Camera.getNumberOfCameras();

        if(cameraCount == 0) {
            selfPreviewView.setVisibility(View.GONE);
        } else {
            // With one camera, only camera 0 is checked, and the method returns whether or not it
            // faces front.
            if(cameraCount == 1) {
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(0, cameraInfo);
                if(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT){
                    frontCameraId = 0;
                    // A failed open is only printed. camera stays null while the preview view
                    // remains visible.
                    try {
                        camera = Camera.open(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppLog.info(TAG, "Camera Facing Front");
                } else {
                    selfPreviewView.setVisibility(View.GONE);
                }
                return;
            }

            // Uses the first front-facing camera found. For example, with [back, front],
            // frontCameraId becomes 1. toggleRecording reopens this id for recording.
            for (int i = 0; i < cameraCount; i++) {
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT){
                    frontCameraId = i;
                    try {
                        camera = Camera.open(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
    }

    private void scheduleAnswer() {
        // Answer after a random delay of 3 to 11 seconds
        int delayMillis = new Random().nextInt(8000) + 3000;
        // A new main-thread Handler whose runnable is never removed. onCallAnswered's null check
        // decides whether it does anything.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        onCallAnswered();
                    }
                },
                delayMillis);
    }

    /**
     * Returns the delay at index EPISODE_KEY for the chosen Santa. For example, Santa 1 with key 5
     * gives britishEpisodeDelays[5]. Returns 0, so the Timer fires at once, when the key is out of
     * range or the choice is neither 0 nor 1.
     */
    private int getDelayTime() {
        int delayTime = 0;

        if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            for (int i = 0; i < originalEpisodeDelays.length; i++) {
                if (PreferenceStore.getInt(this, "EPISODE_KEY") == i) {
                    delayTime = originalEpisodeDelays[i];
                }
            }
        } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            for (int i = 0; i < britishEpisodeDelays.length; i++) {
                if (PreferenceStore.getInt(this, "EPISODE_KEY") == i) {
                    delayTime = britishEpisodeDelays[i];
                }
            }
        }
        return delayTime;
    }

    private void playRandomGreeting(){
        int audioCode;
        int audioCodeDelay = 1600;

        // Math.random() is below 1, so this yields 0 to 3. For example, 0.73 × 4 = 2.92 gives 2.
        // Both greeting arrays need at least four entries.
        audioCode = (int) (Math.random() * 4);

        if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0) {
            playAssetAudio(originalSoundFiles[audioCode] + ".m4a");
        } else if (PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1) {
            playAssetAudio(britishSoundFiles[audioCode] + ".m4a");
            // The British greetings get 2300 ms before the name clip instead of 1600, counted from
            // when the greeting is scheduled.
            audioCodeDelay = 2300;
        }

        // The Timer running this task is cancelled (its task still completes) before greetingTimer
        // holds the new one, which cancelTimer then reaches.
        cancelTimer();
        greetingTimer = new Timer();
        greetingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                playNameAudio();
            }
        }, audioCodeDelay);
    }

    void loadVideoMetadata() {
        try {
            // Reads the size from the packaged asset. For episodes whose video is in getFilesDir,
            // openFd throws unless an asset of the same name exists, and the size stays unchanged.
            AssetFileDescriptor afd = getAssets().openFd(videoFileName);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.release();
            afd.close();

            // A missing metadata key gives null, and parseFloat then throws, which the catch logs.
            videoHeight = Float.parseFloat(height);
            videoWidth = Float.parseFloat(width);

            AppLog.debug(TAG, "videoWidth : " + videoWidth + ", videoHeight : " + videoHeight);
        } catch (Exception e) {
            AppLog.debug(TAG, "Error : " + e.getMessage());
        }
    }

    void configureTextureView(int textureViewWidth,int textureViewHeight) {
        AppLog.debug(TAG, "textureViewWidth : " + textureViewWidth + ", textureViewHeight : " + textureViewHeight);
        int pivotPointX = textureViewWidth / 2;
        int pivotPointY = textureViewHeight / 2;
        float sFactor = 1.4f;
        Matrix txform = new Matrix();
        // Stretches only the x axis by 1.4 around the centre. For a width of 1000, the pivot is
        // 500 and content spans −200 to 1200, so 200 px are cut from each side.
        txform.setScale(sFactor, 1f, pivotPointX, pivotPointY);
        textureView.setTransform(txform);
        // Pins the view at its current measured pixel size with new LinearLayout parameters.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textureViewWidth, textureViewHeight);
        textureView.setLayoutParams(lp);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_APP_SWITCH:
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    // endCall already finishes the activity. Releasing here frees the players and
                    // camera at once instead of waiting for onDestroy.
                    endCall();
                    releaseMediaPlayers();
                }
                break;
        }
        // Returning true consumes every key, volume keys included, so none reaches the default
        // handling. Back, Home and App Switch end the call first, once, on their key-up.
        return true;
    }
}
