/*
 * Lets the user choose a single or side-by-side layout and a high, medium or low quality, then
 * renders a video with FFmpeg and offers it for sharing. onCreate reads the recorded input path,
 * its duration and the intent extras into fields. The next button checks storage permissions and
 * then calls prepareAndRender. That method copies the source video and watermark from assets into
 * the files folder when they are missing. configureSizes and applyQualityAndRender then fill the
 * size, frame rate, bitrate and output-name fields, and renderSingle or renderCombined reads them.
 * The FFmpeg command runs on a background thread while a progress dialog shows a percentage, and
 * on success the share dialog opens with the output file name.
 */
package com.fenvotec.videocallsanta.Popup;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.fenvotec.videocallsanta.Alarm.VideoInfo;
import com.fenvotec.videocallsanta.BaseApplication;
import com.fenvotec.videocallsanta.R;
import com.fenvotec.videocallsanta.SafeClickListener;
import com.fenvotec.videocallsanta.config.AppConfig;
import com.fenvotec.videocallsanta.log.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class PopupQuality extends Activity
{
    /**
     * Holds the fully qualified class name.
     */
    private String className = PopupQuality.class.getName();
    BaseApplication app;

    ImageButton nextButton;
    ImageButton closeButton;

    ImageView popupImage;
    ImageView sampleView;

    RadioGroup viewRadioGroup;
    RadioButton singleViewRadio;
    RadioButton doubleViewRadio;

    RadioGroup qualityRadioGroup;
    RadioButton highRadio;
    RadioButton mediumRadio;
    RadioButton lowRadio;
    TextView highQualityText;

    SimpleDateFormat dateFormat;
    Date createdDate;
    long createdTime;
    String timeStamp;

    /**
     * Passed to requestPermissions and matched by the case 101 branch of
     * onRequestPermissionsResult, so the two must stay equal.
     */
    public final int requestCode = 101;

    ProgressDialog progressDialog;

    String directory;
    String inputPath;
    String duration;
    String fileName;
    String recordFileName;
    String startTime;
    String bitrate;
    String outputSize;
    String frameRate;
    String filterChain;
    String overlaySize;
    int resolution;
    int durationSeconds;
    /**
     * Captures the characters after "time=" that are digits, word characters or colons; a period
     * stops the match, so "time=00:00:05.12" yields "00:00:05".
     */
    Pattern timePattern;

    /**
     * Fixes the creation instant when the activity object is built; onCreate later formats it into
     * timeStamp.
     */
    public PopupQuality()
    {
        createdTime = System.currentTimeMillis();
        createdDate = new Date(createdTime);
        // The pattern is compiled once here so it can be reused without recompiling.
        timePattern = Pattern.compile("time=([\\d\\w:]+)");

    }

    /**
     * Sets up the popup window, wires the preview, quality and button listeners, locks high
     * quality when premium is not bought, and finally reads the intent extras that the render step
     * needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // inputPath and duration are read before any layout work; the render commands use both as
        // the main input and the output length.
        inputPath = VideoInfo.getInputPath(getApplicationContext());
        duration = VideoInfo.getDuration(getApplicationContext());

        // requestWindowFeature has to come before setContentView, because Android throws if a
        // window feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_quality);
        // The transparent window background lets the layout draw as a floating popup over the
        // previous screen.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        app = (BaseApplication) getApplicationContext();

        // close button
        closeButton = findViewById(R.id.btn_quality_close);
        closeButton.setOnClickListener(clickListener);

        // preview
        sampleView = findViewById(R.id.view_sample);

        viewRadioGroup = findViewById(R.id.view_radio_group);
        doubleViewRadio = findViewById(R.id.doubleview_radio_btn);
        // Each layout radio button only swaps the preview image; the chosen layout is read later
        // from isChecked in configureSizes and applyQualityAndRender.
        doubleViewRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sampleView.setBackgroundResource(R.drawable.img_popup_view01);
            }
        });

        singleViewRadio = findViewById(R.id.singleview_radio_btn);
        singleViewRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sampleView.setBackgroundResource(R.drawable.img_popup_view02);
            }
        });

        qualityRadioGroup = findViewById(R.id.btn_radio_group);
        highRadio = findViewById(R.id.high_radio_btn);
        mediumRadio = findViewById(R.id.medium_radio_btn);
        lowRadio = findViewById(R.id.low_radio_btn);
        highQualityText = findViewById(R.id.high_quality_text);

        // next button
        nextButton = findViewById(R.id.btn_quality_next);
        // SafeClickListener handles the next button, and onSafeClick starts the permission check
        // that leads to rendering.
        nextButton.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View view)
            {
                checkPermissionsAndStart();
            }
        });

        // timestamp
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The pattern yyyyMMdd_HHmmss gives a sortable, sixteen-character stamp from the time
        // fixed in the constructor.
        timeStamp = dateFormat.format(createdDate);

        // A placeholder dialog so dismissProgress has a non-null object before showProgress
        // replaces it.
        progressDialog = new ProgressDialog(this);

        // layout setting
        popupImage = findViewById(R.id.img_quality_popup);
        // The options artwork is decoded into a BitmapDrawable on purpose: releaseBackground later
        // casts the background to BitmapDrawable and recycles its bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_popup_options);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        popupImage.setBackgroundDrawable(drawable);

        // The premium flag is compared with the exact string "NO"; any other value, including
        // other casing, leaves high quality unlocked.
        if(AppConfig.getInstance(app).getPremiumPurchased().equals("NO"))
        {
            highRadio.setButtonDrawable(R.drawable.f12_img_lock_icon);
            highQualityText.setTextColor(Color.parseColor("#cccccc"));


            // Selecting the locked high option opens the premium dialog and closes this popup, so
            // high quality can't be rendered without premium.
            qualityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    switch (checkedId)
                    {
                        case R.id.high_radio_btn:
                            Intent intent = new Intent(PopupQuality.this, DialogPremium.class);
                            PopupQuality.this.startActivity(intent);
                            PopupQuality.this.finish();
                            break;
                    }
                }
            });
        }

        // read values
        readIntentExtras();
    }

    /**
     * Dismisses the dialog and finishes once the activity stops being visible, so this popup is
     * never resumed from the back stack.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        dismissProgress();
        finish();
    }

    /**
     * Frees the popup artwork after the activity is gone so its bitmap memory is released at once.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        dismissProgress();

        // The view is looked up again by id, which is the same view that onCreate gave the
        // BitmapDrawable background.
        ImageView imageView = findViewById(R.id.img_quality_popup);
        releaseBackground(imageView);
    }

    /**
     * Only the progress dialog is dismissed here; a render thread already started keeps running.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        dismissProgress();
    }

    /**
     * Handles the answer to the storage request made with code 101; rendering starts only when
     * both results are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 101:
            {
                // The results follow the order of the requested array, read first and then write.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    prepareAndRender();
                }
                else
                {
                    // permission denied.
                    // open dialog and explain
                    Intent intent = new Intent(getApplicationContext(), DialogAlert.class);
                    // ALERT_NUM 2 selects which explanation DialogAlert shows for the refused
                    // permission.
                    intent.putExtra("ALERT_NUM", 2);
                    startActivity(intent);
                }
                return;
            }
        }
    }

    /**
     * Ensures read and write storage access before rendering; on Android M and later they are
     * runtime permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermissionsAndStart()
    {
        // Below Android M the permissions are granted at install time, so the else branch renders
        // directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean permissionNeeded = false;
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permissionNeeded = true;
            }
            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permissionNeeded = true;
            }

            if(permissionNeeded)
            {
                // Both branches send the same request, so rendering waits for
                // onRequestPermissionsResult whether or not a rationale applies.
                if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
                else // No Explanation for Permission Needed
                {

                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            }
            else
            {
                // all permissions are granted
                prepareAndRender();
            }
        }
        else
        {
            prepareAndRender();
        }
    }

    /**
     * Depends on fileName, which readIntentExtras and chooseVideoFile set in onCreate.
     */
    private void prepareAndRender()
    {
        // Both files are looked up in the app's private files folder, the same place the asset
        // copies write to.
        File videoFile = new File(getFilesDir(), fileName);
        File watermark = new File(getFilesDir(), getString(R.string.watermark_file));

        // The dialog is shown before any copying, so the user sees progress while the assets are
        // copied too.
        showProgress();

        if (!watermark.exists())
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    copyWatermarkAsset();
                }
            }).run();
        }

        // When the video is already in getFilesDir(), rendering starts at once on this thread.
        // Otherwise copyStream starts it once the copy ends. The watermark copy above runs on this
        // thread (run, not start), so it has ended before either path renders.
        if (!videoFile.exists())
        {
            // The video copy runs on a new thread, and copyStream triggers rendering there once
            // the bytes are written.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    copyVideoAsset();
                }
            }).start();
        } else
        {
            // The video is already present, so the render settings are applied right away.
            applyQualityAndRender();
        }

    }

    /**
     * Click handler used by the close button, which simply finishes the popup.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_quality_close:
                    PopupQuality.this.finish();
                    break;

                case R.id.btn_quality_next:
                    checkPermissionsAndStart();
                    break;
            }
        }
    };

    /**
     * Reads the file names and duration that the rest of the activity depends on; a missing extra
     * makes the calls below throw.
     */
    private void readIntentExtras()
    {
        Intent intent = getIntent();
        fileName = intent.getStringExtra("F12_FILE_NAME");
        recordFileName = intent.getStringExtra("F12_REC_FILE_NAME");
        // Called before the directory check, so a swapped British file name won't match
        // video_british below and takes the else branch, which gives the same path.
        chooseVideoFile(fileName);
        // The duration extra must be a decimal integer string; it is the divisor of the progress
        // percentage, so zero would throw there.
        durationSeconds = Integer.parseInt(intent.getStringExtra("F12_FILE_DURATION"));
        // Both branches give the files folder path with a trailing slash, because the render
        // commands append a file name straight to directory.
        if(fileName.equals(getString(R.string.video_original))||fileName.equals(getString(R.string.video_british)))
            directory = getFilesDir() + "/";
        else directory = getFilesDir().getAbsoluteFile()+"/";

    }

    /**
     * Copies the asset named fileName into the files folder and renders through copyStream; on an
     * IOException it closes the dialog and finishes instead.
     */
    private void copyVideoAsset()
    {
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open(fileName);
            File outFile = new File(getFilesDir(), fileName);
            out = new FileOutputStream(outFile);
            // copyStream only returns after applyQualityAndRender has started its threads, so the
            // finally block closes both streams right after that.
            copyStream(in, out);
        }
        catch (IOException e)
        {
            Log.e("tag", "Failed to copy asset file: " + fileName, e);
            // A failed copy ends the popup without rendering.
            dismissProgress();
            finish();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // NOOP
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // NOOP
                }
            }
        }
    }

    // copies the stream, then starts rendering
    private void copyStream(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 1024-byte chunks, and writing only read bytes handles a short last chunk: a
        // 2500-byte asset goes as 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
        // Rendering is chained here so it can only begin once every byte of the video has been
        // written.
        applyQualityAndRender();
    }

    /**
     * Copies the watermark asset into the files folder under the same name that the render
     * commands load.
     */
    private void copyWatermarkAsset()
    {
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open(getString(R.string.watermark_file));
            File outFile = new File(getFilesDir(), getString(R.string.watermark_file));
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
        catch (IOException e)
        {
            // Only logged: a failed watermark copy doesn't stop prepareAndRender from going on to
            // render.
            Log.e("tag", "Failed to copy asset file: " + getString(R.string.watermark_file), e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // NOOP
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // NOOP
                }
            }
        }
    }

    /**
     * This swaps in "British_Santa.mp4" only when requestedName is the British video and that file
     * exists in the files folder. Otherwise fileName is left as it came in the intent.
     */
    private void chooseVideoFile(String requestedName)
    {
        // The British video is looked up as British_Santa.mp4 in the files folder.
        File britishSantaFile = new File(getFilesDir() + "/","British_Santa.mp4");

        // Only the British request can be swapped; for any other name fileName stays as
        // readIntentExtras set it.
        if (requestedName.equals(getString(R.string.video_british)))
        {
            if(britishSantaFile.exists())
            fileName = "British_Santa.mp4";
        }
    }

    /**
     * Turns the radio choices into frame rate, bitrate and a prefixed output name, then runs the
     * matching FFmpeg command.
     */
    private void applyQualityAndRender()
    {
        // Sizes and filter settings must be filled before the render methods build their command
        // lines from them.
        configureSizes();

        if (doubleViewRadio.isChecked())
        {
            if (highRadio.isChecked())
            {
                frameRate = "30";
                bitrate = "3000k";
                // The prefix encodes layout and quality, e.g. double layout with medium quality
                // turns "rec.mp4" into "d_m_rec.mp4".
                recordFileName = "d_h_"+recordFileName;
            }
            else if (mediumRadio.isChecked())
            {
                frameRate = "24";
                bitrate = "800k";
                recordFileName = "d_m_"+recordFileName;
            }
            else if (lowRadio.isChecked())
            {
                frameRate = "15";
                bitrate = "100k";
                recordFileName = "d_l_"+recordFileName;
            }

            // renderCombined builds the side-by-side command and reads the fields set above.
            renderCombined();

        }
        else if (singleViewRadio.isChecked())
        {
            if (highRadio.isChecked())
            {
                frameRate = "30";
                bitrate = "3000k";
                recordFileName = "s_h_"+recordFileName;
            }
            else if (mediumRadio.isChecked())
            {
                frameRate = "24";
                bitrate = "800k";
                recordFileName = "s_m_"+recordFileName;
            }
            else if (lowRadio.isChecked())
            {
                frameRate = "15";
                bitrate = "100k";
                recordFileName = "s_l_"+recordFileName;
            }

            renderSingle();
        }
    }

    /**
     * Picks startTime, the combined filter chain, the overlay scale and the output size from the
     * resolution field and the two radio groups.
     */
    private void configureSizes()
    {
        // A resolution of 240 picks the small crop and scale settings; every other value takes the
        // else branch.
        if(resolution == 240)
        {
            startTime = "00:00:00";
            // Crops an 810x1080 region starting at x=100, y=0 from the first input and scales it
            // to 240x320; the trailing comma joins it to the pad step in renderCombined.
            filterChain = "[0:v:0]crop=810:1080:100:0,scale=240:320,";
            overlaySize = "1200:1000";
            if(singleViewRadio.isChecked())
            {
                if (highRadio.isChecked())
                {
                    outputSize = "360x540";
                }
                else if (mediumRadio.isChecked())
                {
                    outputSize = "240x360";
                }
                else if (lowRadio.isChecked())
                {
                    outputSize = "120x180";
                }
            }
            else
            {
                if (highRadio.isChecked())
                {
                    outputSize = "480x360";
                }
                else if (mediumRadio.isChecked())
                {
                    outputSize = "320x240";
                }
                else if (lowRadio.isChecked())
                {
                    outputSize = "160x120";
                }
            }
        }
        else
        {
            startTime = "00:00:00";
            // Crops a 608x1080 region starting at x=201, y=0 and scales it to 720x1280, which then
            // feeds pad and overlay in renderCombined.
            filterChain = "[0:v:0]crop=608:1080:201:0,scale=720:1280,";
            // The padded and overlaid frame is rescaled to 1200x1200 before the watermark goes on,
            // and -s outputSize then sets the final size.
            overlaySize = "1200:1200";
            if(singleViewRadio.isChecked())
            {
                if (highRadio.isChecked())
                {
                    outputSize = "540x960";
                }
                else if (mediumRadio.isChecked())
                {
                    outputSize = "270x480";
                }
                else if (lowRadio.isChecked())
                {
                    outputSize = "160x284";
                }
            }
            else
            {
                if (highRadio.isChecked())
                {
                    outputSize = "720x640";
                }
                else if (mediumRadio.isChecked())
                {
                    outputSize = "360x320";
                }
                else if (lowRadio.isChecked())
                {
                    outputSize = "180x160";
                }
            }
        }
    }

    /**
     * Renders the single layout: the recorded input is the main picture, with the cropped source
     * video and the watermark drawn over it.
     */
    private void renderSingle() {
        // Each statistics callback starts a thread that posts a progress update to the UI thread,
        // because the dialog may only be changed there.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(final Statistics statistics) {
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            PopupQuality.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    int timeInMilliseconds = statistics.d();
                                    // Integer steps, e.g. 15000 with durationSeconds 30: 15000/30
                                    // = 500, times 100 = 50000, divided by 1000 = 50 percent. A
                                    // zero durationSeconds throws here on the UI thread, outside
                                    // the try.
                                    int percentage = ((timeInMilliseconds / durationSeconds) * 100) / 1000;

                                    // The message is only set while the activity is not finishing,
                                    // so a closing activity's dialog isn't touched.
                                    if (!isFinishing()) progressDialog.setMessage("Rendering..  " + percentage + "%");
                                    statistics.h(0);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        });

        // FFmpeg.execute blocks until the command ends, so it runs on its own thread to keep the
        // UI thread free.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // The movie filter loads the source video and watermark inside the filter graph.
                // The source is cropped to 608x1080 and scaled to width 240 with height kept in
                // ratio, about 426. It is placed 15 px from the bottom-right, and the watermark,
                // scaled to width 480, sits 10 px from the bottom-left. The "00:" prefix turns a
                // duration of 01:30 into 00:01:30.
                int result = FFmpeg.execute(new String[]{
                        "-y", "-ss", "00:00:00", "-i", inputPath,
                        "-vf", "movie="+ directory + fileName + "," +
                                "crop=608:1080:201:0,scale=240:-1" + "[a];"+
                                "movie="+ directory + getString(R.string.watermark_file) + "," +
                                "scale=480:-1" +
                                "[b];" +
                                "[in][a]overlay=main_w-overlay_w-15:main_h-overlay_h-15[c];" +
                                "[c][b]overlay=10:main_h-overlay_h-10",
                        "-threads", "4", "-preset", "ultrafast", "-strict", "-2", "-s", outputSize, "-r",
                        frameRate, "-b",
                        bitrate, "-t", "00:" + duration,
                        "-c:v", "mpeg4", "-c:a", "copy", "-ab", "48000", "-ac", "2", "-ar", "22050",
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+recordFileName});

                // Return code 0 means success: the dialog closes, the share screen opens with the
                // output name, and this popup finishes.
                if (result == 0)
                {
                    AppLog.log("mobile-ffmpeg", "Command execution completed successfully.");
                    dismissProgress();
                    openShareDialog();
                    finish();
                }
                else if (result == 255)
                {
                    // 255 is the code treated as a cancel from the progress dialog's Cancel
                    // button.
                    AppLog.log("mobile-ffmpeg", "Command execution cancelled by user.");
                    dismissProgress();
                    finish();
                }
                else
                {
                    // Any other code is a failure; the popup simply closes without sharing.
                    AppLog.log("mobile-ffmpeg", "Command execution failed with rc=" + result + " and the output below.");
                    dismissProgress();
                    finish();

                }

            }

        });
        thread.start();
    }
    /**
     * Renders the side-by-side layout: the source video is cropped, padded to double width with
     * the recorded input drawn beside it, rescaled, and then watermarked.
     */
    private void renderCombined()
    {
        // Progress reporting works the same way as in renderSingle, with the same integer
        // percentage.
        Config.enableStatisticsCallback(new StatisticsCallback()
        {
            @Override
            public void apply(final Statistics statistics)
            {

                Thread thread = new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {

                        try
                        {
                            PopupQuality.this.runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {

                                    int timeInMilliseconds = statistics.d();
                                    int percentage = ((timeInMilliseconds / durationSeconds) * 100) / 1000;

                                    if (!isFinishing()) progressDialog.setMessage("Rendering..  " + percentage + "%");
                                    statistics.h(0);
                                }
                            });
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        });

        Thread thread = new Thread(new Runnable()
        {

            @Override
            public void run()
            {

                // Input 0 is the source video, input 1 is the recorded input starting at
                // startTime, and input 2 is the watermark. pad=iw*2:ih doubles the width, e.g.
                // 720x1280 becomes 1440x1280. overlay=w puts input 1 at x equal to its own width,
                // scale uses overlaySize, and the watermark sits 10 px from the bottom-left. The
                // maps take video from input 0 and audio from input 1.
                int result = FFmpeg.execute(new String[]{
                        "-y", "-i", directory + fileName,
                        "-ss", startTime,
                        "-i", inputPath,
                        "-i", directory + getString(R.string.watermark_file),
                        "-strict", "experimental",
                        "-filter_complex", filterChain +
                                "pad=iw*2:ih[bg];" +
                                "[bg][1:v:0]overlay=w," +
                                "scale=" + overlaySize + "[btm];" +
                                "[btm][2:v:0]overlay=10:main_h-overlay_h-10",
                        "-threads", "4", "-preset", "ultrafast", "-strict", "-2", "-s", outputSize, "-r", frameRate, "-b", bitrate,
                        "-t", "00:" + duration,
                        "-c:v", "mpeg4", "-c:a", "copy", "-ab", "48000", "-ac", "2", "-ar", "22050", "-map", "0:v:0", "-map", "1:a:0",
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + recordFileName});

                // The result handling matches renderSingle, so success, cancel and failure leave
                // the popup in the same ways.
                if (result == 0)
                {
                    AppLog.log("mobile-ffmpeg", "Command execution completed successfully.");
                    dismissProgress();
                    openShareDialog();
                    finish();
                }
                else if (result == 255)
                {
                    AppLog.log("mobile-ffmpeg", "Command execution cancelled by user.");
                    dismissProgress();
                    finish();
                }
                else
                {
                    AppLog.log("mobile-ffmpeg", "Command execution failed with rc=" + result + " and the output below.");
                    dismissProgress();
                    finish();
                }

            }

        });
        thread.start();
    }

    /**
     * A fresh dialog replaces the field each time, so dismissProgress always works on the one
     * currently shown.
     */
    private void showProgress()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // The dialog can't be closed by back or outside taps; the Cancel button is the only way
        // out while rendering.
        progressDialog.setCancelable(false);
        // Cancel only stops FFmpeg; the render thread then sees the return code and closes the
        // popup.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                FFmpeg.cancel();
            }
        });
        progressDialog.setMessage("Rendering..");
        progressDialog.show();
    }

    /**
     * Called from lifecycle methods and from render threads; dismiss is skipped once the activity
     * is finishing, and also when no dialog is showing.
     */
    private void dismissProgress()
    {
        if (!isFinishing())
        {
            if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    /**
     * Hands the prefixed output name to the share dialog; the file itself sits in the app's
     * external Downloads folder.
     */
    private void openShareDialog()
    {
        Intent intent = new Intent(PopupQuality.this,DialogSelectShare.class);
        // recordFileName already carries its layout and quality prefix here, so it matches the
        // file the render wrote.
        intent.putExtra("QUALITY_FILE_NAME", recordFileName);
        startActivity(intent);
    }

    /**
     * Frees the bitmap behind a view's background; it expects a BitmapDrawable such as the one
     * onCreate sets.
     */
    private void releaseBackground(View view)
    {

        if(view != null)
        {
            Drawable drawable = view.getBackground();
            if(drawable != null)
            {
                // Detaching the callback first stops the drawable from asking the view to redraw
                // after its bitmap is freed.
                drawable.setCallback(null);
                ((BitmapDrawable)drawable).getBitmap().recycle();
                // The background is cleared after recycling so the view never tries to draw the
                // recycled bitmap.
                view.setBackgroundDrawable(null);
            }
        }
    }

}
