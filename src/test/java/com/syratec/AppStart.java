package com.syratec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        Activity shown = Robolectric.setupActivity(MainActivity.class);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            Screens.bind(AudioService.class);
            Screens.serve(shown.getResources().getIdentifier(screen + "_track_files", "array", shown.getPackageName()));
            ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            shadowOf(list).performItemClick(java.util.Arrays.asList(MainActivity.SCREENS).indexOf(screen));
            Intent intent = shadowOf(shown).getNextStartedActivity();
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        }
        Screens.runServices();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = shown.getWindow().getDecorView();
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", (screen.isEmpty() ? "Launcher" : screen) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printText(((ViewGroup) view).getChildAt(i));
        }
    }
}
