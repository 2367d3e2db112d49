/*
 * Launches the app's first activity under Robolectric's native graphics, draws its whole window
 * into a bitmap of the window's size, and saves that bitmap as a lossless PNG.
 */
package com.example.unlimitedpossibilities12;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** The program's start (tools/start.sh): opens the launcher activity and saves its first screen as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.png system property picks the file; without it the PNG goes to
        // target/first-screen.png, and the stream closes after writing.
        try (OutputStream out = new FileOutputStream(System.getProperty("start.png", "target/first-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
