/*
 * Runs the start test from a plain main and reports the result through the exit code. main passes
 * the game index and the screenshot path to the test as system properties, runs StartApp under
 * JUnitCore, prints each failure's trace and exits with 0 on success or 1 otherwise. The start
 * test reads those properties back and selects a game only when the index is 0 or more. It then
 * launches the screen, prints the activity class and the view dump, and draws the decor view into
 * a bitmap that it writes as a PNG file.
 */
package ru.belnotra.atlas.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here: from the manifest's launcher into the game
 * screen it opens; prints that screen's views and writes a screenshot.
 * Arguments: [game id 0-7] [screenshot file].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // -1 stands for "no game given": start then skips Screens.select and launches the game
        // that is already selected.
        System.setProperty("start.game", args.length > 0 ? args[0] : "-1");
        System.setProperty("start.png", args.length > 1 ? args[1] : "target/screen.png");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        int game = Integer.parseInt(System.getProperty("start.game", "-1"));
        if (game >= 0)
            Screens.select(game);
        Activity activity = Screens.launch();
        View root = activity.getWindow().getDecorView();
        System.out.println(activity.getClass().getName());
        System.out.print(Screens.dump(root, ""));
        // The bitmap takes the decor view's laid-out size, so the screenshot matches what the
        // launched window measured; ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("start.png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
