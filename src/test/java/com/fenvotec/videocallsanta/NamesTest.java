/*
 * Robolectric tests for choosing the child's name: the PersonalizeActivity list and its search,
 * the SelectName and SelectNameVip popups that download a name's audio, and DialogPurchaseName,
 * which stores the choice. Audio "on the server" is put in a TemporaryFolder whose path goes into
 * the s3.stub.root system property, and downloaded audio shows up in the app's files directory.
 * Results are read from several shared stores: the names table, the child-name and counter
 * preferences, the VIP row's after_names value, and intents taken from the application's queue of
 * started activities. The list is measured tall enough that every row is a child view, so rows and
 * tap can use child indexes as adapter positions.
 */
package com.fenvotec.videocallsanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.videocallsanta.Data.database.PurchaseDatabaseHelper;
import com.fenvotec.videocallsanta.Data.database.NamesDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogMaximumName;
import com.fenvotec.videocallsanta.Popup.DialogPurchaseName;
import com.fenvotec.videocallsanta.Popup.DialogRequestName;
import com.fenvotec.videocallsanta.Popup.SelectName;
import com.fenvotec.videocallsanta.Popup.SelectNameVip;

import c.a.a.a.a.c_2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The child's name: list, search, request, buy, VIP download, confirm. */
@RunWith(RobolectricTestRunner.class)
public class NamesTest {

