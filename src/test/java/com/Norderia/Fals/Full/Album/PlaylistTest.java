/*
 * Checks how a Playlist built from generated track names picks indexes in next and previous under
 * each repeat mode and advance trigger, and that shuffling leaves the list order alone.
 */
package com.Norderia.Fals.Full.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceTrigger MANUAL = Playlist.AdvanceTrigger.MANUAL, AUTO = Playlist.AdvanceTrigger.AUTOMATIC;

    /**
     * Builds n tracks with files t0.ogg, t1.ogg, … and titles T0, T1, …, so index i maps to file
     * ti.ogg.
     */
    private static Playlist playlist(int n) {
        String[] files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) { files[i] = "t" + i + ".ogg"; titles[i] = "T" + i; }
        return new Playlist.PlaylistExpander("Audio597895/p", null).expand(files, titles, new String[0], new String[] {"asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndTrigger() {
        Playlist p = playlist(3);
        assertEquals(0, p.next(AUTO));
        assertEquals(1, p.next(MANUAL));
        assertEquals(2, p.next(MANUAL));
        // Under the default repeat mode, an automatic advance past the last track yields -1, while
        // a manual one wraps to 0 on the next line.
        assertEquals(-1, p.next(AUTO));
        assertEquals(0, p.next(MANUAL));
        assertEquals(0, p.previous());
        // ALL_TRACKS makes previous wrap from 0 to 2 and an automatic next wrap from 2 to 0; under
        // ONE_TRACK, AUTO repeats 0 but MANUAL still moves on to 1.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals(0, p.next(AUTO));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(AUTO));
        assertEquals(1, p.next(MANUAL));
    }

    @Test
    public void shuffleVisitsEveryOtherTrackOnceWithoutReorderingTheList() {
        Playlist p = playlist(5);
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> seen = new ArrayList<Integer>();
        // Starting at index 2, the loop collects indexes until -1; four distinct values mean each
        // other track came up exactly once.
        for (int i; (i = p.next(AUTO)) != -1; ) seen.add(i);
        assertEquals(4, new HashSet<Integer>(seen).size());
        assertFalse(seen.contains(2));
        // The loop ends on seen[3], so previous has to step back along the shuffle order to
        // seen[2], not to a list neighbour.
        assertEquals((int) seen.get(2), p.previous());
        assertEquals("t0.ogg", p.getUri(0));
    }
}
