/*
 * Drives PopupQuality end to end under Robolectric. Each test builds the intent a recordings row
 * would send, clicks a view button, a quality button and next, then idles the main looper while
 * ffmpeg renders on another thread. record makes the input clip with the host ffmpeg, and opening
 * stores its path and duration in VideoInfo and sets the F12_ extras. finished waits for the popup
 * to close itself and returns whatever activity it started, and probe then checks the output file.
 * Premium is set in AppConfig before each popup is built, because it decides whether high quality
 * renders or opens DialogPremium.
 */
package com.fenvotec.videocallsanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.fenvotec.videocallsanta.Alarm.VideoInfo;
import com.fenvotec.videocallsanta.Popup.DialogPremium;
import com.fenvotec.videocallsanta.Popup.DialogSelectShare;
import com.fenvotec.videocallsanta.Popup.PopupQuality;
import com.fenvotec.videocallsanta.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * A recording chosen in the main screen's recordings list, rendered by PopupQuality through the
 * mobile-ffmpeg stand-in (Debian's ffmpeg) with episode 0's video, then shared.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric refuses permissions until they are granted, so both storage permissions are
        // granted before any activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void recordingRendersInBothViewsAtTheQualitysSizeAndIsShared() throws Exception {
        // Premium comes first: without it, high quality opens DialogPremium instead of rendering,
        // as the third test shows.
        AppConfig.getInstance(app).setPremiumPurchased("YES");
        Intent open = record("20241224_santa_call.mp4", 2, 10);

        // The first render copies episode 0's video from assets; the second finds it in files.
        File single = downloaded(render(open, R.id.singleview_radio_btn, R.id.high_radio_btn));
        // The output name is the recording's name with a view letter (s single, d double) and a
        // quality letter (h high, l low) in front.
        assertEquals("s_h_20241224_santa_call.mp4", single.getName());
        // The 240x320 input comes out as 540x960 for single view at high quality, and the audio
        // stream is kept.
        assertEquals("video,540,960\naudio", probe(single));

        // The same intent is used again, so only the view and the quality differ from the first
        // render.
        Intent share = render(open, R.id.doubleview_radio_btn, R.id.low_radio_btn);
        File doubled = downloaded(share);
        assertEquals("d_l_20241224_santa_call.mp4", doubled.getName());
        assertEquals("video,180,160\naudio", probe(doubled));

        // The share popup is built from the intent PopupQuality started, so its QUALITY_FILE_NAME
        // extra decides what is shared.
        DialogSelectShare dialog = Robolectric.buildActivity(DialogSelectShare.class, share).setup().get();
        dialog.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // Without the read-grant flag, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The render is handed out through the FileProvider's renders path, not as a file URI.
        assertEquals("content://com.fenvotec.videocallsanta.fileprovider/renders/" + doubled.getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        dialog.findViewById(R.id.btn_share_close).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cancellingTheRenderClosesThePopupWithoutSharing() throws Exception {
        AppConfig.getInstance(app).setPremiumPurchased("NO");
        // 600 s at 1 fps gives a render long enough to cancel partway, and the low frame rate
        // keeps the input quick to make.
        PopupQuality popup = start(record("long_santa_call.mp4", 600, 1),
                R.id.singleview_radio_btn, R.id.medium_radio_btn);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TextView message = progress.findViewById(android.R.id.message);
        // A trailing % means progress has been reported; if the popup finished first, the render
        // ended too soon for the cancel to test anything.
        waitFor(() -> message.getText().toString().endsWith("%") || popup.isFinishing());
        assertFalse(popup.isFinishing());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling still closes the popup, but it starts no activity, so no share popup follows.
        assertNull(finished(popup));
        assertFalse(progress.isShowing());
    }

    @Test
    public void highQualityWithoutPremiumOffersPremiumInstead() {
        AppConfig.getInstance(app).setPremiumPurchased("NO");
        // No recording file is made, because the premium check happens on the radio click, before
        // any render.
        PopupQuality popup = Robolectric.buildActivity(PopupQuality.class, opening("a.mp4", 2)).setup().get();
        popup.findViewById(R.id.high_radio_btn).performClick();
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(DialogPremium.class.getName(), next.getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    /** Makes a recording (video and sound) in the files folder, as a call saves it. */
    private Intent record(String name, int seconds, int fps) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // The host ffmpeg makes a 240x320 test pattern and an 8 kHz sine tone of the given length;
        // -shortest ends the file with the shorter stream.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=size=240x320:rate=" + fps + ":duration=" + seconds,
                "-f", "lavfi", "-i", "sine=sample_rate=8000:duration=" + seconds,
                "-c:v", "mpeg4", "-c:a", "aac", "-b:a", "16k", "-shortest", file.getPath());
        return opening(name, seconds);
    }

    /** What the recordings list does for a row of episode 0. */
    private Intent opening(String name, int seconds) {
        // VideoInfo holds the full path and the duration, while the extras carry only bare file
        // names and send the duration as a string.
        VideoInfo.set(app, app.getFilesDir() + "/" + name, seconds);
        return new Intent(app, PopupQuality.class)
                .putExtra("F12_FILE_NAME", "santa_ep00.mp4")
                .putExtra("F12_REC_FILE_NAME", name)
                .putExtra("F12_FILE_DURATION", String.valueOf(seconds));
    }

    /**
     * Clicks view, quality and then next, so the render starts on the last click; callers wait on
     * it through finished or waitFor.
     */
    private PopupQuality start(Intent open, int view, int quality) {
        PopupQuality popup = Robolectric.buildActivity(PopupQuality.class, open).setup().get();
        popup.findViewById(view).performClick();
        popup.findViewById(quality).performClick();
        popup.findViewById(R.id.btn_quality_next).performClick();
        return popup;
    }

    /** Renders and answers the share popup's intent. */
    private Intent render(Intent open, int view, int quality) throws Exception {
        Intent share = finished(start(open, view, quality));
        assertEquals(DialogSelectShare.class.getName(), share.getComponent().getClassName());
        return share;
    }

    /** Waits until the popup has closed itself; answers the activity it started then. */
    private Intent finished(PopupQuality popup) throws Exception {
        waitFor(popup::isFinishing);
        // This is null when the popup closed without starting anything, as after a cancel.
        return shadowOf(popup).getNextStartedActivity();
    }

    private File downloaded(Intent share) {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                share.getStringExtra("QUALITY_FILE_NAME"));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The 60 s cap makes a render that never ends fail with "timed out" instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Robolectric's main looper runs posted work only when idled; without this, callbacks
            // posted from the render thread never run and the condition never changes.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stream types and video size; the whole file must also decode without an error. */
    private static String probe(File video) throws Exception {
        // With -v error and the null muxer, ffmpeg prints only decode errors, so any output fails
        // the test.
        assertEquals("", run("ffmpeg", "-v", "error", "-i", video.getPath(), "-f", "null", "-"));
        // csv=p=0 prints one line per stream, with width and height for video only, e.g.
        // "video,540,960" then "audio".
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height",
                "-of", "csv=p=0", video.getPath()).trim();
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into stdout so that one read drains both and the process cannot stall
        // on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is used as the failure message, so a nonzero exit shows ffmpeg's own error.
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
