/*
 * Runs a single Robolectric test that prepares the device through Fixtures, points
 * MediaStoreProvider at the chosen folder, starts the main activity, prints the folder list rows
 * and renders the whole window to a PNG.
 */
package com.calleno.player.videoplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.calleno.player.videoplayer.activity.HDMXPlayerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mediastore.MediaStoreProvider;

/**
 * Starts the app on a folder of videos: mvn test -Dtest=StartApp -Dvideos=DIR. Storage access is
 * granted as a user would, the media-store stand-in serves DIR, the folder rows are printed and
 * the screen is saved to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Fixtures.device();
        // Without -Dvideos the working directory is walked; the root is set before the activity is
        // created, so any media query it makes sees this folder.
        MediaStoreProvider.setRoot(new File(System.getProperty("videos", ".")).getAbsoluteFile());
        HDMXPlayerMainActivity activity = Fixtures.main();
        Fixtures.lay(activity, 1280);
        for (String row : Fixtures.rows(activity, R.id.rv_main)) {
            System.out.println("folder row: " + row);
        }
        // 720 by 1280 pixels is the 360 by 640 dp screen of the Config qualifiers at xhdpi's
        // density factor of 2.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
