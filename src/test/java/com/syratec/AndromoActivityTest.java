/*
 * Builds a minimal AndromoActivity subclass under Robolectric and drives it through full setup. It
 * then checks what the base class did with the subclass's hooks: the title set in onCreate, the
 * point at which the toolbar swatch hook ran, and where the Up button leads.
 */
package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screen base: the screen's layout and title, the toolbar colour after the screen's views, up to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** The least screen: the hooks as the screens fill them in. */
    public static class Screen extends AndromoActivity {
        /**
         * Stores the view the controls id finds when the swatch hook runs. It would still be the
         * ViewStub if the hook ran before onCreate inflated it.
         */
        Object controlsAtSwatch;
        int swatch;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After the title, the controls stub gets its layout and is inflated, all before
            // onCreate returns. The second lookup still finds the stub because nothing has
            // inflated it yet.
            setToolbarTitle(R.string.Radio255532_activity_title);
            ((ViewStub) findViewById(R.id.music_controls)).setLayoutResource(R.layout.radio_controls);
            ((ViewStub) findViewById(R.id.music_controls)).inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int rgb, int textColor) {
            controlsAtSwatch = findViewById(R.id.music_controls);
            swatch = rgb;
        }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return new ActivityFeatures().isReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
    }

    @Test
    public void showsTheTitleReportsTheToolbarColourAndGoesUpToTheLauncher() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        // Set before setup, because onCreate runs inside setup and the theme must be in place when
        // the views are built.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        Screen screen = controller.setup().get();

        assertEquals("Radio 32", screen.getSupportActionBar().getTitle().toString());
        // A LinearLayout here shows the swatch hook ran after the stub was replaced, not during
        // super.onCreate.
        assertTrue(screen.controlsAtSwatch instanceof android.widget.LinearLayout);
        assertEquals(0xFF1565C0, screen.swatch);

        // Robolectric records the Up navigation as the next started activity. CLEAR_TOP makes it
        // return to a launcher already in the task instead of stacking a new one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