    /**
     * JUnit makes a new empty folder for each test and deletes it afterwards, so files served by
     * one test are never seen by the next.
     */
    @Rule
    public TemporaryFolder s3 = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The property is set before any activity starts, so every download in the test reads from
        // this test's folder.
        System.setProperty("s3.stub.root", s3.getRoot().getPath());
        // With after_names at "-1" a tap on a name without audio opens SelectName; tests that set
        // "2" get SelectNameVip instead.
        setVipNames("-1");
    }

    private void setVipNames(String count) {
        // Writes the after_names value of the "Vip Package" row in the purchase database, read
        // back by the VIP popup and counted down by a VIP download.
        PurchaseDatabaseHelper.getInstance(app).setValue("PurchaseData", "inapp_items", "Vip Package", "after_names", count);
    }

    private void save(String... names) {
        // try-with-resources closes the helper once the rows are in, so the activities open the
        // same database file afterwards.
        try (NamesDatabaseHelper db = new NamesDatabaseHelper(app)) {
            for (String name : names) {
                ContentValues values = new ContentValues();
                values.put("name", name);
                db.getWritableDatabase().insert("names", null, values);
            }
        }
    }

    private List<String> saved() {
        List<String> names = new ArrayList<>();
        try (NamesDatabaseHelper db = new NamesDatabaseHelper(app);
             Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM names", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /**
     * Creates empty files in the files directory, which the list treats as audio already on the
     * device.
     */
    private void here(String... files) throws Exception {
        for (String file : files) {
            // createNewFile returns false if the file exists, so naming a file twice fails the
            // test.
            assertTrue(new File(app.getFilesDir(), file).createNewFile());
        }
    }

    /** Puts a short sound in the stand-in S3 folder as each name file. */
    private void serve(String... files) throws Exception {
        for (String file : files) {
            // Files are served under santa-files/personalize/ inside the temporary folder, and
            // mkdirs makes that path the first time.
            File object = new File(s3.getRoot(), "santa-files/personalize/" + file);
            object.getParentFile().mkdirs();
            // The source path is relative to the test's working directory, and Files.copy throws
            // if the target already exists, so each name can be served only once.
            Files.copy(new File("src/main/assets/greeting_1.m4a").toPath(), object.toPath());
        }
    }

    private String childName() {
        // The chosen child's name is a string preference under the choose_childs_name key.
        return PreferenceStore.getString(app, app.getString(R.string.choose_childs_name));
    }

    private Intent nextStarted() {
        // The application's queue holds starts from every activity, so popups started from other
        // popups are seen too; each call removes one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent expectStarted(Class<?> activity) {
        Intent intent = nextStarted();
        // Throws a NullPointerException rather than a clean failure when nothing was started.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private PersonalizeActivity openList() {
        PersonalizeActivity list = Robolectric.buildActivity(PersonalizeActivity.class).setup().get();
        // Each list is laid out right after setup so the first rows() or tap() call already sees
        // every row.
        relayout(list);
        return list;
    }

    private ListView relayout(PersonalizeActivity list) {
        // Pending main-thread work, such as a filter started by a search, runs before the measure.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = list.getListView();
        // A ListView only makes child views for rows that fit, so a 480 by 20000 pixel size makes
        // every row a child and keeps child index equal to adapter position.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 20000);
        return lv;
    }

    /** Each row's text: a header's title or a name row's name. */
    private List<String> rows(PersonalizeActivity list) {
        ListView lv = relayout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // Header rows have no personalize_names view; for them the row itself is taken as the
            // TextView.
            TextView name = row.findViewById(R.id.personalize_names);
            rows.add((name != null ? name : (TextView) row).getText().toString());
        }
        return rows;
    }

    private void tap(PersonalizeActivity list, String name) {
        // The child index found by text is used as the adapter position, which holds only because
        // relayout put every row on screen from position 0.
        int position = rows(list).indexOf(name);
        // The name is the failure message, so a missing row reports which name was not found.
        assertTrue(name, position >= 0);
        ListView lv = list.getListView();
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
    }

    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private Intent selectName(String name) {
        // SelectName reads the file name to buy from the SELECT_NAME extra.
        return new Intent(app, SelectName.class).putExtra("SELECT_NAME", name);
    }

    /** Waits for the download's end (the confirm dialog starts) and for every file. */
    private Intent awaitDownload(String... files) throws Exception {
        Intent next = null;
        // At most 200 rounds of 20 ms, about four seconds; the loop goes on until both the confirm
        // dialog has started and every file is on disk.
        for (int i = 0; i < 200 && (next == null || !allHere(files)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first started intent is kept; later rounds only wait for files.
            if (next == null) {
                next = nextStarted();
            }
        }
        assertTrue(allHere(files));
        // The first thing started after the download must be the confirm dialog; this throws if
        // nothing started in time.
        assertEquals(DialogPurchaseName.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private boolean allHere(String... files) {
        for (String file : files) {
            if (!new File(app.getFilesDir(), file).isFile()) {
                return false;
            }
        }
        return true;
    }

    /** Confirms the downloaded name with OK and answers the child's name it stored. */
    private String confirm(Intent intent, String shown) {
        DialogPurchaseName dialog = start(DialogPurchaseName.class, intent);
        // The dialog must show the name in its display form before OK is pressed.
        assertEquals(shown, ((TextView) dialog.findViewById(R.id.purchase_name_txt)).getText().toString());
        dialog.findViewById(R.id.purchase_name_ok).performClick();
        assertTrue(dialog.isFinishing());
        return childName();
    }

    @Test
    public void listShowsSavedNamesLetterSectionsGroupsAndSideIndex() {
        // One plain name saved in lower case and one group name.
        save("emma", "Brothers");
        PersonalizeActivity list = openList();
        List<String> rows = rows(list);
        // The saved rows come right after the "Select name" header, the plain name capitalised,
        // and ahead of the letter sections, where catalog entries such as "Alex♀" and "Alex♂" are
        // told apart by a sign.
        assertEquals(Arrays.asList("Select name", "Emma", "Brothers", "A", "Alex♀", "Alex♂", "Anna", "Ava", "B"),
                rows.subList(0, 9));
        assertTrue(rows.contains("Mary Ann"));
        // The saved name appears in one row only.
        assertEquals(rows.indexOf("Emma"), rows.lastIndexOf("Emma"));
        // The list ends with the "Group" header and its group names.
        assertEquals(Arrays.asList("Group", "Sisters", "Twins", "Friends"), rows.subList(rows.size() - 4, rows.size()));

        LinearLayout index = list.findViewById(R.id.sideIndex);
        // The letters A to Z sit at children 1 to 26, so there is one extra child before them and
        // one after.
        assertEquals(28, index.getChildCount());
        assertEquals("A", ((TextView) index.getChildAt(1)).getText().toString());
        assertEquals("Z", ((TextView) index.getChildAt(26)).getText().toString());
    }

    @Test
    public void sideIndexBottomJumpsToTheGroupsWhenALetterHasNoNames() {
        save("zoe");
        PersonalizeActivity list = openList();
        int group = rows(list).indexOf("Group");
        LinearLayout index = list.findViewById(R.id.sideIndex);
        // With only one saved name the index has one child fewer than in the test above.
        assertEquals(27, index.getChildCount());
        // A down touch at x 5, one pixel above the index's bottom edge, stands for a touch on its
        // last entry.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, index.getHeight() - 1, 0));
        ListView lv = list.getListView();
        // The list is laid out again only 40 pixels tall, so the first visible position shows
        // where the touch scrolled it instead of every row being on screen.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 40);
        // The list has moved to the "Group" header row.
        assertEquals(group, lv.getFirstVisiblePosition());
    }

    @Test
    public void tappingANameWhoseAudioIsHereMakesItTheChildsName() throws Exception {
        // The group's audio file carries the group_ prefix.
        here("emma.m4a", "alex(m).m4a", "group_brothers.m4a");
        save("alex(m)", "Brothers");
        PersonalizeActivity list = openList();
        tap(list, "Emma");
        assertEquals("Emma", childName());
        // Saved rows read "Alex (m)"; a saved group's audio is its group file.
        tap(list, "Alex (m)");
        assertEquals("Alex (m)", childName());
        tap(list, "Brothers");
        assertEquals("Brothers", childName());
        // Because every tapped name's audio is on disk, no popup was started.
        assertNull(nextStarted());
        // A name asked for when the list opens is chosen the same way.
        start(PersonalizeActivity.class, new Intent(app, PersonalizeActivity.class).putExtra("FIRST_REQUEST_NAME", "emma"));
        assertEquals("emma", childName());
    }

    @Test
    public void tappingAMissingNameOpensSelectNameOrVipOnlineAndFailsOffline() {
        PersonalizeActivity list = openList();
        tap(list, "Alex♂");
        // The catalog row "Alex♂" asks for the file "alex(m).m4a".
        assertEquals("alex(m).m4a", expectStarted(SelectName.class).getStringExtra("SELECT_NAME"));

        // With two VIP names left, a missing name goes to SelectNameVip instead of SelectName.
        setVipNames("2");
        tap(list, "Ava");
        Intent vip = expectStarted(SelectNameVip.class);
        assertEquals("ava.m4a", vip.getStringExtra("SELECT_NAME"));
        // The restore flag is false while number_of_names_after_restore is unset.
        assertFalse(vip.getBooleanExtra(app.getString(R.string.restore_name_list_exists), false));

        // With one name left to restore, the same tap passes the flag as true.
        PreferenceStore.putInt(app, app.getString(R.string.number_of_names_after_restore), 1);
        tap(list, "Ava");
        assertTrue(expectStarted(SelectNameVip.class).getBooleanExtra(app.getString(R.string.restore_name_list_exists), false));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are reported disconnected so that no network is available at all.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        tap(list, "Ava");
        // Offline, the tap shows a Connection Error toast and opens nothing.
        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void searchFiltersByPrefixAndANameNotFoundIsRequested() {
        PersonalizeActivity list = openList();
        EditText search = list.findViewById(R.id.search_text_input);
        // Search matches by prefix and ignores case: "jo" keeps both Jordan rows and drops the
        // headers.
        search.setText("jo");
        assertEquals(Arrays.asList("Jordan♀", "Jordan♂"), rows(list));
        // A prefix may hold a space, matching the two-word name.
        search.setText("Mary A");
        assertEquals(Arrays.asList("Mary Ann"), rows(list));

        search.setText("Zed");
        assertEquals(0, rows(list).size());
        // When nothing matches, the request-a-name container is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.transition_container).getVisibility());
        list.findViewById(R.id.request_name_popup_txt).performClick();
        Intent request = expectStarted(DialogRequestName.class);
        // The search text is passed on as NOT_EXISTS_NAME.
        assertEquals("Zed", request.getStringExtra("NOT_EXISTS_NAME"));

        DialogRequestName dialog = start(DialogRequestName.class, request);
        EditText input = dialog.findViewById(R.id.request_name_input);
        assertEquals("Zed", input.getText().toString());
        // A luminance below 0.2 means the request field's text colour is dark.
        assertTrue(Color.luminance(input.getCurrentTextColor()) < 0.2f);
        dialog.findViewById(R.id.btn_request_name_send).performClick();
        // Send opens a chooser wrapping a mailto SENDTO intent whose text is the requested name.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Zed", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Started without NOT_EXISTS_NAME the input is empty, and send then starts nothing and
        // leaves the dialog open.
        DialogRequestName empty = start(DialogRequestName.class, new Intent(app, DialogRequestName.class));
        empty.findViewById(R.id.btn_request_name_send).performClick();
        assertNull(nextStarted());
        assertFalse(empty.isFinishing());
    }

    @Test
    public void unpaidPurchaseDownloadsNothing() throws Exception {
        // The files are served, so only the missing payment can stop the download.
        serve("ava.m4a", "ava_British.m4a");
        SelectName select = start(SelectName.class, selectName("ava.m4a"));
        assertEquals("Ava", ((TextView) select.findViewById(R.id.purchase_name_txt)).getText().toString());
        select.findViewById(R.id.btn_purchase_name_ok).performClick();
        // The short sleep and idle give any background download time to run before the test checks
        // that nothing arrived.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(app.getFilesDir(), "ava.m4a").exists());
        assertTrue(saved().isEmpty());
        assertNull(nextStarted());
        assertFalse(select.isFinishing());
    }

    @Test
    public void paidPurchaseDownloadsTheNameAndItsBritishFileAndOkChoosesIt() throws Exception {
        serve("alex(m).m4a", "alex(m)_British.m4a");
        SelectName select = start(SelectName.class, selectName("alex(m).m4a"));
        // Only here is c_2.allowNextPurchase() called before the click; without it, as in the test
        // above, nothing is downloaded.
        c_2.allowNextPurchase();
        select.findViewById(R.id.btn_purchase_name_ok).performClick();
        // The popup stays open while the name downloads and closes when it is done.
        for (int i = 0; i < 10 && PreferenceStore.getInt(app, app.getString(R.string.download_name_number_preference)) == 0; i++) {
            // Main-thread tasks run one at a time, at most ten, until the download counter turns
            // non-zero, so the popup can be checked before the confirm dialog closes it.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(select.isFinishing());
        // Both the name and its _British file must arrive.
        Intent confirm = awaitDownload("alex(m).m4a", "alex(m)_British.m4a");
        assertTrue(select.isFinishing());
        assertEquals(Arrays.asList("alex(m)"), saved());
        // The download counter goes from 0 to 1 for one bought name.
        assertEquals(1, PreferenceStore.getInt(app, app.getString(R.string.download_name_number_preference)));
        // The stored child name is the catalog text "Alex♂", not the saved row's "Alex (m)".
        assertEquals("Alex♂", confirm(confirm, "Alex♂"));

        // The list shows it under "Select name", and its row is now chosen without a purchase.
        PersonalizeActivity list = openList();
        // Position 1, straight under the header, is the new saved row in its "Alex (m)" form.
        assertEquals("Alex (m)", rows(list).get(1));
        // The catalog row now finds its audio on disk and opens no popup.
        tap(list, "Alex♂");
        assertNull(nextStarted());
    }

    @Test
    public void vipDownloadsANameWithCaseVariantsWithoutPurchaseAndCountsDown() throws Exception {
        setVipNames("2");
        // Both case variants and their _British files are served, since the download fetches all
        // four.
        serve("mary ann.m4a", "mary ann_British.m4a", "mary Ann.m4a", "mary Ann_British.m4a");
        // The list asks for "mary Ann.m4a" (its row reads "Mary Ann"); the call plays "mary ann.m4a".
        SelectNameVip vip = start(SelectNameVip.class, new Intent(app, SelectNameVip.class).putExtra("SELECT_NAME", "mary Ann.m4a"));
        // The popup shows the VIP names left, read from after_names.
        assertEquals("2", ((TextView) vip.findViewById(R.id.select_name_after_num)).getText().toString());
        vip.findViewById(R.id.btn_select_name_ok).performClick();
        Intent confirm = awaitDownload("mary ann.m4a", "mary Ann.m4a", "mary ann_British.m4a", "mary Ann_British.m4a");
        // One VIP download uses one name: "2" becomes "1".
        assertEquals("1", PurchaseDatabaseHelper.getInstance(app).getValue("PurchaseData", "inapp_items", "Vip Package", "after_names"));
        // Both case variants are saved as separate rows.
        assertEquals(Arrays.asList("mary ann", "mary Ann"), saved());
        assertEquals("Mary Ann", confirm(confirm, "Mary Ann"));

        PersonalizeActivity list = openList();
        // From index 3 on, past the header and the two saved rows, no row reads "Mary Ann".
        assertFalse(rows(list).subList(3, rows(list).size()).contains("Mary Ann"));
    }

    @Test
    public void restoredNameDownloadsAGroupGreetingUnderItsFileName() throws Exception {
        // One name is left to restore; the download should use it up.
        PreferenceStore.putInt(app, app.getString(R.string.number_of_names_after_restore), 1);
        serve("group_twins.m4a", "group_twins_British.m4a");
        // The popup is asked for "twins.m4a", while the files served and downloaded are
        // group_twins.m4a and its _British file.
        Intent intent = new Intent(app, SelectNameVip.class).putExtra("SELECT_NAME", "twins.m4a")
                .putExtra(app.getString(R.string.restore_name_list_exists), true);
        start(SelectNameVip.class, intent).findViewById(R.id.btn_select_name_ok).performClick();
        Intent confirm = awaitDownload("group_twins.m4a", "group_twins_British.m4a");
        // The restore count drops from 1 to 0.
        assertEquals(0, PreferenceStore.getInt(app, app.getString(R.string.number_of_names_after_restore)));
        assertEquals(Arrays.asList("Twins"), saved());
        assertEquals("Twins", confirm(confirm, "Twins"));
    }

    @Test
    public void atFiftyNamesDialogMaximumNameOpens() {
        // With the download counter already at 50, the purchase button opens DialogMaximumName
        // instead of buying.
        PreferenceStore.putInt(app, app.getString(R.string.download_name_number_preference), 50);
        start(SelectName.class, selectName("ava.m4a")).findViewById(R.id.btn_purchase_name_ok).performClick();
        // The dialog is built from the intent that was started, so it gets the same extras.
        DialogMaximumName dialog = start(DialogMaximumName.class, expectStarted(DialogMaximumName.class));
        dialog.findViewById(R.id.btn_maximum_name_ok).performClick();
        assertTrue(dialog.isFinishing());
    }
}
