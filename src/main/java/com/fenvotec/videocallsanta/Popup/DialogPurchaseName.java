/*
 * Shows a name-confirmation popup for a name taken from the "download_name" intent extra. onCreate
 * loads three string arrays. readIntentName then resolves the extra to a display name, mapping an
 * encoded group file name back to its group name, and setupViews formats that name into the text
 * view. The OK button stores either the normalized name or the shown text under the
 * choose_childs_name preference and closes; close and no-thanks just finish.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.SafeClickListener;
import com.fenvotec.videocallsanta.log.AppLog;
import com.fenvotec.videocallsanta.text.NameEncoder;
import com.fenvotec.videocallsanta.text.NameFormatter;
import com.fenvotec.videocallsanta.util.MediaUrlHelper;
import com.fenvotec.videocallsanta.util.NameHelper;

/**
 * Vip 아니라 이름 가능 여부 확인을 위한 팝업
 */
    public class DialogPurchaseName extends Activity {

        final String TAG = getClass().getName();

        ImageButton closeButton;
        ImageView nothanksButton;
        ImageView okButton;
        AppCompatTextView nameText;


        String downloadName;
        /**
         * groupNames and groupFileNames are read at the same index, so readIntentName expects
         * groupFileNames to be at least as long as groupNames.
         */
        String[] personalizeList;
        String  [] groupNames;
        String  [] groupFileNames;
        String  formattedName, normalizedName;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_purchase_name_close:
                    case R.id.purchase_name_nothanks:
                        finish();
                        break;
                }

            }
        };

        /**
         * Has to run after the arrays are loaded. formattedName is taken from the extracted name
         * before the group lookup, so it never reflects a substituted group name.
         */
        private void readIntentName() {
            downloadName = getIntent().getStringExtra("download_name");
            downloadName = MediaUrlHelper.extractName(downloadName);
            formattedName = NameHelper.normalize(downloadName);
            for (int i = 0; i < groupNames.length; i++) {
                String fileName = groupFileNames[i];
                fileName = NameEncoder.encode(fileName);
                // On a match downloadName becomes the group name, and later iterations compare
                // that new value against the remaining encoded file names.
                if (downloadName.equals(fileName))
                    downloadName = groupNames[i];
            }

        }

        private void setupViews() {

            closeButton = findViewById(R.id.btn_purchase_name_close);
            closeButton.setOnClickListener(clickListener);

            nameText = findViewById(R.id.purchase_name_txt);

            // Names found in personalizeList are shown from their normalized form; all others are
            // formatted as they are.
            if (NameHelper.contains(downloadName, personalizeList)){

            nameText.setText(NameFormatter.format(formattedName));

            }
            else
                nameText.setText(NameFormatter.format(downloadName));

            // normalizedName is derived from the text actually displayed, after formatting.
            normalizedName = normalizeName(nameText.getText().toString());


            nothanksButton = findViewById(R.id.purchase_name_nothanks);
            nothanksButton.setOnClickListener(clickListener);

            okButton = findViewById(R.id.purchase_name_ok);
            okButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Capitalized only for the groupNames lookup; the stored value is either
                    // normalizedName or the displayed text unchanged.
                    String name = capitalizeFirst(nameText.getText().toString());
                    // A group name keeps its displayed spelling, and any other name is stored
                    // normalized.
                    if (!NameHelper.contains(name, groupNames)) {
                        PreferenceStore.putString(getApplicationContext(), getString(R.string.choose_childs_name), normalizedName);
                        AppLog.debug(TAG, "temp Name = " + normalizedName);
                    } else {
                        PreferenceStore.putString(getApplicationContext(), getString(R.string.choose_childs_name), nameText.getText().toString());
                        AppLog.debug(TAG, "mName.getText().toString() = " + nameText.getText().toString());
                    }

                    finish();

                }
            });


        }

        private String normalizeName(String name) {
            return NameHelper.normalize(name);
        }

        /**
         * Uppercases only the first character, so "rudolph" becomes "Rudolph". It expects at least
         * one character, since substring(0, 1) throws on an empty string.
         */
        String capitalizeFirst(String s) {
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_name_purchase);
            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Loaded before readIntentName because its loop reads groupNames and groupFileNames,
            // and setupViews later checks personalizeList.
            personalizeList = getResources().getStringArray(R.array.personalize_list);
            groupNames = getResources().getStringArray(R.array.group_name_list);
            groupFileNames = getResources().getStringArray(R.array.group_file_name_list);
            readIntentName();

            setupViews();
        }

    }
