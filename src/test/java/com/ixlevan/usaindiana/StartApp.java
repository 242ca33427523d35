/*
 * Opens one station from the launcher with StreamServer serving the station's first track, and
 * writes the drawn screen to a PNG. The track address comes from the station's "_track_files"
 * array and is registered with AppHost. The server listens on that address's port and path. The
 * window's decor view is then drawn into a bitmap, and its texts are printed.
 */
package com.ixlevan.usaindiana;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.StreamServer;

/**
 * Starts the app as a phone does when its icon is tapped, in its host, Robolectric: with the stand-in
 * stream server running, it opens the launcher, taps the station named by -Dstation (the first by
 * default), saves the screen to target/&lt;station&gt;.png and prints the texts on it. Run it with the
 * README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The station class name, e.g. Radio100100499 is not valid; the default is "Radio100499",
        // and any other value must match a "<name>_track_files" array.
        String station = System.getProperty("station", "Radio100499");
        AppHost host = new AppHost();
        // getIdentifier returns 0 for an unknown name, and getStringArray(0) then throws
        // Resources.NotFoundException.
        String streamUrl = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                station + "_track_files", "array", host.app.getPackageName()))[0];
        AppHost.addStreams(streamUrl);
        // try-with-resources closes the server after the capture, even when opening or drawing
        // fails.
        try (StreamServer server = new StreamServer(Uri.parse(streamUrl).getPort(), Uri.parse(streamUrl).getPath(), 32,
                "Stand-in Artist - Morning Song")) {
            Activity screen = host.openFromLauncher(station).get();
            View window = screen.getWindow().getDecorView();
            // Sized to the laid-out window; the NATIVE graphics mode on the class makes drawing
            // produce real pixels.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The path is relative to the working directory, and FileOutputStream throws if
            // "target" does not exist.
            File png = new File("target", station + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getPath() + "; its texts:");
            for (String text : AppHost.texts(window)) {
                System.out.println("  " + text);
            }
        }
    }
}
