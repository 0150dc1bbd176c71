/*
 * Without a screen property it sets up the launcher activity. With one, it serves that screen's
 * track list from a StreamServer, binds the playback service, launches the screen, and then pumps
 * started services and the main looper for a while. Either way, the final view tree is walked for
 * visible text and drawn into a PNG named after the screen.
 */
package com.syratec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syratec.stub.StreamServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in Robolectric, its host (not part of the plain test run): opens the launcher, or with
 * -Dscreen=Radio2555NN that screen the way the launcher does, prints the text on the screen and saves a
 * picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // An unset property gives "", which selects the launcher.
        String screen = System.getProperty("screen", "");
        Activity shown;
        if (screen.isEmpty()) {
            shown = Robolectric.setupActivity(MainActivity.class);
        } else {
            // The stand-in server plays the screen's stations; the playback service is bound as the system would.
            Context app = RuntimeEnvironment.getApplication();
            // getIdentifier returns 0 when the screen has no such array.
            StreamServer server = Screens.serve(app.getResources().getIdentifier(screen + "_track_files", "array",
                    app.getPackageName()));
            server.title = "Live on the stand-in server";
            Screens.bind(AudioService.class);
            shown = Screens.launch(screen).get();
            // The services it starts run as the system would: its playlist manager loads or expands its stations.
            for (int i = 0; i < 100; i++) {
                Screens.runServices();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = shown.getWindow().getDecorView();
        printText(root);
        // createBitmap needs a non-zero size, so the decor view must already have been laid out by
        // the idles above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target folder does not exist.
        File png = new File("target", (screen.isEmpty() ? "Launcher" : screen) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // Walks the tree depth first. A hidden or empty TextView prints nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printText(((ViewGroup) view).getChildAt(i));
        }
    }
}
