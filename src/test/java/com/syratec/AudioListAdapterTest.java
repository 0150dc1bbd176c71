/*
 * Builds a real RecyclerView inside a Robolectric activity and fills it through AudioListAdapter
 * from the Radio255532 resource arrays and that screen's row layout. It then checks the texts of
 * row 1, that only the playlist's current row is activated, and that a tap and a long press each
 * reach their own listener with the row index. The two listeners only record indexes into the
 * clicked and menus lists, which the last assertions compare.
 */
package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The station list: rows from the screen's row layout, the current one marked, taps and long presses passed on. */
@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
    /**
     * A new test instance is made for each test, so these lists start empty and hold only the
     * indexes of this run.
     */
    private final List<Integer> clicked = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();

    @Test
    public void rowsShowStationsMarkTheCurrentOneAndPassOnTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Radio255532_track_files,
                R.array.Radio255532_track_titles, R.array.Radio255532_track_descriptions, R.array.Radio255532_track_types).build();
        // Index 1 is made current before the adapter is built, so row 1 is expected to be
        // activated and row 0 not.
        playlist.setCurrentIndex(1);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, index -> clicked.add(index), new AudioListAdapter.ItemContextMenuListener() {
            @Override
            public void onItemContextMenu(ContextMenu menu, int index) {
                menus.add(index);
                menu.add("Track info");
            }
        }, playlist, R.layout.audio_list_row_radio255532));
        activity.setContentView(list);
        // Running the queued main-looper work lays the list out, so that getChildAt finds row
        // views before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();

        View row = list.getChildAt(1);
        assertEquals("News Radio", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The news every hour", ((TextView) row.findViewById(R.id.description_text)).getText().toString());
        assertTrue(row.isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        // One tap on row 0 and one long press on row 2; comparing with List.of proves each
        // listener got exactly one call and not the other's.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performLongClick();
        assertEquals(List.of(0), clicked);
        assertEquals(List.of(2), menus);
    }
}
