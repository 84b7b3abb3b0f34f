/*
 * Robolectric tests that drive the main screen, the what's-new pager and the ad loading screens by
 * clicking real views and then checking what the app did. They check the intents the activity
 * started, the values left in preferences and the record database, and the counter on AdNetwork.
 * ActivityNavigator is a singleton whose screen, tab and call type live across tests, so setUp
 * puts it back to screen 0 and tab 0 before each one. The helper nextStarted takes the started
 * intents off the activity's queue one at a time, which lets a test check each click on its own.
 */
package com.fenvotec.videocallsanta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenvotec.videocallsanta.Admob.LoadingAfterCallAD;
import com.fenvotec.videocallsanta.Admob.LoadingInterstitialAD;
import com.fenvotec.videocallsanta.Alarm.VideoInfo;
import com.fenvotec.videocallsanta.Data.database.DatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogPremiumVip;
import com.fenvotec.videocallsanta.Popup.DialogTurnRecord;
import com.fenvotec.videocallsanta.Popup.DialogVipPackage;
import com.fenvotec.videocallsanta.Popup.PopupQuality;
import com.fenvotec.videocallsanta.state.ActivityNavigator;
import com.google.android.gms.ads.AdNetwork;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set again before every test from the Robolectric application, so preferences and databases
     * written through it belong to the current test's sandbox.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MainActivity decides on resume what to open from this screen and tab state, so a value
        // left by an earlier test would start an extra screen and break the null checks below.
        ActivityNavigator.getInstance().setScreen(0);
        ActivityNavigator.getInstance().selectTab(0);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call answers one start in
     * order, and null means nothing more was started since the last call.
     */
    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Only the class name is compared, so the intent's extras and flags are not checked here.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two arrays are paired by index: button i must open screens[i], so a new button needs
        // its screen at the same position in the second array.
        int[] buttons = {R.id.main_episodes, R.id.main_name, R.id.main_premium, R.id.main_whats_new};
        Class<?>[] screens = {EpisodeActivity.class, PersonalizeActivity.class, DialogPremiumVip.class, WhatsNewActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Reading the intent after each click, rather than after the loop, makes sure every
            // button started exactly the screen paired with it.
            assertEquals(screens[i].getName(), nextStarted(main));
        }

        main.findViewById(R.id.main_incoming_call).performClick();
        assertEquals(F4_CallActivity.class.getName(), nextStarted(main));
        // An incoming call records call type 1 in the navigator and "IN" under CALL_TYPE; the
        // outgoing call below records 2 and "OUT".
        assertEquals(1, ActivityNavigator.getInstance().getCallType());
        assertEquals("IN", PreferenceStore.getString(app, "CALL_TYPE"));

        main.findViewById(R.id.main_call_out).performClick();
        // With record_status not yet set, the outgoing call first opens the DialogTurnRecord
        // prompt instead of the call screen.
        assertEquals(DialogTurnRecord.class.getName(), nextStarted(main));
        assertEquals(2, ActivityNavigator.getInstance().getCallType());
        assertEquals("OUT", PreferenceStore.getString(app, "CALL_TYPE"));

        // With recording already on, the prompt is skipped.
        app.getSharedPreferences(app.getString(R.string.record_preference), 0).edit().putBoolean("record_status", true).apply();
        main.findViewById(R.id.main_call_out).performClick();
        // The same button now goes straight to F4_CallOutActivity.
        assertEquals(F4_CallOutActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void returningToMainOpensWhatTheLastScreenAskedForOnce() {
        // The controller is kept so the test can pause and resume the same MainActivity, which is
        // when it checks what to open next.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // A first setup with screen 0 and tab 0 starts nothing.
        assertNull(nextStarted(main));

        // Each step below changes one more piece of state and resumes: screen 4 gives
        // LoadingAfterCallAD, then tab 4 gives LoadingInterstitialAD, then NO_THANKS set to YES
        // gives F4_CallOutActivity, then MORE_PRODUCT_PAGE gives DialogVipPackage.
        ActivityNavigator.getInstance().setScreen(4);
        controller.pause().resume();
        assertEquals(LoadingAfterCallAD.class.getName(), nextStarted(main));
        ActivityNavigator.getInstance().selectTab(4);
        controller.pause().resume();
        assertEquals(LoadingInterstitialAD.class.getName(), nextStarted(main));
        PreferenceStore.putString(app, "NO_THANKS", "YES");
        controller.pause().resume();
        assertEquals(F4_CallOutActivity.class.getName(), nextStarted(main));
        PreferenceStore.putBoolean(app, "MORE_PRODUCT_PAGE", true);
        controller.pause().resume();
        assertEquals(DialogVipPackage.class.getName(), nextStarted(main));

        // The test clears none of the state set above, yet one more resume starts nothing, so each
        // of those requests is acted on once.
        controller.pause().resume();
        assertNull(nextStarted(main));
    }

    @Test
    public void santaAndRingtoneChoicesAreStoredAndShown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((RadioButton) controller.get().findViewById(R.id.main_santa_british)).performClick();
        ((RadioButton) controller.get().findViewById(R.id.main_ringtone_silentnight)).performClick();
        // The British Santa is stored as 1 under the choose_santa_preference key.
        assertEquals(1, PreferenceStore.getInt(app, app.getString(R.string.choose_santa_preference)));
        // The ringtone choice is kept in its own RingtoneName preferences file, and silent night
        // is stored as 3.
        assertEquals(3, app.getSharedPreferences("RingtoneName", 0).getInt("RingtoneName", 0));

        // A new MainActivity must read both stored choices back and check the same radio buttons.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.main_santa_british)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.main_ringtone_silentnight)).isChecked());
    }

    @Test
    public void aRecordingRowOpensTheRenderPopupWithItsFiles() {
        // Both rows differ only in recordFile, and the older one is inserted first.
        DatabaseHelper records = new DatabaseHelper(app);
        for (String file : new String[]{"older_santa_call.mp4", "newer_santa_call.mp4"}) {
            ContentValues row = new ContentValues();
            row.put("recordFile", file);
            row.put("recordTitle", "Emma");
            row.put("recordDate", "2026-12-16");
            row.put("recordChronometter", "00:42");
            row.put("recordThumbnail", new byte[]{1});
            row.put("recordEpisodeFile", "santa_ep00.mp4");
            row.put("recordSec", 42);
            records.getWritableDatabase().insert("record", null, row);
        }
        // The activity is made visible so the list adapter and its row views are ready to use.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = main.findViewById(R.id.main_recordings);
        assertEquals(2, list.getCount());
        // Position 0 is the row inserted last, as the file name checked below shows.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Emma", ((TextView) newest.findViewById(R.id.list_title)).getText().toString());
        assertEquals("00:42", ((TextView) newest.findViewById(R.id.list_length)).getText().toString());

        // The item click passes the row's id from getItemIdAtPosition, as a real tap would.
        list.performItemClick(newest, 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupQuality.class.getName(), intent.getComponent().getClassName());
        assertEquals("santa_ep00.mp4", intent.getStringExtra("F12_FILE_NAME"));
        assertEquals("newer_santa_call.mp4", intent.getStringExtra("F12_REC_FILE_NAME"));
        // recordSec was stored as the integer 42 and comes through the intent as the string "42".
        assertEquals("42", intent.getStringExtra("F12_FILE_DURATION"));
        // VideoInfo builds the input path from the app's files directory and the clicked row's
        // recordFile: files dir plus "/newer_santa_call.mp4".
        assertEquals(app.getFilesDir() + "/newer_santa_call.mp4", VideoInfo.getInputPath(app));
        // The duration stored for rendering is the row's chronometer text, not the seconds value.
        assertEquals("00:42", VideoInfo.getDuration(app));
    }

    /** The colour drawn at the centre of each page dot (the tab strip draws the tabs' backgrounds). */
    private static int[] dots(TabLayout tabs) {
        // The strip must already be laid out: createBitmap fails on a zero width or height.
        Bitmap shot = Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888);
        tabs.draw(new Canvas(shot));
        int[] colours = new int[tabs.getTabCount()];
        for (int i = 0; i < colours.length; i++) {
            View dot = tabs.getTabAt(i).view;
            // The sample point is the midpoint of each tab view's bounds; a tab spanning x 100 to
            // 140 and y 0 to 20 is read at (120, 10).
            colours[i] = shot.getPixel((dot.getLeft() + dot.getRight()) / 2, (dot.getTop() + dot.getBottom()) / 2);
        }
        return colours;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void whatsNewPagesStepWithArrowsAndTabsAndCloseWhenDone() {
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        ViewPager pager = whatsNew.findViewById(R.id.whats_new_center_viewpager);
        View previous = whatsNew.findViewById(R.id.whats_new_previous_arrow);
        View next = whatsNew.findViewById(R.id.whats_new_next_arrow);
        ImageView skip = whatsNew.findViewById(R.id.whats_new_skip);
        TabLayout tabs = whatsNew.findViewById(R.id.whats_new_indicator);
        // The selected page's dot is expected white and every other dot this grey.
        int shown = Color.WHITE, other = Color.parseColor("#5D6D7E");
        // On the first page the previous arrow is hidden.
        assertEquals(View.GONE, previous.getVisibility());
        assertArrayEquals(new int[] {shown, other, other, other}, dots(tabs));

        next.performClick();
        // Idling the main looper lets the pager's page change and its listeners run before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertArrayEquals(new int[] {other, shown, other, other}, dots(tabs));
        previous.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());

        // Clicking a tab's view and calling select() on a tab must both move the pager to that
        // page.
        tabs.getTabAt(2).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        // On the last page the next arrow is hidden and the skip button shows the done image.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(R.drawable.img_update_done, shadowOf(skip.getDrawable()).getCreatedFromResId());

        skip.performClick();
        // Skip on the last page finishes the activity.
        assertTrue(whatsNew.isFinishing());
    }

    @Test
    public void afterCallScreenShowsTheLoadingImageAsksForAnAdAndClosesItself() throws InterruptedException {
        // AdNetwork.requests is a static count that keeps growing across tests, so only the change
        // from this baseline is checked.
        int requests = AdNetwork.requests;
        LoadingAfterCallAD screen = Robolectric.buildActivity(LoadingAfterCallAD.class).setup().get();
        ImageView loading = screen.findViewById(R.id.loading_page);
        // Glide decodes the image on its own threads, then sets it on the main thread.
        for (int i = 0; i < 100 && loading.getDrawable() == null; i++) {
            // At most 100 rounds of 50 ms, about five seconds, are allowed for the image to
            // appear.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(loading.getDrawable());
        // idleFor moves the looper's clock on by two seconds without waiting; by then an ad has
        // been requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(AdNetwork.requests > requests);
        // Two more seconds, four in all, and the screen has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(screen.isFinishing());

        // An ad-free user is asked for no ad.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(app.getString(R.string.AdFree), true).apply();
        // A new baseline is taken so only requests made by the screens below count.
        requests = AdNetwork.requests;
        // The interstitial loading screen gets four seconds to act, and the splash screen is also
        // started, before the count is checked.
        Robolectric.buildActivity(LoadingInterstitialAD.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Robolectric.buildActivity(SplashScreen.class).setup();
        // With AdFree set, neither screen made a request.
        assertEquals(requests, AdNetwork.requests);
    }
}
