package com.melvarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melvarex.homemagazine.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in server, then the app under Robolectric until its main screen shows;
 * saves target/main-screen.png and prints the texts on screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server goes first so that the app's requests at start-up find it.
        AppTestSupport.startServer();
        MainActivity activity = AppTestSupport.startApp();
        View root = AppTestSupport.root(activity);
        // The view must be laid out: a zero width or height makes createBitmap throw. NATIVE
        // graphics mode gives real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved in target/main-screen.png; texts on screen:");
        for (String text : AppTestSupport.textsShown(root))
            System.out.println("  " + text);
    }
}
