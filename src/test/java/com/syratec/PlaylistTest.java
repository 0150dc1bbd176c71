package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving through a playlist under its repeat and shuffle modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] { "a", "b", "c" },
                new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "file", "file", "file" }).build();
    }

    @Test
    public void nextAndPreviousHonourRepeatAndShuffle() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }
}
