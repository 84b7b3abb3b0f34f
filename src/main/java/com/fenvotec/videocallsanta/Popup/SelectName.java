/*
 * Shows a popup for one chosen name, passed in through the "SELECT_NAME" intent extra, and lets
 * the user buy and then download its audio. onCreate loads the group and personalize arrays, shows
 * a shortened, capitalized name and wires the OK button, which builds a product id from a stored
 * download counter and hands it to purchaseHelper. When purchaseHelper's callback reports that
 * same product id, onNamePurchased bumps the counter, sets the ad-free flags and downloads either
 * a set of case variants or a single file from S3, each with a "_British" twin, into the app's
 * files directory. When the main transfer completes, the names are written to the names table and
 * DialogPurchaseName is opened. The shared isDownloading flag, set by the transfer listeners,
 * blocks close, back and outside touches while a download runs.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import c.a.a.a.a.c_2;
import c.a.a.a.a.i;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.fenvotec.videocallsanta.BaseApplication;
import com.fenvotec.videocallsanta.Data.AppDataStore;
import com.fenvotec.videocallsanta.Data.database.NamesDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Ndk.NDK_Key;
import com.fenvotec.videocallsanta.PersonalizeActivity;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.SafeClickListener;
import com.fenvotec.videocallsanta.config.AppConfig;
import com.fenvotec.videocallsanta.text.NameEncoder;
import com.fenvotec.videocallsanta.log.AppLog;
import com.fenvotec.videocallsanta.storage.LocalFileStore;
import com.fenvotec.videocallsanta.util.MediaUrlHelper;
import com.fenvotec.videocallsanta.util.NameHelper;

import java.io.File;
import java.util.List;

public class SelectName extends Activity {

    ImageButton closeButton,okButton;
    TextView purchaseNameText;
    /**
     * selectedName starts as the intent extra and may be rewritten by the OK handler and again by
     * onNamePurchased before any download; fileName and britishFileName hold the resolved key
     * suffixes for the single-file path.
     */
    String purchaseName,selectedNameWithoutExtension, selectedName, privateDownloadPath, fileName,displayName,britishFileName,s3Bucket, personalizeFolder;
    File[] localFiles,localBritishFiles;
    /**
     * Filled by downloadNameGroup with one slot per case name, at the same index as s3Keys and
     * localFiles.
     */
    TransferObserver[] transferObservers, britishTransferObservers;
    String[] s3Keys,britishS3Keys;
    private c_2 purchaseHelper;
    private AppDataStore dataStore;
    BaseApplication app;
    /**
     * Names longer than this many characters are cut to this length and get "..." appended for
     * display.
     */
    int maxDisplayLength = 9;
    ProgressDialog progressDialog;
    String[] caseNames;
    ImageView eraserImage;
    String[] personalizeList;
    private static String TAG = "SelectName";
    /**
     * groupNames and groupFileNames are read as parallel arrays: index i of one pairs with index i
     * of the other.
     */
    String[] groupNames;
    String[] groupFileNames;
    /**
     * isDownloading is true from a transfer's IN_PROGRESS state until COMPLETED, FAILED or
     * onError.
     */
    boolean isPersonalizeGroupMatched,isDownloading;

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_purchase_name_close){
                // The close button does nothing while a download is running.
                if (!isDownloading){
                    finish();
                }
            }
        }
    };


    private void loadPersonalizeList() {

        personalizeList = getResources().getStringArray(R.array.personalize_list);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While downloading, a touch outside the window's decor hit rectangle returns false and is
        // dropped, so the popup cannot be dismissed from outside; touches inside are dispatched as
        // usual.
        if (isDownloading) {

            Rect dialogBounds = new Rect();
            getWindow().getDecorView().getHitRect(dialogBounds);
            if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }



    /**
     * Upper-cases only the first character, e.g. "anna" becomes "Anna"; an empty string throws,
     * since substring(0,1) needs one character.
     */
    String capitalize(String str){
        return str.substring(0,1)
                .toUpperCase() + str.substring(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result goes to the superclass only when purchaseHelper.w returns false.
        if (!purchaseHelper.w(requestCode, resultCode,data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The counter is incremented before downloading, so the next OK press builds the next product
     * number.
     */
    private void onNamePurchased(){
        incrementDownloadCount();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.file_downloading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Normalization is applied only when the name as given has no entry under its lookup key;
        // the lookup is then tried again with the normalized name.
        if (!LocalFileStore.getInstance(this).hasNames(NameHelper.toLookupKey(selectedName))){
            selectedName = MediaUrlHelper.normalize(selectedName);
        }

        if (LocalFileStore.getInstance(this).hasNames(NameHelper.toLookupKey(selectedName))){
            final List<String> nameList = LocalFileStore.getInstance(this).getNames(NameHelper.toLookupKey(selectedName));
            // Each case name is normalized in place; downloadNameGroup later appends ".m4a" to
            // this same array.
            caseNames = nameList.toArray(new String[nameList.size()]);
            for (int i = 0; i < nameList.size(); i++){
                caseNames[i] = MediaUrlHelper.normalize(caseNames[i]);
                AppLog.log(TAG,"Current Case Array - " + caseNames[i]);
            }
            downloadNameGroup(selectedName,caseNames);

        } else {
            // With no case list, a single file is fetched, first mapped to a group file name when
            // the name matches an encoded group name.
            downloadSingleName(resolvePersonalizedFileName(selectedName));
        }
        // The ad-free flag is written to both shared preferences and AppConfig right after the
        // download starts, whatever its outcome.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        preferences.edit().putBoolean(getString(R.string.AdFree),true).apply();
        AppConfig.getInstance(app).setAdFree("YES");
    }




    /**
     * Dismissal is skipped when the dialog is absent or hidden.
     */
    private void dismissProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();

        }
    }


    /**
     * Stores 1 under the number_of_names_after_restore preference, then closes the popup; both
     * transfer onError handlers call it.
     */
    private void showNamesAfterRestoreAndFinish(){
        PreferenceStore.putInt(this,getString(R.string.number_of_names_after_restore),1);
        finish();
    }






    /**
     * Compares the name without ".m4a" against each encoded group name. The first match sets
     * isPersonalizeGroupMatched and returns that group's file name with ".m4a". With no match,
     * name is returned unchanged.
     */
    private String resolvePersonalizedFileName(String name){

        // replace removes every ".m4a" occurrence, not only a trailing one.
        String nameWithoutExtension = name.replace(".m4a","");

        for (int i = 0; i < groupNames.length; i++){

            // Only an already-encoded name can match, since each group name is encoded before
            // comparing.
            if (nameWithoutExtension.equals(NameEncoder.encode(groupNames[i]))){

                isPersonalizeGroupMatched = true;
                String file = groupFileNames[i];
                AppLog.log("TAG","personalizeGroup - " + groupNames[i]);

                return file + ".m4a";
            }
        }

        return name;
    }


    /**
     * Sets the shared bucket, folder and file fields, then starts two transfers from one
     * TransferUtility: the main file and its British twin, both under personalizeFolder and saved
     * into getFilesDir(). Only the main transfer's listener changes state or UI.
     */
    private void downloadSingleName(String file){

        AppLog.log("SelectNameVip","File name = " + file);
        final String finalFile = file;
        s3Bucket = getString(R.string.s3_bucket);
        personalizeFolder = getString(R.string.s3_personalize_folder);
        fileName = file;
        // For example, "Anna.m4a" gives "Anna_British.m4a".
        britishFileName = file.replace(".m4a","") + "_British.m4a";
        privateDownloadPath = getFilesDir() + "/";

        // Second mapping pass: a fileName equal to an encoded group name plus ".m4a" switches both
        // names to that group's file name; the loop does not break, so the last match wins.
        for (int i = 0; i < groupNames.length; i++){

            if (fileName.equals(NameEncoder.encode(groupNames[i] + ".m4a"))){

                fileName = groupFileNames[i] + ".m4a";
                britishFileName = groupFileNames[i] + "_British.m4a";

            }
        }

        // Cognito credentials for US_WEST_2, with NDK_Key's value passed as the identity pool id.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                new NDK_Key().getS3ObjectKey(),
                Regions.US_WEST_2
        );


        // Local file names mirror the S3 key suffixes.
        final File localFile = new File(privateDownloadPath + fileName);
        final File localFileBritish = new File(privateDownloadPath + britishFileName);
        AmazonS3Client s3;
        s3 = new AmazonS3Client(credentialsProvider);
        new GetObjectRequest(s3Bucket,personalizeFolder + fileName).setRange(0, 10);

        final TransferUtility transferUtility = new TransferUtility(s3,getApplicationContext());
        final TransferObserver transferObserver = transferUtility.download(s3Bucket,personalizeFolder + fileName,localFile);

        final TransferObserver britishTransferObserver = transferUtility.download(s3Bucket,personalizeFolder + britishFileName,localFileBritish);

        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                // isDownloading turns on only at IN_PROGRESS, so the close, back and touch guards
                // stay off until the transfer reports that state.
                if (state == TransferState.IN_PROGRESS){
                    isDownloading = true;
                }

                if (state == TransferState.COMPLETED){
                    isDownloading = false;
                    dismissProgressDialog();

                    // For a matched group, a fileName equal to an encoded group file name plus
                    // ".m4a" is turned back into the paired group name before saving.
                    if (isPersonalizeGroupMatched){
                        for (int i = 0; i < groupNames.length; i++){

                            if (fileName.equals(NameEncoder.encode(groupFileNames[i] + ".m4a"))){
                                fileName = groupNames[i] + ".m4a";
                            }
                        }
                    }
                    // The row stores the name without ".m4a" and the static refreshNeeded flag is
                    // set before leaving.
                    saveNameToDatabase(fileName.replace(".m4a",""));
                    PersonalizeActivity.refreshNeeded = true;
                    Intent intent = new Intent(SelectName.this, DialogPurchaseName.class);
                    // The extra carries the file name passed in, minus ".m4a", not the remapped
                    // fileName field.
                    intent.putExtra("download_name",finalFile.replace(".m4a",""));
                    startActivity(intent);
                    finish();
                } else if (state == TransferState.FAILED){
                    isDownloading = false;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.log("E","Progress ID = " + finalFile);
            }

            @Override
            public void onError(int id, Exception ex) {
                // Unlike FAILED, onError also records the restore preference and finishes the
                // popup.
                isDownloading = false;
                dismissProgressDialog();
                showNamesAfterRestoreAndFinish();
                Toast.makeText(getApplicationContext(), "File Error, try again", Toast.LENGTH_SHORT).show();

                AppLog.log("onError","Error");
            }
        });

        britishTransferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                if (state == TransferState.COMPLETED){

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.log("E","Progress ID = " + britishFileName);
            }

            @Override
            public void onError(int id, Exception ex) {

            }
        });
        Toast.makeText(getApplicationContext(), "Downloading..", Toast.LENGTH_LONG).show();

    }

    /**
     * Appends ".m4a" to each entry of the caller's array in place, then builds parallel arrays of
     * keys, British keys, local files and observers at matching indexes. For "anna" this gives
     * keys "anna.m4a" and "anna_British.m4a", two transfers per name.
     */
    private void downloadNameGroup(final String fileName, final String[] names){
        s3Bucket = getString(R.string.s3_bucket);
        personalizeFolder = getString(R.string.s3_personalize_folder);
        for (int i = 0; i < names.length;i++){
            names[i] = names[i] + ".m4a";
        }
        s3Keys = new String[names.length];
        britishS3Keys = new String[names.length];
        localFiles = new File[names.length];
        localBritishFiles = new File[names.length];
        transferObservers = new TransferObserver[names.length];
        britishTransferObservers = new TransferObserver[names.length];

        for (int i = 0;i < names.length;i++){
            s3Keys[i] = names[i];
            britishS3Keys[i] = names[i].replace(".m4a", "") + "_British.m4a";
        }
        privateDownloadPath = getFilesDir() + "/";
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                new NDK_Key().getS3ObjectKey(),
                Regions.US_WEST_2
        );

        for (int i = 0;i < names.length;i++){

            localFiles[i] = new File(privateDownloadPath + s3Keys[i]);
            localBritishFiles[i] = new File(privateDownloadPath + britishS3Keys[i]);

        }

        AmazonS3Client s3;
        s3 = new AmazonS3Client(credentialsProvider);
        final TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());

        for (int i = 0;i < names.length;i++){
            transferObservers[i] = transferUtility.download(s3Bucket, personalizeFolder + s3Keys[i], localFiles[i]);
            britishTransferObservers[i] = transferUtility.download(s3Bucket, personalizeFolder + britishS3Keys[i], localBritishFiles[i]);

        }

        // Only the first main transfer has a listener; its COMPLETED state saves every name in
        // names, whether or not the other transfers have finished.
        transferObservers[0].setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                if (state == TransferState.IN_PROGRESS){
                    isDownloading = true;
                }

                if (state == TransferState.COMPLETED){
                    isDownloading = false;
                    dismissProgressDialog();
                    // One row per case name, each stored without ".m4a".
                    for (int i = 0; i < names.length; i++){
                        saveNameToDatabase(names[i].replace(".m4a",""));
                    }
                    PersonalizeActivity.refreshNeeded = true;
                    Intent intent = new Intent(SelectName.this, DialogPurchaseName.class);
                    // fileName here is the method parameter, which shadows the field of the same
                    // name.
                    intent.putExtra("download_name",fileName.replace(".m4a",""));
                    startActivity(intent);
                    finish();

                } else if (state == TransferState.FAILED){
                    isDownloading = false;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.log("E","Progress ID = " + fileName);

            }

            @Override
            public void onError(int id, Exception ex) {
                isDownloading = false;
                dismissProgressDialog();
                showNamesAfterRestoreAndFinish();
                Toast.makeText(getApplicationContext(), "File Error, try again", Toast.LENGTH_SHORT).show();

                AppLog.log("onError","Error");
            }
        });

        // The British listener only logs progress; it does not touch isDownloading or the dialog.
        britishTransferObservers[0].setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                if (state == TransferState.COMPLETED){


                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.log("E","Progress ID = " + britishS3Keys);
            }

            @Override
            public void onError(int id, Exception ex) {

            }
        });
        Toast.makeText(getApplicationContext(), "Downloading..", Toast.LENGTH_LONG).show();

    }

    /**
     * Opens a writable database, inserts one row into "names" with the given value in the "name"
     * column, then closes the helper.
     */
    private void saveNameToDatabase(String name){
        NamesDatabaseHelper namesDatabaseHelper = new NamesDatabaseHelper(SelectName.this);
        SQLiteDatabase db = namesDatabaseHelper.getWritableDatabase();
        ContentValues namesContentValues = new ContentValues();
        namesContentValues.put("name",name);
        db.insert("names",null,namesContentValues);
        namesDatabaseHelper.close();
    }

    /**
     * Creates dataStore and purchaseHelper with a key from NDK_Key and a callback object, then
     * calls purchaseHelper.x straight away.
     */
    private void setupPurchaseHelper(){

        dataStore = new AppDataStore(this);
        // PURCHASE HELPER
        purchaseHelper = new c_2(this, new NDK_Key().getPublicKey(), new c_2.c_3() {

            @Override
            public void a() {

            }

            @Override
            public void d(String productId, i details) {

                // purchaseName is set by the OK handler before purchaseHelper.E is called, so a
                // report for any other id is ignored.
                if (productId.equals(purchaseName)){
                    Toast.makeText(getApplicationContext(), "Purchased", Toast.LENGTH_LONG).show();
                    onNamePurchased();
                }

            }

            @Override
            public void b(int errorCode, Throwable error) {

            }

            @Override
            public void c() {


            }

        });
        purchaseHelper.x();
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while a download is running.
        if (!isDownloading){
            super.onBackPressed();
        }
    }

    /**
     * Reads the counter, adds one and writes it back; for example 9 becomes 10, so the next
     * product id ends in "name10".
     */
    private void incrementDownloadCount(){
        String key = getString(R.string.download_name_number_preference);
        int downloadCount = PreferenceStore.getInt(this, key);
        downloadCount = downloadCount + 1;
        PreferenceStore.putInt(this, key, downloadCount);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_select_name);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        app = (BaseApplication) getApplicationContext();
        // purchaseHelper is created before the views, so it exists before onActivityResult can
        // run.
        setupPurchaseHelper();
        closeButton = findViewById(R.id.btn_purchase_name_close);
        okButton = findViewById(R.id.btn_purchase_name_ok);
        purchaseNameText = findViewById(R.id.purchase_name_txt);
        eraserImage = findViewById(R.id.name_popup_eraser);
        closeButton.setOnClickListener(closeClickListener);
        okButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Ignored while downloading; once the counter reaches 50, DialogMaximumName is
                // shown instead of starting a purchase.
                if (!isDownloading){
                    if (PreferenceStore.getInt(SelectName.this, getString(R.string.download_name_number_preference)) >= 50){
                        startActivity(new Intent(SelectName.this,DialogMaximumName.class));

                    }else {
                        // A name with a space whose capitalized form without ".m4a" is not in
                        // groupNames is replaced by NameHelper.findMatch against personalizeList.
                        if (selectedName.contains(" ")){
                            if (!NameHelper.contains(capitalize(selectedName.replace(".m4a","")),groupNames)){
                                selectedName = NameHelper.findMatch(selectedName,personalizeList);
                            }
                        }

                        // The product id is prefix + "name" + counter, with a leading zero below
                        // 10: a counter of 3 gives prefix + "name03", 12 gives prefix + "name12".
                        if (PreferenceStore.getInt(SelectName.this, getString(R.string.download_name_number_preference)) < 10){
                            purchaseName = AppConfig.getInstance(app).getProductPrefix() + "name0" +
                                    PreferenceStore.getInt(SelectName.this, getString(R.string.download_name_number_preference));

                        } else {

                            purchaseName = AppConfig.getInstance(app).getProductPrefix() + "name" +
                                    PreferenceStore.getInt(SelectName.this, getString(R.string.download_name_number_preference));

                        }
                        // The activity and the product id just built are handed to
                        // purchaseHelper.E.
                        purchaseHelper.E(SelectName.this,purchaseName);

                    }
                }
            }
        });


        loadPersonalizeList();
        groupNames = getResources().getStringArray(R.array.group_name_list);
        groupFileNames = getResources().getStringArray(R.array.group_file_name_list);

        // The SELECT_NAME extra must be present; a null would throw at the replace below.
        selectedName = getIntent().getStringExtra("SELECT_NAME");
        selectedNameWithoutExtension = selectedName.replace(".m4a","");
        displayName = selectedNameWithoutExtension;
        // For example, "Christopher" has 11 characters and shows as "Christoph...".
        if (displayName.length() > maxDisplayLength){
            displayName = displayName.subSequence(0,maxDisplayLength) + "...";
        } else {
            displayName = selectedNameWithoutExtension;
        }
        purchaseNameText.setText(capitalize(displayName));

        // The eraser image is shown only when the status is "YES"; a null status leaves the
        // layout's own visibility.
        if (AppConfig.getInstance(app).getEraserStatus() != null){
            if (AppConfig.getInstance(app).getEraserStatus().equals("YES")){
                eraserImage.setVisibility(View.VISIBLE);
            } else {
                eraserImage.setVisibility(View.GONE);
            }
        }

        // onNamePurchased later fetches LocalFileStore through getInstance again.
        LocalFileStore.getInstance(this).close();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing, so it does not outlive the destroyed activity.
        dismissProgressDialog();
    }
}
