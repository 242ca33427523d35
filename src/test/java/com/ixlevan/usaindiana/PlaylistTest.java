/*
 * Tests how Playlist moves its current index under each shuffle and repeat mode, and that an
 * AudioItem survives a Parcel. playlist() builds N tracks through PlaylistExpander. The tests then
 * step with advance and previous and read getCurrentIndex, where -1 means no current track.
 */
package com.ixlevan.usaindiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds tracks i = 0..n-1 with an address and title per index; the titles also serve as
     * descriptions, and type "file" becomes DOWNLOADABLE_FILE.
     */
    private static Playlist playlist(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost/" + i;
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.expand(files, titles, titles, types).build();
    }

    @Test
    public void sequentialPlayStopsAtTheEndWithoutRepeat() {
        Playlist list = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A new playlist has no current track, so the first advance lands on index 0.
        list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        // Without repeat, finishing the last track (index 2) leaves no current track.
        assertEquals(-1, list.getCurrentIndex());
        list.setCurrentIndex(1);
        list.previous();
        // With repeat off, previous stops at 0 instead of wrapping: 1 → 0 → 0.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist list = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        list.setCurrentIndex(2);
        // With ALL_TRACKS, index 2 wraps forward to 0, and previous from 0 wraps back to 2.
        list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsAFinishedTrackButNextMovesOn() {
        Playlist list = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        list.setCurrentIndex(1);
        // ONE_TRACK replays a finished track (1 stays 1), but a manual advance still moves on to
        // 2.
        list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOncePerPass() {
        Playlist list = playlist(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        // Starting from 3, four manual advances must visit the other four tracks; a set of size 5
        // shows none came twice in one pass.
        for (int i = 0; i < 4; i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(5, played.size());
        int last = list.getCurrentIndex();
        // previous then advance returns to the same track, so the shuffled order is kept rather
        // than drawn again.
        list.previous();
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, list.getCurrentIndex());
        // The pass is over and repeat is off, so completing a track ends playback.
        list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(-1, list.getCurrentIndex());

        // The field is set directly; with ALL_TRACKS a new pass starts, and since its order is
        // random only the validity of the index is checked.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(last);
        list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertTrue(list.isValidIndex(list.getCurrentIndex()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds to the start; without it the read would begin after the written data.
        parcel.setDataPosition(0);
        // The class loader lets the Parcel find AudioItem's CREATOR.
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertEquals(AudioItem.TrackType.DOWNLOADABLE_FILE, copy.type);
    }
}
