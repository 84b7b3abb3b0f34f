/*
 * Launches SplashScreen as Android starts the app and checks its cleanup. A file one byte short of
 * its catalog length is deleted and a full-length one is kept; EPISODE_KEY goes back to 0, the
 * child's name is set to "None" and four ads are requested, and nothing else starts until the
 * video ends. The test then fires the video's completion listener by hand, builds MainActivity
 * from the intent it starts, prints the visible text and draws the screen to a PNG. Native
 * graphics mode makes that drawing render real pixels.
 */
package com.fenvotec.videocallsanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;
import com.google.android.gms.ads.AdNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * The launch, as Android starts the app: SplashScreen, its video, then the main screen, which is
 * printed and photographed (target/main-screen.png). README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void splashCleansUpAndOpensTheMainScreenWhenItsVideoEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EpisodeCatalog catalog = EpisodeCatalog.getInstance(app);
        // Loaded first so the file names and lengths below come from the catalog.
        catalog.load();
        File partial = new File(app.getFilesDir(), catalog.getFileName(3));
        File whole = new File(app.getFilesDir(), catalog.getFileName(4));
        // setLength creates the file at that size: if episode 3's catalog length is L, this file
        // holds L - 1 bytes.
        new RandomAccessFile(partial, "rw").setLength(catalog.getFileLength(3) - 1);
        new RandomAccessFile(whole, "rw").setLength(catalog.getFileLength(4));
        // Points at the complete file, yet the splash still resets the key to 0.
        PreferenceStore.putInt(app, "EPISODE_KEY", 4);
        // AdNetwork.requests is static and may carry counts from earlier tests, so only the
        // increase is checked.
        int adRequests = AdNetwork.requests;

        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertFalse(partial.exists());
        assertTrue(whole.exists());
        assertEquals(0, PreferenceStore.getInt(app, "EPISODE_KEY"));
        assertEquals("None", PreferenceStore.getString(app, app.getString(R.string.choose_childs_name)));
        assertEquals(adRequests + 4, AdNetwork.requests);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        VideoView video = splash.get().findViewById(R.id.splash_videoview);
        // The video does not play here, so the listener is called directly with a null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View screen = main.getWindow().getDecorView();
        System.out.println("The screen that opens: " + main.getClass().getSimpleName());
        describe(screen, "  ");
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream fails if the target folder does not exist, so it must exist in the
        // working directory.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void describe(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a Button, is printed with its text.
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
