/*
 * Wires six buttons to the call, episode, name, premium and what's-new screens, keeps the Santa
 * and ringtone choices, and lists recordings from record.db. onResume rebuilds the list each time
 * the screen returns. It then acts on one-shot flags held in ActivityNavigator and
 * PreferenceStore, clearing each one before starting the next screen so that it fires once.
 * onDestroy closes the cursor and the database helper opened here.
 */
package com.fenvotec.videocallsanta;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * The main screen: places the calls, opens the other screens, keeps the Santa and ringtone
 * choices and lists the recordings.
 */
public class MainActivity extends AppCompatActivity {
    ListView recordingsList;
    DatabaseHelper recordsDatabase;
    Cursor recordings;

    /**
     * One listener serves all six buttons and dispatches on the view id; onCreate binds the ids to
     * it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_incoming_call:
                    // The call type is recorded in two places: in ActivityNavigator as 1
                    // (incoming) or 2 (outgoing), and in PreferenceStore as "IN" or "OUT".
                    ActivityNavigator.getInstance().setCallType(1);
                    PreferenceStore.putString(getApplicationContext(), "CALL_TYPE", "IN");
                    startActivity(new Intent(MainActivity.this, F4_CallActivity.class));
                    break;
                case R.id.main_call_out:
                    ActivityNavigator.getInstance().setCallType(2);
                    PreferenceStore.putString(getApplicationContext(), "CALL_TYPE", "OUT");
                    // Both flags default to false, so the user first passes through
                    // DialogTurnRecord; once either stored flag is true, the outgoing call opens
                    // directly.
                    boolean dontShow = getSharedPreferences(getString(R.string.call_dontshow_preference), MODE_PRIVATE).getBoolean("call_dontshow_status", false);
                    boolean record = getSharedPreferences(getString(R.string.record_preference), MODE_PRIVATE).getBoolean("record_status", false);
                    startActivity(new Intent(MainActivity.this, dontShow || record ? F4_CallOutActivity.class : DialogTurnRecord.class));
                    break;
                case R.id.main_episodes:
                    startActivity(new Intent(MainActivity.this, EpisodeActivity.class));
                    break;
                case R.id.main_name:
                    startActivity(new Intent(MainActivity.this, PersonalizeActivity.class));
                    break;
                case R.id.main_premium:
                    startActivity(new Intent(MainActivity.this, DialogPremiumVip.class));
                    break;
                case R.id.main_whats_new:
                    startActivity(new Intent(MainActivity.this, WhatsNewActivity.class));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : new int[]{R.id.main_incoming_call, R.id.main_call_out, R.id.main_episodes,
                R.id.main_name, R.id.main_premium, R.id.main_whats_new}) {
            findViewById(id).setOnClickListener(clickListener);
        }

        RadioGroup santaGroup = findViewById(R.id.main_santa_group);
        // A stored 1 selects the British Santa, and 0, unset or any other value selects the
        // original. The check is set before the listener is attached, so restoring the choice does
        // not write it back.
        santaGroup.check(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1 ? R.id.main_santa_british : R.id.main_santa_original);
        santaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Saves 1 for British and 0 for the original, matching the read above.
                PreferenceStore.putInt(getApplicationContext(), getString(R.string.choose_santa_preference), checkedId == R.id.main_santa_british ? 1 : 0);
            }
        });

        final int[] ringtoneIds = {R.id.main_ringtone_standard, R.id.main_ringtone_ringtone, R.id.main_ringtone_silentnight};
        RadioGroup ringtoneGroup = findViewById(R.id.main_ringtone_group);
        // Ringtones live in their own preferences file, "RingtoneName", stored as 1 to 3 with 1 as
        // the default.
        int ringtone = getSharedPreferences("RingtoneName", MODE_PRIVATE).getInt("RingtoneName", 1);
        // Maps a stored 1 to 3 onto array index 0 to 2; for example, 3 selects silentnight, while
        // 0 or 7 falls back to standard.
        ringtoneGroup.check(ringtoneIds[ringtone >= 1 && ringtone <= 3 ? ringtone - 1 : 0]);
        ringtoneGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores the position plus one, so standard saves 1 and silentnight saves 3, the
                // range the read above accepts.
                for (int i = 0; i < ringtoneIds.length; i++) {
                    if (ringtoneIds[i] == checkedId) {
                        getSharedPreferences("RingtoneName", MODE_PRIVATE).edit().putInt("RingtoneName", i + 1).apply();
                    }
                }
            }
        });

        recordsDatabase = new DatabaseHelper(this);
        recordingsList = findViewById(R.id.main_recordings);
        recordingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a cursor adapter, the item at a position is the shared cursor moved to that
                // row, so openRecording reads the clicked recording's columns.
                openRecording((Cursor) parent.getItemAtPosition(position));
            }
        });
    }

    private void showRecordings() {
        // The previous cursor is closed before querying again, because onResume rebuilds the list
        // every time the screen returns.
        if (recordings != null) {
            recordings.close();
        }
        // A null projection selects every column, including the _id that the cursor adapter
        // requires, and "_id DESC" puts the newest recording first.
        recordings = recordsDatabase.getReadableDatabase().query("record", null, null, null, null, null, "_id DESC");
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_row, recordings,
                new String[]{"recordThumbnail", "recordTitle", "recordDate", "recordChronometter"},
                new int[]{R.id.list_thumbnail, R.id.list_title, R.id.list_date, R.id.list_length}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the thumbnail maps to an ImageView, and its blob is decoded into a bitmap
                // here; returning false for the other columns lets the adapter set their text
                // itself.
                if (view instanceof ImageView) {
                    byte[] thumbnail = cursor.getBlob(columnIndex);
                    ((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
                    return true;
                }
                return false;
            }
        });
        recordingsList.setAdapter(adapter);
    }

    private void openRecording(Cursor row) {
        String recordFile = row.getString(row.getColumnIndexOrThrow("recordFile"));
        int recordSec = row.getInt(row.getColumnIndexOrThrow("recordSec"));
        // The path, which joins the app's files directory with recordFile, goes to VideoInfo
        // together with the length. The bare file name, the episode file and the length as text
        // also travel as extras.
        VideoInfo.set(this, getFilesDir() + "/" + recordFile, recordSec);
        Intent intent = new Intent(this, PopupQuality.class);
        intent.putExtra("F12_FILE_NAME", row.getString(row.getColumnIndexOrThrow("recordEpisodeFile")));
        intent.putExtra("F12_REC_FILE_NAME", recordFile);
        intent.putExtra("F12_FILE_DURATION", String.valueOf(recordSec));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showRecordings();

        ActivityNavigator navigator = ActivityNavigator.getInstance();
        // A navigator screen of 4 leads to the after-call ad; otherwise a selected tab of 4 leads
        // to the interstitial, never both. Each value is reset to 0 first, so the ad opens only
        // once.
        if (navigator.getScreen() == 4) {
            navigator.setScreen(0);
            startActivity(new Intent(this, LoadingAfterCallAD.class));
        } else if (navigator.getSelectedTab() == 4) {
            navigator.selectTab(0);
            startActivity(new Intent(this, LoadingInterstitialAD.class));
        }
        // NO_THANKS "YES" is consumed here: it is reset to "NO" before the outgoing call opens, so
        // returning to this screen does not reopen the call.
        if (PreferenceStore.getString(this, "NO_THANKS").equals("YES")) {
            PreferenceStore.putString(this, "NO_THANKS", "NO");
            startActivity(new Intent(this, F4_CallOutActivity.class));
        }
        // The same one-shot pattern for MORE_PRODUCT_PAGE, which opens the VIP package dialog
        // once.
        if (PreferenceStore.getBoolean(this, "MORE_PRODUCT_PAGE")) {
            PreferenceStore.putBoolean(this, "MORE_PRODUCT_PAGE", false);
            startActivity(new Intent(this, DialogVipPackage.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is closed before the helper, releasing the list's rows along with the
        // database.
        if (recordings != null) {
            recordings.close();
        }
        recordsDatabase.close();
    }
}
