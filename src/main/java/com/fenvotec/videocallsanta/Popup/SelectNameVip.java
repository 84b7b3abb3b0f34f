/*
 * Shows a popup for one chosen personalization name and, on OK, downloads its audio clips from an
 * S3 bucket into the app's internal files directory. onCreate reads the selected name and a
 * restored-list flag from the intent, shows how many names remain, and loads the LocalFileStore.
 * The OK handler resolves the name against the personalize and group lists. It then calls
 * downloadNameSet when the store holds variants under the name's lookup key, or downloadSingleName
 * otherwise. Each name starts a main download and a "_British" download. Completion of the watched
 * main transfer lowers the remaining-name count, stores the name in the names database and opens
 * DialogPurchaseName.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.fenvotec.videocallsanta.BaseApplication;
import com.fenvotec.videocallsanta.Data.database.PurchaseDatabaseHelper;
import com.fenvotec.videocallsanta.Data.database.NamesDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Ndk.NDK_Key;
import com.fenvotec.videocallsanta.PersonalizeActivity;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.SafeClickListener;
import com.fenvotec.videocallsanta.log.AppLog;
import com.fenvotec.videocallsanta.text.NameEncoder;
import com.fenvotec.videocallsanta.storage.LocalFileStore;
import com.fenvotec.videocallsanta.util.MediaUrlHelper;
import com.fenvotec.videocallsanta.util.NameHelper;

import java.io.File;
import java.util.List;

public class SelectNameVip extends Activity {

    String fileName;
    String bucketName;
    String personalizeFolder;
    String downloadPath;
    /**
     * Set true on IN_PROGRESS and cleared on COMPLETED, FAILED or onError of the watched transfer.
     * While true, the close and cancel buttons, back, OK and touches outside the window are all
     * ignored.
     */
    boolean isDownloading;
    ImageButton closeButton, cancelButton, okButton;
    /**
     * Close and cancel behave the same; the OK button has its own listener registered in onCreate.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_select_name_close:
                    if (!isDownloading) finish();
                    break;
                case R.id.btn_select_name_cancel:
                    if (!isDownloading) finish();
                    break;
                default:
                    break;
            }
        }
    };

    String[] personalizeNames;
    String selectedName;
    TextView titleText;
    private void loadPersonalizeList(){
        // The OK handler searches these names to find a match for a selected name that contains a
        // space.
        personalizeNames = getResources().getStringArray(R.array.personalize_list);
    }



    /**
     * Taken from the intent, defaulting to false. It decides which counter is shown and
     * decremented: the restore count in preferences when true, or the Vip Package "after_names"
     * value in the purchase database when false.
     */
    boolean hasRestoredList;
    String[] caseNames;
    BaseApplication app;


    /**
     * The preference count minus one, so it shows the count after this download; a stored 3
     * displays as 2. It is only put on screen for a restored list.
     */
    int nameCount = 0;
    TextView afterNumText;
    ImageView mainImage, namesCountImage;
    File[] localFiles;
    String[] downloadFileNames;
    TransferObserver[] transferObservers;

    File[] localBritishFiles;
    String[] britishFileNames;
    TransferObserver[] britishObservers;
    String britishFileName;


    /** Simple progress dialog to use while we are waiting on the download **/
    ProgressDialog progressDialog;
    /**
     * progressDialog is null until OK is pressed, so the null check guards closing before any
     * download. Nothing is dismissed once the activity is finishing.
     */
    private void dismissProgressDialog(){
        if(!isFinishing()){
            if(progressDialog != null){
                if(progressDialog.isShowing()) progressDialog.dismiss();
            }
        }
    }


    String baseName;
    //for the capitalization changes
    String[] groupNames,groupFileNames;
    /**
     * Only findGroupFileName sets this, and only to true, so after one match it stays true for
     * this activity. downloadSingleName's completion reads it.
     */
    boolean isGroupMatched;
    /**
     * Strips ".m4a" and compares the rest with each encoded group name; the first match returns
     * the group file name at the same index plus ".m4a". For example, if
     * NameEncoder.encode(groupNames[2]) equals "x", then "x.m4a" becomes groupFileNames[2] +
     * ".m4a". Without a match the input is returned unchanged. groupNames and groupFileNames must
     * be parallel arrays in the same order.
     */
    private String findGroupFileName(String name){
        String fileName = name.replace(".m4a","");
        for(int i = 0; i < groupNames.length; i++){
            if(fileName.equals(NameEncoder.encode(groupNames[i]))){
                isGroupMatched = true;
                fileName = groupFileNames[i];
                AppLog.debug("TAG", "personalizeGroup - " + groupNames[i]);
                return fileName + ".m4a";
            }
        }
        return name;
    }

    private void decrementPurchasedCount(){
        PurchaseDatabaseHelper purchaseDatabase = PurchaseDatabaseHelper.getInstance(this);
        // The count is stored as text, so Integer.parseInt throws NumberFormatException if the
        // stored value is not a whole number.
        int afterCount = Integer.parseInt(purchaseDatabase.getValue("PurchaseData", "inapp_items", "Vip Package", "after_names"));
        afterCount-=1;
        purchaseDatabase.setValue("PurchaseData", "inapp_items", "Vip Package", "after_names", String.valueOf(afterCount));
    }
    private void decrementRestoredCount(){
        int afterCount = PreferenceStore.getInt(this,getString(R.string.number_of_names_after_restore));
        // Decrements only when the count is above zero, so 1 becomes 0 and 0 stays 0.
        if(afterCount > 0){
            afterCount -= 1;
            PreferenceStore.putInt(this,getString(R.string.number_of_names_after_restore),afterCount);
        }
    }
    /**
     * Inserts a single row into the "names" table and closes the helper each call, so
     * downloadNameSet opens one connection per name. The insert's return value is ignored.
     */
    private void saveNameToDatabase(String name){
        NamesDatabaseHelper helper = new NamesDatabaseHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name",name);
        db.insert("names", null, values);
        helper.close();
    }


    /**
     * Precondition: names must be non-empty, because the listener is attached to index 0 and an
     * empty array throws ArrayIndexOutOfBoundsException. For names {"anna","Anna"} it downloads
     * anna.m4a, anna_British.m4a, Anna.m4a and Anna_British.m4a.
     */
    private void downloadNameSet(final String mainName, String[] names){
        //Set Download File Info
        bucketName = getString(R.string.s3_bucket);
        personalizeFolder = getString(R.string.s3_personalize_folder);
        //Append the file extension
        for(int i = 0; i < names.length; i++){
            // This changes the caller's array in place; the caller passes caseNames, so that
            // field's entries gain the extension too. The completion listener later reads these
            // suffixed strings.
            names[i] = names[i] + ".m4a";
        }

        downloadFileNames = new String[names.length];
        britishFileNames = new String[names.length];

        localFiles = new File[names.length];
        localBritishFiles = new File[names.length];

        transferObservers = new TransferObserver[names.length];
        britishObservers = new TransferObserver[names.length];

        //Add files to download to list
        for(int i = 0; i < names.length; i++){
            // The British name drops ".m4a" and adds "_British.m4a", so "anna.m4a" becomes
            // "anna_British.m4a".
            downloadFileNames[i] = names[i];

            //Build British filename
            britishFileNames[i] = names[i].replace(".m4a","") + "_British.m4a";
        }


        // Files sit directly in the internal files directory under the same name as the S3 key's
        // last part, so each name maps to one fixed local path.
        downloadPath = getFilesDir() + "/";
        // Initialize the AWS Credential - use the CognitoCachingCredentialsProvider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                new NDK_Key().getS3ObjectKey(), // Identity Pool ID
                Regions.US_WEST_2 // Region
        );


        //Setup the local download file
        for(int i = 0; i < names.length; i++){
            localFiles[i] = new File(downloadPath + downloadFileNames[i]);
            localBritishFiles[i] = new File(downloadPath + britishFileNames[i]);
        }

        final AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
        // One client and one TransferUtility serve every download started by this call.
        TransferUtility transferUtility = new TransferUtility(s3Client, getApplicationContext());

        for(int i = 0; i < names.length; i++){
            // Both downloads for every name are started here at once; each S3 key is the folder
            // prefix plus the file name.
            transferObservers[i] = transferUtility.download(
                    bucketName,     /* The bucket to download from */
                    personalizeFolder + downloadFileNames[i],    /* The S3 key of the file */
                    localFiles[i]    /* The file location(local) */
            );
            britishObservers[i] = transferUtility.download(
                    bucketName,     /* The bucket to download from */
                    personalizeFolder + britishFileNames[i],    /* The S3 key of the file */
                    localBritishFiles[i]    /* The file location(local) */
            );
        }
        //Observer the downloads
        transferObservers[0].setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState transferState) {
                // Only the first main file is watched. Its COMPLETED state triggers the count
                // update, the database writes and finish(), even if other files in the set are
                // still transferring.
                if(transferState == TransferState.IN_PROGRESS){
                    isDownloading = true;
                }else if(transferState == TransferState.COMPLETED){
                    isDownloading = false;
                    dismissProgressDialog();

                    if(hasRestoredList){
                        SelectNameVip.this.decrementRestoredCount();
                    }else {
                        SelectNameVip.this.decrementPurchasedCount();
                    }

                    //Add names to database
                    for(int i = 0; i < names.length; i++) {
                        // Stored without the extension, so "Anna.m4a" is saved as "Anna". Each
                        // variant in the set gets its own row.
                        saveNameToDatabase(names[i].replace(".m4a", ""));
                    }
                    //flag the personalize activity to refresh
                    PersonalizeActivity.refreshNeeded = true;

                    Intent dialogIntent = new Intent(SelectNameVip.this,DialogPurchaseName.class);
                    dialogIntent.putExtra("download_name", mainName.replace(".m4a",""));
                    startActivity(dialogIntent);
                    // Finishing after startActivity closes the popup so the purchase dialog shows
                    // alone.
                    SelectNameVip.this.finish();
                }else if(transferState == TransferState.FAILED){
                    // FAILED shows no toast, unlike onError. The flag and dialog are reset, so OK
                    // can be pressed again.
                    isDownloading = false;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.debug("E", "Progress ID = " + mainName);
            }

            @Override
            public void onError(int id, Exception ex) {
                isDownloading = false;
                dismissProgressDialog();
                Toast.makeText(getApplicationContext(), "File Error", Toast.LENGTH_SHORT).show();
                AppLog.debug("onError", "Error");
            }
        });


        // The British listener only logs progress, so a British file's success or failure never
        // changes the flow or the counters.
        britishObservers[0].setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState transferState) {
                if(transferState == TransferState.COMPLETED){

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.debug("E", "Progress ID = " + britishFileNames);
            }

            @Override
            public void onError(int id, Exception ex) {

            }
        });

        Toast.makeText(getApplicationContext(), "Downloading..", Toast.LENGTH_LONG).show();
    }

    /**
     * Takes a name that already carries ".m4a" (findGroupFileName returns it that way) and keeps
     * it in the fileName field, which the completion listener reads and may rewrite.
     */
    private void downloadSingleName(String name){
        //Set Download File Info
        AppLog.debug("SelectNameVip", "File name = " + name);
        bucketName = getString(R.string.s3_bucket);
        personalizeFolder = getString(R.string.s3_personalize_folder);

        fileName = name;
        //Build British filename
        britishFileName = name.replace(".m4a","") + "_British.m4a";

        downloadPath = getFilesDir() + "/";

        //fix group name capitalizations
        for(int i = 0; i < groupNames.length; i++){
            // Unlike findGroupFileName, the extension is added before encoding here. There is no
            // break, so the last matching group wins, and the British name follows the group file
            // name.
            if(fileName.equals(NameEncoder.encode(groupNames[i] + ".m4a"))){
                fileName = groupFileNames[i] + ".m4a";
                //Build British filename
                britishFileName = groupFileNames[i] + "_British.m4a";
            }
        }
        // Initialize the AWS Credential - use the CognitoCachingCredentialsProvider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                new NDK_Key().getS3ObjectKey(), // Identity Pool ID
                Regions.US_WEST_2 // Region
        );

        File localFile, localFileBritish;

        //Setup the local download file
        localFile = new File(downloadPath + fileName);
        localFileBritish = new File(downloadPath + britishFileName);

        final AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);

        GetObjectRequest getRequest = new GetObjectRequest(bucketName,personalizeFolder + fileName);
        getRequest.setRange(0,10);

        TransferUtility transferUtility = new TransferUtility(s3Client, getApplicationContext());

        // The main file and its British variant download at the same time, each to its own path in
        // the files directory.
        TransferObserver transferObserver = transferUtility.download(
                bucketName,     /* The bucket to download from */
                personalizeFolder + fileName,    /* The S3 key of the file */
                localFile    /* The file location(local) */
        );

        TransferObserver britishObserver = transferUtility.download(
                bucketName,
                personalizeFolder +  britishFileName,
                localFileBritish
        );


        //Observer the downloads
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState transferState) {
                // Only the main transfer's states drive the UI and bookkeeping; the British
                // transfer has no effect on them.
                if(transferState == TransferState.IN_PROGRESS){
                    isDownloading = true;
                }else if(transferState == TransferState.COMPLETED){
                    isDownloading = false;
                    dismissProgressDialog();

                    if(hasRestoredList){
                        SelectNameVip.this.decrementRestoredCount();
                    }else {
                        SelectNameVip.this.decrementPurchasedCount();
                    }

                    //fix group name capitalizations on the fileName used to save to db
                    if(isGroupMatched){
                        for(int i = 0; i < groupNames.length; i++){
                            if(fileName.equals(NameEncoder.encode(groupFileNames[i] + ".m4a"))){
                                fileName = groupNames[i] + ".m4a";
                            }
                        }
                    }

                    //Add name to database
                    saveNameToDatabase(fileName.replace(".m4a",""));
                    //flag the personalize activity to refresh
                    PersonalizeActivity.refreshNeeded = true;


                    Intent dialogIntent = new Intent(SelectNameVip.this,DialogPurchaseName.class);
                    // The dialog gets the name as passed to this method, not the rewritten
                    // fileName.
                    dialogIntent.putExtra("download_name",name.replace(".m4a",""));
                    startActivity(dialogIntent);
                    SelectNameVip.this.finish();
                }else if(transferState == TransferState.FAILED){
                    isDownloading = false;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.debug("E", "Progress ID = " + name);
            }

            @Override
            public void onError(int id, Exception ex) {
                isDownloading = false;
                dismissProgressDialog();
                Toast.makeText(getApplicationContext(), "File Error", Toast.LENGTH_SHORT).show();
                AppLog.debug("onError", "Error");

            }
        });


        britishObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState transferState) {
                if(transferState == TransferState.COMPLETED){
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                AppLog.debug("E", "Progress ID = " + britishFileName);
            }

            @Override
            public void onError(int id, Exception ex) {

            }
        });


        Toast.makeText(getApplicationContext(), "Downloading..", Toast.LENGTH_LONG).show();
    }

    String displayName;
    /**
     * Titles longer than this are cut to 15 characters plus "...", so a 17-character name shows
     * its first 15 characters followed by "...".
     */
    int maxNameLength = 15;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While downloading, a touch whose point lies outside the decor view's hit rectangle is
        // dropped by returning false, so tapping outside cannot close the popup. Touches inside
        // are still delivered.
        if(isDownloading){
            Rect dialogBounds = new Rect();
            getWindow().getDecorView().getHitRect(dialogBounds);
            if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
                return false;
            }
        }
            return super.dispatchTouchEvent(ev);
    }

    /**
     * Upper-cases only the first character, so "anna" becomes "Anna". An empty string throws
     * StringIndexOutOfBoundsException from substring.
     */
    String capitalize(String name){
        String firstLetter = name.substring(0,1).toUpperCase();
        String allOthers = name.substring(1);
        return firstLetter + allOthers;
    }

    @Override
    public void onBackPressed() {
        if(!isDownloading) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_select_vip_name);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        app = (BaseApplication) getApplicationContext();


        mainImage = findViewById(R.id.download_main_img);
        namesCountImage = findViewById(R.id.number_of_names);
        closeButton = findViewById(R.id.btn_select_name_close);
        cancelButton = findViewById(R.id.btn_select_name_cancel);
        okButton = findViewById(R.id.btn_select_name_ok);
        titleText = findViewById(R.id.select_name_txt);
        afterNumText = findViewById(R.id.select_name_after_num);

        Intent intent = getIntent();
        // SELECT_NAME must be present, because the replace call below throws NullPointerException
        // on null.
        selectedName = intent.getStringExtra("SELECT_NAME");
        hasRestoredList = intent.getBooleanExtra(this.getString(R.string.restore_name_list_exists), false);

        baseName = selectedName.replace(".m4a","");

        //set names left set image based on num names left
        nameCount = PreferenceStore.getInt(this,getString(R.string.number_of_names_after_restore));
        //subtract one
        nameCount -= 1;

        if(hasRestoredList){
            mainImage.setImageResource(R.drawable.popup_name_many);
            //set remaining names
            afterNumText.setText(String.valueOf(nameCount));
            if(nameCount <= 0){
                namesCountImage.setVisibility(View.VISIBLE);
            }
        }else{
            mainImage.setImageResource(R.drawable.popup_name_vip);
            //set remaining names
            PurchaseDatabaseHelper purchaseDatabase = PurchaseDatabaseHelper.getInstance(this);
            // Shows the stored string as it is, with no subtraction, unlike the restored branch.
            afterNumText.setText(purchaseDatabase.getValue("PurchaseData","inapp_items","Vip Package","after_names"));
        }

        // This runs after both branches and sets the final visibility of the indicator; only the
        // exact text "0" shows it.
        if(afterNumText.getText().equals("0")){
            namesCountImage.setVisibility(View.VISIBLE);
        }else{
            namesCountImage.setVisibility(View.GONE);
        }



        closeButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        okButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Ignores OK while a transfer is running, so a second tap cannot start duplicate
                // downloads.
                if(!isDownloading){

                    // For a name with a space that is not a group name after capitalizing, the
                    // name is replaced by its match in personalizeNames.
                    if(selectedName.contains(" ")){

                        if(!NameHelper.contains(capitalize(selectedName.replace(".m4a","")),groupNames)){
                           selectedName = NameHelper.findMatch(selectedName,personalizeNames);
                        }
                    }


                    // The dialog cannot be cancelled by the user; it closes through the transfer
                    // callbacks or dismissProgressDialog.
                    progressDialog = new ProgressDialog(SelectNameVip.this);
                    progressDialog.setMessage(getString(R.string.file_downloading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();


                    // If the lookup key is not found, the name is normalized and then checked
                    // again.
                    if(!LocalFileStore.getInstance(SelectNameVip.this).hasNames(NameHelper.toLookupKey(selectedName))){
                        selectedName = MediaUrlHelper.normalize(selectedName);
                    }

                    if(LocalFileStore.getInstance(SelectNameVip.this).hasNames(NameHelper.toLookupKey(selectedName))){

                        // Each stored variant is normalized before download; downloadNameSet then
                        // adds ".m4a" to every entry.
                        List<String> nameList = LocalFileStore.getInstance(SelectNameVip.this).getNames(NameHelper.toLookupKey(selectedName));
                        caseNames = new String[nameList.size()];
                        caseNames = nameList.toArray(caseNames);
                        for(int i = 0; i < nameList.size(); i++){
                            caseNames[i] = MediaUrlHelper.normalize(caseNames[i]);
                            AppLog.debug("SelectNameVip", "Current Case Array - " + caseNames[i]);
                        }
                        SelectNameVip.this.downloadNameSet(selectedName,caseNames);
                    }else{

                        //map a group name to its file name if matched
                        String name = SelectNameVip.this.findGroupFileName(selectedName);
                        // With no variant set in the store, the single name is downloaded after
                        // any group file name mapping.
                        SelectNameVip.this.downloadSingleName(name);
                    }



                }
            }
        });


        // Loaded after the OK listener is attached but still inside onCreate, so both arrays exist
        // before any click can read them.
        groupNames = getResources().getStringArray(R.array.group_name_list);
        groupFileNames = getResources().getStringArray(R.array.group_file_name_list);

        loadPersonalizeList();

        // The title uses the name without ".m4a", truncated to maxNameLength, then capitalized.
        displayName = baseName;
        if(displayName.length() > maxNameLength){
            displayName = displayName.subSequence(0,maxNameLength) + "...";
        }
        titleText.setText(capitalize(displayName));
        // The store is loaded before any click can call hasNames or getNames on it.
        LocalFileStore.getInstance(this).load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
    }
}
