/*
 * Shows a transparent, title-less popup that offers to turn on call recording and routes the user
 * from its three buttons. Choosing record saves the recording flag in shared preferences and
 * CallStateHolder, then checks camera and audio permissions. Once both are granted, callType 2
 * opens F4_CallOutActivity and any other type just closes the popup. A denied request may open
 * DialogAlert before the popup finishes. A checkbox separately stores the "don't show" choice, and
 * touches outside the window's bounds are dropped.
 */
package com.fenvotec.videocallsanta.Popup;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.F4_CallOutActivity;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.state.ActivityNavigator;
import com.fenvotec.videocallsanta.state.CallStateHolder;

public class DialogTurnRecord extends Activity {

    ImageView popupImage;
    ImageButton closeButton;
    ImageButton noThanksButton;
    ImageButton recordButton;
    CheckBox recordCheckBox;

    SharedPreferences recordPreferences;
    SharedPreferences.Editor recordPreferencesEditor;
    SharedPreferences dontShowPreferences;
    SharedPreferences.Editor dontShowPreferencesEditor;
    int callType;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the combined camera and
     * audio request made by checkPermissionsAndProceed.
     */
    public final int permissionRequestCode = 111;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_turnrecord);
        // A transparent window background lets the layout's popup image appear to float over the
        // activity underneath.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); //원래 화면이미지 없앰


        // 화면 세팅
        popupImage = findViewById(R.id.img_turnrecord_popup);
        // The decoded bitmap is wrapped in a BitmapDrawable and set as the background, which is
        // the type releaseBackground casts back to so it can recycle the bitmap in onDestroy.
        popupImage.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.f4_popup_call_recording)));
        closeButton = findViewById(R.id.btn_turnrecord_close);
        noThanksButton = findViewById(R.id.btn_turnrecord_nothanks);
        recordButton = findViewById(R.id.btn_turnrecord_record);


        // 버튼 동작 정의 ( 닫기, 아니요, 녹화하기)
        closeButton.setOnClickListener(clickListener);
        noThanksButton.setOnClickListener(clickListener);
        recordButton.setOnClickListener(clickListener);

        // 다시 보지 않기 체크
        recordCheckBox = findViewById(R.id.tgg_call_record_popup);
        // Each toggle rewrites the same boolean key and copies the value into CallStateHolder, so
        // the in-memory state and the stored flag stay equal. apply() writes the preference
        // asynchronously.
        recordCheckBox.setOnCheckedChangeListener (new CheckBox.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                dontShowPreferences = getSharedPreferences(getString(R.string.call_dontshow_preference), Activity.MODE_PRIVATE);
                dontShowPreferencesEditor = dontShowPreferences.edit();
                dontShowPreferencesEditor.putBoolean("call_dontshow_status", isChecked);
                dontShowPreferencesEditor.apply();
                CallStateHolder.getInstance().setCallDontShow( isChecked );
            }
        });

        // callType is read once, at creation. On every permission path, value 2 is the only one
        // that leads to F4_CallOutActivity; any other value just closes the popup.
        callType = ActivityNavigator.getInstance().getCallType();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        View view = findViewById(R.id.img_turnrecord_popup);
        releaseBackground(view);
    }

    /**
     * Clears the drawable callback, recycles the bitmap and then removes the background, so the
     * bitmap decoded in onCreate is freed when the popup is destroyed. A null view or a null
     * background skips all of these steps.
     */
    private void releaseBackground(View view){
        if(view != null){
            Drawable background = view.getBackground();
            if(background != null){
                background.setCallback(null);
                ((BitmapDrawable) background).getBitmap().recycle();
                view.setBackgroundDrawable(null);
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_turnrecord_close:
                    finish();
                    break;

                // NO_THANKS is set to YES only when the stored CALL_TYPE is exactly "OUT". For any
                // other call type, the popup closes without storing the refusal.
                case R.id.btn_turnrecord_nothanks:
                    if(PreferenceStore.getString(getApplicationContext(), "CALL_TYPE").equals("OUT")){
                        PreferenceStore.putString(getApplicationContext(), "NO_THANKS", "YES");
                    }
                    finish();
                    break;

                case R.id.btn_turnrecord_record:
                    // The recording flag is saved before permissions are checked, so recording
                    // stays enabled even if the permission request is later denied.
                    PreferenceStore.putString(getApplicationContext(), "NO_THANKS", "NO");
                    saveRecordStatus();
                    checkPermissionsAndProceed();
                    break;
            }
        }
    };


    private void saveRecordStatus() {
        recordPreferences = getApplicationContext().getSharedPreferences(getString(R.string.record_preference), Activity.MODE_PRIVATE);
        recordPreferencesEditor = recordPreferences.edit();
        recordPreferencesEditor.putBoolean("record_status", true);
        recordPreferencesEditor.apply();
        CallStateHolder.getInstance().setRecordEnabled( true );
    }


    /**
     * Below API level M there are no runtime permission prompts, so the else branch treats both
     * permissions as available and routes by call type straight away.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermissionsAndProceed() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                if(callType == 2) openCallOutActivity();
                else finish();

            } else {
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                // The answer arrives later in onRequestPermissionsResult, and the popup stays open
                // until then.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                        , permissionRequestCode);
                }
        } else {
            if(callType == 2) openCallOutActivity();
            else finish();
        }

    }

    private void openCallOutActivity(){
        Intent intent = new Intent(this, F4_CallOutActivity.class);
        startActivity(intent);
        finish();
    }


    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // grantResults follow the order of the requested array, so index 0 is CAMERA and
                // index 1 is RECORD_AUDIO.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (callType==2) openCallOutActivity();
                    else finish();
                } else {
                    // After a denial, a false rationale result selects the alert. Camera is
                    // checked first, so if both are false, only the camera alert (ALERT_NUM 1) is
                    // shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean camera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                        boolean audio = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);

                        if (!camera) {
                            Intent dialogIntent = new Intent(this, DialogAlert.class);
                            dialogIntent.putExtra("ALERT_NUM",1); //CAMERA
                            startActivity(dialogIntent);
                        } else if(!audio) {
                            Intent dialogIntent = new Intent(this, DialogAlert.class);
                            dialogIntent.putExtra("ALERT_NUM",0); //AUDIO
                            startActivity(dialogIntent);
                        }
                    }
                }
                // For this request code the popup closes after every result, whether the
                // permissions were granted or denied.
                finish();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /**
     * Dialog 영역 이외 클릭 방지
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // The decor view's hit rectangle is compared with the event's coordinates. A point outside
        // it returns false without dispatching, so touches outside the dialog frame reach no view.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if(!dialogBounds.contains( (int) ev.getX(),( int ) ev.getY())){
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

}
