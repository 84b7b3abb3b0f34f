/*
 * Drives the episode list, the preview screen and their downloads under Robolectric by clicking
 * real views, then reading back bound rows, preferences, toasts and files. setUp points the
 * s3.stub.root property at a fresh temporary folder and resets the static DownloadState fields,
 * which every test shares, so no flag or position carries over between tests. serve places an
 * object in that folder; until it does, the preview's fetches end in "File Error". openList,
 * relayout, row and image build the list and read its rows; preview, selectAndDownload and
 * awaitFetchErrors run the preview and poll the main looper until background work has ended.
 */
package com.fenvotec.videocallsanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvotec.videocallsanta.Data.database.PurchaseDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogPreview;
import com.fenvotec.videocallsanta.download.DownloadState;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class EpisodesTest {

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so objects served in
     * one test never exist in the next.
     */
    @Rule
    public TemporaryFolder s3 = new TemporaryFolder();

    /**
     * Set afresh in setUp and used for the files directory, preferences and intents.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any activity starts, so every download in the test reads objects from this
        // test's folder, as serve and the download tests show.
        System.setProperty("s3.stub.root", s3.getRoot().getPath());
        DownloadState.downloading = false;
        // 999 is the value a finished download leaves, as the last test notes, so each test starts
        // as if no download had run.
        DownloadState.currentPosition = 999;
        DownloadState.downloadType = "";
    }

    /** Puts a copy of the set's episode-0 video in the stand-in's bucket as episode's object. */
    private void serve(String set, String episode) throws Exception {
        // Both sets share the santa-previews prefix; for example, serve("british", "british_ep02")
        // writes santa-previews/british_ep02.mp4 with the bytes of
        // src/main/assets/british_ep00.mp4.
        File object = new File(s3.getRoot(), "santa-previews/" + episode + ".mp4");
        // The prefix folder does not exist in a fresh TemporaryFolder, and the copy would fail
        // without it.
        object.getParentFile().mkdirs();
        // The asset path is relative, so the tests must run with the module root as the working
        // directory; REPLACE_EXISTING lets one test serve the same episode twice.
        Files.copy(new File("src/main/assets/" + set + "_ep00.mp4").toPath(), object.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private Activity main() {
        // setup runs create, start and resume, so the main screen's views can be clicked at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the list from the main screen, laid out tall enough to bind every row. */
    private RecyclerView openList(Activity main) {
        main.findViewById(R.id.main_episodes).performClick();
        // Robolectric records the intent instead of starting the activity, so the list is built
        // from that intent to keep any extras the main screen set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(EpisodeActivity.class, intent).setup().get();
        return relayout(list.findViewById(R.id.episode_recyclerview));
    }

    private RecyclerView relayout(RecyclerView rv) {
        // Runs work posted to the main looper, such as adapter updates, before the list is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 480 by 20000 size is tall enough for all 25 rows to be laid out. Without it,
        // findViewHolderForAdapterPosition returns null for rows off screen, and row would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        return rv;
    }

    private View row(RecyclerView rv, int position, int id) {
        // Valid only after relayout; it reads a view from the row's current holder.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private int image(RecyclerView rv, int position, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so assertions can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) row(rv, position, id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a row's PREVIEW button as a finger does; answers the episode of the preview it opens. */
    private int tapPreview(RecyclerView rv, int position) {
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        View button = row.findViewById(R.id.episode_preview_btn);
        // Button and row positions in window coordinates are subtracted to get the button's centre
        // in the row's own coordinates. For example, a button at (300, 1210), 100 by 40, in a row
        // at (0, 1200) gives (350, 40).
        int[] at = new int[2], origin = new int[2];
        button.getLocationInWindow(at);
        row.getLocationInWindow(origin);
        float x = at[0] - origin[0] + button.getWidth() / 2f, y = at[1] - origin[1] + button.getHeight() / 2f;
        // DOWN then UP are dispatched to the row rather than clicking the button, so the row's own
        // touch handling has to route the tap to the preview.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        // Lets a click that was posted rather than run at once start its activity before the
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return openedPreview(rv);
    }

    /** The episode of the preview that the list opened last. */
    private int openedPreview(RecyclerView rv) {
        // getNextStartedActivity consumes the intent it returns, so each call sees the next
        // activity started after the previous call.
        Intent intent = shadowOf((Activity) rv.getContext()).getNextStartedActivity();
        assertEquals(DialogPreview.class.getName(), intent.getComponent().getClassName());
        // A missing extra gives -1, which fails the callers' equality checks.
        return intent.getIntExtra("preview", -1);
    }

    private DialogPreview preview(int episode) {
        // Opens the preview directly at an episode, bypassing the list.
        Intent intent = new Intent(app, DialogPreview.class).putExtra("preview", episode);
        return Robolectric.buildActivity(DialogPreview.class, intent).setup().get();
    }

    /** Waits until the preview's own fetches of missing objects have failed ("File Error"). */
    private void awaitFetchErrors(int count) throws Exception {
        // Polls at most 250 times, 20 ms apart (about 5 s), idling the main looper so results
        // posted from background work are delivered. count is the total number of toasts expected
        // so far in the test; for example, the Wi-Fi test waits for 3 after two "Connection Error"
        // toasts.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked even if the loop timed out, so a fetch that never failed shows up as a wrong
        // toast.
        assertEquals("File Error", ShadowToast.getTextOfLatestToast());
    }

    /** Select, then OK on the download prompt; waits for the download to end. */
    private void selectAndDownload(DialogPreview preview) throws Exception {
        preview.findViewById(R.id.preview_selected_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // OK on the prompt closes it and starts the download, which shows the progress view.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_progress).getVisibility());
        // Same 5 s budget as awaitFetchErrors. A download that fails must also clear the flag, or
        // the assertion below fails.
        for (int i = 0; i < 250 && DownloadState.downloading; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(DownloadState.downloading);
    }

    @Test
    public void listShowsEpisodesWithStateIconsAndSelects() throws Exception {
        // An empty file marks episode 4 as downloaded; it is created before the list opens so the
        // rows bind with it, and row 4 then shows no state icon.
        new File(app.getFilesDir(), "santa_ep04.mp4").createNewFile();
        // Stored before the list opens so the rows bind with this purchase.
        PurchaseDatabaseHelper.getInstance(app).setValue("OriginalEpisodes", "episode", "Sleigh Check", "purchased", "1");
        RecyclerView rv = openList(main());

        // Rows cover positions 0 to 24.
        assertEquals(25, rv.getAdapter().getItemCount());
        assertEquals("The Nice List", ((TextView) row(rv, 1, R.id.episode_title)).getText().toString());
        assertEquals("Meet Rudolph, Dasher, Dancer and the rest of the team.",
                ((TextView) row(rv, 2, R.id.episode_text)).getText().toString());
        assertEquals(R.drawable.ep_24, image(rv, 24, R.id.episode_item_thumbnail));
        // Episode 0 and the downloaded episode 4 show no icon; 1 shows free, 5 the download arrow
        // and 6 locked.
        assertEquals(View.GONE, row(rv, 0, R.id.episode_item_state_icon).getVisibility());
        assertEquals(R.drawable.f11_btn_personalize_video_free, image(rv, 1, R.id.episode_item_state_icon));
        assertEquals(View.GONE, row(rv, 4, R.id.episode_item_state_icon).getVisibility());
        assertEquals(R.drawable.btn_personalize_video_download_arrow, image(rv, 5, R.id.episode_item_state_icon));
        assertEquals(R.drawable.f11_btn_personalize_video_locked, image(rv, 6, R.id.episode_item_state_icon));
        assertEquals(View.VISIBLE, row(rv, 24, R.id.episode_item_new_badge).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 23, R.id.change_siblings_btn).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 0, R.id.episode_item_check).getVisibility());

        // A downloaded episode is selected by its thumbnail, and episode 0 always.
        row(rv, 4, R.id.episode_item_thumbnail).performClick();
        assertEquals(4, PreferenceStore.getInt(app, "EPISODE_KEY"));
        // Rebinds after the click so the check marks read below reflect the new selection.
        relayout(rv);
        assertEquals(View.VISIBLE, row(rv, 4, R.id.episode_item_check).getVisibility());
        assertEquals(View.GONE, row(rv, 0, R.id.episode_item_check).getVisibility());
        row(rv, 0, R.id.episode_item_thumbnail).performClick();
        assertEquals(0, PreferenceStore.getInt(app, "EPISODE_KEY"));

        // A row opens the preview at its episode.
        relayout(rv);
        // Two paths open the same preview: the row's button clicked directly, and a finger tap
        // traced through the row.
        row(rv, 7, R.id.episode_item_btn).performClick();
        assertEquals(7, openedPreview(rv));
        relayout(rv);
        assertEquals(7, tapPreview(rv, 7));
    }

    @Test
    public void previewStepsAndDownloadsFromS3ThenSelects() throws Exception {
        DialogPreview preview = preview(1);
        TextView title = preview.findViewById(R.id.preview_title_txt);
        assertEquals("The Nice List", title.getText().toString());
        // Stepping back from episode 1 reaches episode 0 and hides the previous button, since
        // nothing comes before 0.
        preview.findViewById(R.id.preview_popup_previous).performClick();
        assertEquals("Hello from the North Pole", title.getText().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.preview_popup_previous).getVisibility());
        preview.findViewById(R.id.preview_popup_next).performClick();
        assertEquals("The Nice List", title.getText().toString());
        // Nothing is served yet, so the preview's fetches fail.
        awaitFetchErrors(2);

        // Served only after the fetch errors, so the download reads this object.
        serve("santa", "santa_ep01");
        selectAndDownload(preview);
        // After a finished download, the position is the downloaded episode and progress is 100.
        assertEquals(1, DownloadState.currentPosition);
        assertEquals(100, DownloadState.progress);
        File file = new File(app.getFilesDir(), "santa_ep01.mp4");
        // The splash keeps a download that is as long as the catalog says.
        assertEquals(new File("src/main/assets/santa_ep00.mp4").length(), file.length());
        assertEquals(file.length(), EpisodeCatalog.getInstance(app).getFileLength(1));

        // Once the episode is downloaded, select applies at once, with no prompt.
        preview.findViewById(R.id.preview_selected_btn).performClick();
        assertEquals(1, PreferenceStore.getInt(app, "EPISODE_KEY"));
        assertEquals("Selected Episode", ((TextView) preview.findViewById(R.id.preview_selected_txt)).getText().toString());
    }

    @Test
    public void britishSantaDownloadsTheBritishSet() throws Exception {
        Activity main = main();
        // Choosing the British Santa before the list opens makes rows and downloads use british_
        // file names, so british_ep05 hides row 5's icon.
        main.findViewById(R.id.main_santa_british).performClick();
        new File(app.getFilesDir(), "british_ep05.mp4").createNewFile();
        RecyclerView rv = openList(main);
        assertEquals(View.GONE, row(rv, 5, R.id.episode_item_state_icon).getVisibility());
        assertEquals(7, tapPreview(rv, 7));

        DialogPreview preview = preview(2);
        awaitFetchErrors(1);
        serve("british", "british_ep02");
        selectAndDownload(preview);
        assertEquals("british", DownloadState.downloadType);
        assertTrue(new File(app.getFilesDir(), "british_ep02.mp4").exists());
        // The British download writes only the british_ file, never the santa_ one.
        assertFalse(new File(app.getFilesDir(), "santa_ep02.mp4").exists());
    }

    @Test
    public void missingObjectEndsTheDownloadSoAnotherCanStart() throws Exception {
        DialogPreview preview = preview(2);
        awaitFetchErrors(1);
        // With no object served the download fails, yet DownloadState.downloading is cleared and
        // no file is left, so the second download below can start.
        selectAndDownload(preview);
        assertFalse(new File(app.getFilesDir(), "santa_ep02.mp4").exists());

        serve("santa", "santa_ep02");
        selectAndDownload(preview);
        assertTrue(new File(app.getFilesDir(), "santa_ep02.mp4").exists());
    }

    @Test
    public void offlinePreviewShowsOfflineDialogAndDownloadFails() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks are reported disconnected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        serve("santa", "santa_ep01");
        DialogPreview preview = preview(1);
        // The offline dialog shows as soon as the preview opens, even though an object is served.
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offline.isShowing());
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(offline.isShowing());

        preview.findViewById(R.id.preview_selected_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download is refused before any transfer: a toast, the flag cleared and no file.
        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadState.downloading);
        assertFalse(new File(app.getFilesDir(), "santa_ep01.mp4").exists());
    }

    @Test
    public void wifiOnlyDeviceReadsWifiWhenNeededAndReportsNoConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network (a Wi-Fi-only tablet), Wi-Fi off: both downloads tell of no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        EpisodeActivity list = Robolectric.buildActivity(EpisodeActivity.class).setup().get();
        // Shows the list's download prompt for episode 5 directly, with the selection set first.
        list.selectedPosition = 5;
        list.originalDownloadDialogs[5].show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());

        DialogPreview preview = preview(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        preview.findViewById(R.id.preview_selected_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two toasts in total: the list's and the preview's.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());

        // Wi-Fi comes back: the next episode streams instead of showing the offline dialog.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        preview.findViewById(R.id.preview_popup_next).performClick();
        // With Wi-Fi connected, the next episode shows a ProgressDialog instead of the offline
        // dialog; nothing is served, so its fetch fails as the third toast.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        awaitFetchErrors(3);
    }

    @Test
    public void selectButtonIsRedrawnOnResumeAlsoAfterTheOtherSetsDownload() {
        // Choosing Santa 1 makes episode 0's select button draw the selected image once the
        // preview resumes after a full stop and restart.
        PreferenceStore.putInt(app, app.getString(R.string.choose_santa_preference), 1);
        ActivityController<DialogPreview> preview = Robolectric.buildActivity(DialogPreview.class,
                new Intent(app, DialogPreview.class).putExtra("preview", 0)).setup();
        ImageView select = preview.get().findViewById(R.id.preview_selected_btn);
        preview.pause().stop().restart().start().resume();
        assertEquals(R.drawable.f11_btn_personalize_video_select_y, shadowOf(select.getDrawable()).getCreatedFromResId());

        // A download of the original set has ended; its position is reset to 999.
        DownloadState.downloadType = app.getString(R.string.downloading_original);
        // Resuming after the other set's download must still draw the same selected image.
        preview.pause().resume();
        assertEquals(R.drawable.f11_btn_personalize_video_select_y, shadowOf(select.getDrawable()).getCreatedFromResId());
    }
}
