/*
 * Drives whole calls through the real activities under Robolectric: the main screen's buttons, the
 * record prompt, the incoming call and the call out, ending with the recording row saved to the
 * database. setUp installs two cameras, a 720p profile and a media-player provider, and every
 * player created is collected so playing() can list the started sources in creation order. start
 * follows the intent an activity fired, surfaceReady stands in for the video surface, and waitFor
 * idles the main looper while the call's real-time timers run. recordedFile gives the recorder's
 * file 8 s of metadata and a frame, and assertSaved checks the row built from them.
 */
package com.fenvotec.videocallsanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.videocallsanta.Data.database.DatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogAlert;
import com.fenvotec.videocallsanta.Popup.DialogTurnRecord;
import com.fenvotec.videocallsanta.state.ActivityNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The incoming call, the call out and the record prompt, with Robolectric's camera and media stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets playing() iterate while the create listener is still adding
     * players.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // A device with a back camera 0 and a front camera 1, recording 720p on the back one's profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Only camera 0 gets a profile: 720p MPEG-4, H.264 at 4000000 bit/s and 30 fps, 1280×720,
        // AAC at 96000 bit/s, 44100 Hz, one channel. The 1280 and 720 match the size that
        // recordedFile reports.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // Players name their source: raw resource, file path, or the asset an opened descriptor holds.
        // Any source plays for a minute, except a file that is not on the device.
        DataSource.setFileDescriptorTransform(CallsTest::assetName);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // A file URL is turned back into its path, so the existence check below also covers
            // names that are played by URL.
            String s = source(ds).startsWith("file:") ? Uri.parse(source(ds)).getPath() : source(ds);
            // Only an absolute path can be missing, so raw resources and asset names always get a
            // minute of media. The null result is what leaves an undownloaded name unplayed in
            // aNameNeverChosenOrNotDownloadedLeavesTheCallsRunning.
            return s.startsWith("/") && !new File(s).exists() ? null : new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Episode 0 is why the plain calls expect santa_ep00.mp4 and no_name_00.m4a.
        PreferenceStore.putInt(app, "EPISODE_KEY", 0);
        // The navigator is a process-wide singleton whose values can outlast a test, so each test
        // resets the screen and tab.
        ActivityNavigator.getInstance().setScreen(0);
        ActivityNavigator.getInstance().selectTab(0);
    }

    @Test
    @Config(shadows = ScaledFrameRetriever.class)
    public void incomingCallRecordsThroughThePromptPlaysEpisodeGreetingAndNameAndIsListedInMain() throws Exception {
        // With episode 5 and the British Santa, the video is read from the files folder as
        // british_ep05.mp4 and the name from anna_British.m4a. Both files are real asset bytes
        // copied there.
        PreferenceStore.putString(app, app.getString(R.string.choose_childs_name), "Anna");
        PreferenceStore.putInt(app, "EPISODE_KEY", 5);
        copyAsset("british_ep00.mp4", "british_ep05.mp4");
        copyAsset("british_greeting_1.m4a", "anna_British.m4a");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_santa_british).performClick();
        main.findViewById(R.id.main_ringtone_silentnight).performClick();
        main.findViewById(R.id.main_incoming_call).performClick();
        // The intent that main fired is passed on, so the call receives whatever main put into it.
        ActivityController<F4_CallActivity> controller = Robolectric.buildActivity(F4_CallActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        F4_CallActivity call = controller.get();
        // The ringtone chosen on main is already playing before the prompt is answered.
        assertEquals(List.of(raw("silentnight")), playing());

        Activity prompt = start(call, DialogTurnRecord.class);
        prompt.findViewById(R.id.btn_turnrecord_record).performClick();
        assertTrue(prompt.isFinishing());
        // Pausing and resuming the call stands for it coming back to the front once the prompt has
        // closed.
        controller.pause().resume();
        call.findViewById(R.id.btn_ring_answer).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_connect_call).getVisibility());
        // Lets the work posted by the answer run, so the camera is open and recording before
        // recordedFile checks it.
        shadowOf(Looper.getMainLooper()).idle();
        String path = recordedFile(call.recorder);
        surfaceReady(call);
        // A British episode stored in the files folder plays by absolute path, not by asset name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(file("british_ep05.mp4")), playing());
        waitFor(() -> playing().size() == 2);
        // The greeting is one of four assets, so only its pattern is checked; on failure the
        // message prints the name that actually played.
        assertTrue(playing().get(1), playing().get(1).matches("british_greeting_[1-4]\\.m4a"));
        waitFor(() -> playing().size() == 3);
        // The name file plays by file URL, unlike the episode, which plays by path.
        assertEquals(Uri.fromFile(new File(app.getFilesDir(), "anna_British.m4a")).toString(), playing().get(2));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        call.findViewById(R.id.btn_connect_end).performClick();
        assertTrue(call.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        assertSaved(path, "Anna");
        // A fresh main screen reads the saved rows, and its list shows the title stored in the
        // database.
        Activity after = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = after.findViewById(R.id.main_recordings);
        View rowView = list.getAdapter().getView(0, null, list);
        assertEquals("Anna", ((TextView) rowView.findViewById(R.id.list_title)).getText().toString());
    }

    @Test
    @Config(shadows = ScaledFrameRetriever.class)
    public void callOutRecordsThroughThePromptIsAnsweredByItselfAndPlaysTheGroupAudio() throws Exception {
        // The group audio is group_brothers.m4a rather than a per-child file; greeting_1.m4a only
        // supplies real bytes for it.
        PreferenceStore.putString(app, app.getString(R.string.choose_childs_name), "Brothers");
        copyAsset("greeting_1.m4a", "group_brothers.m4a");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_call_out).performClick();
        // For the call out, main shows the prompt first, and the prompt itself starts the call
        // after Record is pressed.
        Activity prompt = start(main, DialogTurnRecord.class);
        prompt.findViewById(R.id.btn_turnrecord_record).performClick();
        F4_CallOutActivity call = (F4_CallOutActivity) start(prompt, F4_CallOutActivity.class);

        assertEquals(List.of(raw("outgoing")), playing());
        answeredByItself(call);
        String path = recordedFile(call.mediaRecorder);
        surfaceReady(call);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The original Santa's episode plays from the assets, so it appears under its asset name.
        assertEquals(List.of("santa_ep00.mp4"), playing());
        waitFor(() -> playing().size() == 2);
        // The second player started is the group file, taken by path from the files folder.
        assertEquals(file("group_brothers.m4a"), playing().get(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        call.findViewById(R.id.btn_connect_end).performClick();
        assertSaved(path, "Brothers");
    }

    @Test
    public void callOutAfterNoThanksPlaysTheEpisodesOwnSoundWithoutName() throws Exception {
        // With "None" as the name, the episode's own no_name audio plays after the video.
        PreferenceStore.putString(app, app.getString(R.string.choose_childs_name), "None");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        main.findViewById(R.id.main_call_out).performClick();
        Activity prompt = start(main, DialogTurnRecord.class);
        prompt.findViewById(R.id.btn_turnrecord_nothanks).performClick();
        assertTrue(prompt.isFinishing());
        // After No thanks the prompt only finishes, and main starts the call out once it resumes.
        controller.pause().resume();
        F4_CallOutActivity call = (F4_CallOutActivity) start(main, F4_CallOutActivity.class);

        answeredByItself(call);
        // Recording was declined, so the recorder never leaves its initial state.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(call.mediaRecorder).getState());
        surfaceReady(call);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> playing().size() == 2);
        assertEquals(List.of("santa_ep00.mp4", "no_name_00.m4a"), playing());
    }

    @Test
    public void deniedPermissionsOpenTheAlertForTheMissingOne() {
        // No permissions are granted in this test, so pressing Record leads to a permission
        // request, which deny then answers.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_call_out).performClick();
        Activity prompt = start(main, DialogTurnRecord.class);
        prompt.findViewById(R.id.btn_turnrecord_record).performClick();
        deny(prompt);
        Activity alert = start(prompt, DialogAlert.class);
        // With both permissions denied, the alert shows the second entry of alert_messages.
        assertEquals(app.getResources().getStringArray(R.array.alert_messages)[1],
                ((TextView) alert.findViewById(R.id.txt_alert_message)).getText().toString());
        alert.findViewById(R.id.btn_alert_close).performClick();
        assertTrue(alert.isFinishing());

        // Recording is now on. The camera may be asked again, the microphone may not: the alert names the microphone.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The incoming call asks for permissions only once it is answered, so deny follows the
        // answer click.
        main.findViewById(R.id.main_incoming_call).performClick();
        Activity call = start(main, F4_CallActivity.class);
        call.findViewById(R.id.btn_ring_answer).performClick();
        deny(call);
        alert = start(call, DialogAlert.class);
        assertEquals(app.getResources().getStringArray(R.array.alert_messages)[0],
                ((TextView) alert.findViewById(R.id.txt_alert_message)).getText().toString());
    }

    @Test
    public void promptsDontShowBoxKeepsItAwayAndDeclineReturnsToMain() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_incoming_call).performClick();
        F4_CallActivity call = (F4_CallActivity) start(main, F4_CallActivity.class);
        Activity prompt = start(call, DialogTurnRecord.class);
        // The toggle is tapped before the prompt is closed, so the don't-show choice is set first.
        prompt.findViewById(R.id.tgg_call_record_popup).performClick();
        prompt.findViewById(R.id.btn_turnrecord_close).performClick();
        assertTrue(prompt.isFinishing());
        call.findViewById(R.id.btn_ring_decline).performClick();
        assertTrue(call.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.main_incoming_call).performClick();
        // No prompt is fired for the second call, and the call out then goes straight to its
        // activity. The choice therefore lasts beyond one call and covers both call types.
        F4_CallActivity second = (F4_CallActivity) start(main, F4_CallActivity.class);
        assertEquals(null, shadowOf(second).getNextStartedActivity());
        main.findViewById(R.id.main_call_out).performClick();
        assertEquals(F4_CallOutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backPressedWhileRingingEndsEachCallOnceAndRecordsNothing() {
        // Recording is on, yet a call ended while still ringing never shows the recording mark.
        recordOn();
        for (Class<? extends Activity> type : List.of(F4_CallActivity.class, F4_CallOutActivity.class)) {
            Activity call = Robolectric.buildActivity(type).setup().get();
            // Sends key down then key up, as a real back press does; the second
            // getNextStartedActivity check shows that main was started only once.
            call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
            assertEquals(null, shadowOf(call).getNextStartedActivity());
            assertEquals(View.GONE, call.findViewById(R.id.img_call_rec).getVisibility());
        }
    }

    @Test
    public void aPausedCallGoesOnRecordingWithoutRingingAndTheCallOutIsAnsweredOnce() {
        recordOn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<F4_CallActivity> in = Robolectric.buildActivity(F4_CallActivity.class).setup();
        in.get().findViewById(R.id.btn_ring_answer).performClick();
        surfaceReady(in.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Pause and resume after answering must keep the episode and the recording going, without
        // restarting the raw standard sound.
        in.pause().resume();
        assertTrue(playing().contains("santa_ep00.mp4"));
        assertFalse(playing().contains(raw("standard")));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(in.get().recorder).getState());
        in.pause().stop().destroy();

        // Paused and resumed while ringing, the call out has two answers pending.
        players.clear();
        ActivityController<F4_CallOutActivity> out = Robolectric.buildActivity(F4_CallOutActivity.class).setup();
        out.pause().resume();
        answeredByItself(out.get());
        surfaceReady(out.get());
        // 11 s is the longest self-answer time that answeredByItself allows, so any pending answer
        // has fired before the second pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        out.pause().resume();
        assertTrue(playing().contains("santa_ep00.mp4"));
        // The outgoing ring must not be playing again after the second pause.
        assertFalse(playing().contains(raw("outgoing")));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(out.get().mediaRecorder).getState());
        out.pause().stop().destroy();
    }

    @Test
    public void aNameNeverChosenOrNotDownloadedLeavesTheCallsRunning() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on other threads would not fail the test by themselves, so they are
        // collected here and checked at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // No name stored: both calls play the episode's own sound, as for "None".
        F4_CallActivity in = Robolectric.buildActivity(F4_CallActivity.class).setup().get();
        in.findViewById(R.id.btn_ring_answer).performClick();
        surfaceReady(in);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> playing().size() == 2);
        assertEquals(List.of("santa_ep00.mp4", "no_name_00.m4a"), playing());
        // Cleared so each part of the test sees only its own call's players.
        players.clear();
        F4_CallOutActivity out = Robolectric.buildActivity(F4_CallOutActivity.class).setup().get();
        answeredByItself(out);
        surfaceReady(out);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> playing().size() == 2);
        assertEquals(List.of("santa_ep00.mp4", "no_name_00.m4a"), playing());

        // Anna is chosen but her audio is not on the device: the greeting plays, the name is skipped.
        PreferenceStore.putString(app, app.getString(R.string.choose_childs_name), "Anna");
        players.clear();
        in = Robolectric.buildActivity(F4_CallActivity.class).setup().get();
        in.findViewById(R.id.btn_ring_answer).performClick();
        surfaceReady(in);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Waits until a fourth player has been created, then gives a failure on another thread 200
        // ms to reach the handler before the handler is removed.
        waitFor(() -> players.size() == 4);
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
        // Two started players mean the missing name was skipped rather than ending the call.
        assertEquals(2, playing().size());
    }

    @Test
    @Config(shadows = PermissionCamera.class)
    public void aPhoneWithOnlyAFrontCameraRingsWithoutCameraPermissionAndCallsRecordWithTheFrontOne() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
        // With only a front camera and no camera permission, PermissionCamera makes every open
        // fail, and both calls must still set up and tear down without throwing.
        Robolectric.buildActivity(F4_CallActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(F4_CallOutActivity.class).setup().pause().stop().destroy();

        // A phone with back cameras 0 and 1 and the front one 2, recording permitted.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(2, front);
        recordOn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        F4_CallActivity in = Robolectric.buildActivity(F4_CallActivity.class).setup().get();
        in.findViewById(R.id.btn_ring_answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The front camera is chosen by facing, not by id: here it is camera 2, while in setUp it
        // is camera 1.
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        F4_CallOutActivity out = Robolectric.buildActivity(F4_CallOutActivity.class).setup().get();
        answeredByItself(out);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(out.mediaRecorder).getState());
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
    }

    private void recordOn() {
        // Turns recording on without the prompt, and commit() writes synchronously, so the flag is
        // stored before the next activity starts.
        app.getSharedPreferences(app.getString(R.string.record_preference), 0).edit().putBoolean("record_status", true).commit();
    }

    /** A camera opens only with the camera permission, as on a device. */
    @Implements(Camera.class)
    public static class PermissionCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    /** Santa answers a call out 3 to 11 s after it starts ringing. */
    private static void answeredByItself(Activity call) {
        // Polls in 100 ms steps. If the connect layout appears on the 31st step, ringing is 3100
        // and passes; past 11000 the loop fails instead of spinning forever.
        int ringing = 0;
        while (call.findViewById(R.id.layout_connect_call).getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ringing += 100;
            assertTrue(ringing <= 11000);
        }
        assertTrue(ringing >= 3000);
        assertEquals(View.GONE, call.findViewById(R.id.layout_call_out).getVisibility());
    }

    /** Checks that the front camera records into the files folder, and gives the recorder what the device's decoder would read from that file. */
    private String recordedFile(MediaRecorder mediaRecorder) {
        ShadowMediaRecorder recorder = shadowOf(mediaRecorder);
        // Camera 1 is the front camera set up in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        String path = recorder.getOutputPath();
        // The recording must be in the files folder, because assertSaved rebuilds the path from
        // the files folder and the stored file name.
        assertTrue(path, path.startsWith(app.getFilesDir() + "/"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // 8000 ms becomes the recordSec of 8 that assertSaved expects.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        // The frame is registered only for 4000000 µs, which is half of the 8 s, and only at
        // 96×96.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), 4000000L, 96, 96,
                Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        return path;
    }

    /** Waits for the row the call saves when it stops recording: file, title, date, 8 s long, thumbnail. */
    private void assertSaved(String path, String title) throws InterruptedException {
        DatabaseHelper db = new DatabaseHelper(app);
        // The row can appear after the end click returns, so the count is polled until exactly one
        // row exists.
        waitFor(() -> count(db) == 1);
        try (Cursor row = db.getReadableDatabase().query("record", null, null, null, null, null, null)) {
            row.moveToFirst();
            // recordFile holds the name relative to the files folder, so joining the two must give
            // the recorder's path.
            assertEquals(path, app.getFilesDir() + "/" + row.getString(row.getColumnIndexOrThrow("recordFile")));
            assertEquals(title, row.getString(row.getColumnIndexOrThrow("recordTitle")));
            // Only the yyyy-mm-dd shape of the date is checked, because its value depends on the
            // day the test runs.
            assertTrue(row.getString(row.getColumnIndexOrThrow("recordDate")).matches("\\d{4}-\\d\\d-\\d\\d"));
            assertEquals(8, row.getInt(row.getColumnIndexOrThrow("recordSec")));
            assertTrue(row.getBlob(row.getColumnIndexOrThrow("recordThumbnail")).length > 0);
        }
    }

    /** ThumbnailUtils asks for a scaled frame with bitmap options, which Robolectric's retriever lacks. */
    @Implements(MediaMetadataRetriever.class)
    public static class ScaledFrameRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                MediaMetadataRetriever.BitmapParams params) {
            // Forwards to the four-argument overload, dropping params, so frames added with
            // addScaledFrame are found.
            return getScaledFrameAtTime(timeUs, option, width, height);
        }
    }

    /** Answers the last permission request: all denied. */
    private static void deny(Activity activity) {
        // Reuses the request's own permissions and request code, so the activity treats the denial
        // as the answer to its request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    }

    /** Starts the activity the given one asked for, checking its class. */
    private static Activity start(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built with the fired intent, so the new activity receives that intent's extras and
        // action.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The GPU has made the call's video surface (TextureView has none under Robolectric). */
    private static void surfaceReady(Activity call) {
        TextureView view = call.findViewById(R.id.view_connect_textureView);
        // Calls the activity's own listener directly, with a surface 720 wide and 1280 high.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
    }

    private List<String> playing() {
        List<String> sources = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            // Only STARTED players count, so stopped, paused and merely prepared ones are left
            // out; the order is that of creation.
            if (p.getState() == ShadowMediaPlayer.State.STARTED) {
                sources.add(source(p.getDataSource()));
            }
        }
        return sources;
    }

    private String raw(String name) {
        return "android.resource://" + app.getPackageName() + "/" + app.getResources().getIdentifier(name, "raw", app.getPackageName());
    }

    private String file(String name) {
        // The absolute path of a file in the files folder, which is the form in which episodes and
        // group audio from there are compared.
        return app.getFilesDir().getAbsoluteFile() + "/" + name;
    }

    private void copyAsset(String asset, String fileName) throws IOException {
        // The source path is relative to the test's working directory, and Files.copy without
        // options throws FileAlreadyExistsException if the target already exists.
        Files.copy(new File("src/main/assets", asset).toPath(), new File(app.getFilesDir(), fileName).toPath());
    }

    private static int count(DatabaseHelper db) {
        try (Cursor c = db.getReadableDatabase().query("record", null, null, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Idles the main looper until the condition holds; the call's voice timers run in real time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails after 10 s. Each round idles the main looper so that work posted by the timers
        // runs, then sleeps 20 ms to let real time pass.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String source(DataSource ds) {
        // Reads DataSource's private dataSource field by reflection, which holds the path, URI
        // string or transformed asset name the player was given.
        return ReflectionHelpers.getField(ds, "dataSource");
    }

    /** The name of the asset whose bytes the descriptor holds from the offset on. */
    private static String assetName(FileDescriptor fd, long offset) {
        try {
            // For each asset, reads as many bytes from the offset as that asset file holds, and
            // returns the first asset whose whole content matches.
            FileChannel channel = new FileInputStream(fd).getChannel();
            for (File f : new File("src/main/assets").listFiles()) {
                ByteBuffer bytes = ByteBuffer.allocate((int) f.length());
                channel.read(bytes, offset);
                // Directories are read too, but isFile rejects them before any comparison.
                if (f.isFile() && Arrays.equals(Files.readAllBytes(f.toPath()), bytes.array())) {
                    return f.getName();
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // When nothing matches, the descriptor@offset text is returned, so an unexpected source
        // still shows in playing().
        return fd + "@" + offset;
    }
}
