/*
 * Opens MainActivity and checks that its list holds one entry per MainActivity.TITLES string,
 * seven in all, in that order, and that tapping position 3 starts the Radio255535 screen.
 */
package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheSevenScreensAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The ListView is expected to be the content view itself, the first child of
        // android.R.id.content.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(launcher.getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
        }
        shadowOf(list).performItemClick(3);
        assertEquals("com.syratec.Radio255535", shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
