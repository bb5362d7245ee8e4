/*
 * Exercises how Playlist moves its current index, using a helper that builds a playlist from
 * parallel arrays of files, titles and types. The tests pin next and previous under each repeat
 * mode and under shuffle. They show that an AUTOMATIC trigger holds the track when one track
 * repeats while MANUAL moves on, that isSameAs compares id and name rather than items, and that an
 * AudioItem survives a Parcel round trip.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
     * Builds size tracks of type FILE with titles "Track 0", "Track 1" and so on. The titles array
     * is passed a second time as the descriptions.
     */
    static Playlist playlist(String name, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        return new Playlist.PlaylistBuilder("id", name).addTracks(files, titles, titles, types).build();
    }

    @Test
    public void sequentialNextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist playlist = playlist("p", 3);
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // With repeat OFF, next at the last index (2) returns false and leaves the index where it
        // was.
        assertFalse(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, next from the last index 2 wraps to 0, and previous from 0 wraps back
        // to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackHoldsOnlyWhenTheTrackEnds() {
        Playlist playlist = playlist("p", 3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, an automatic next returns true but stays on index 0, while a manual
        // next moves to 1.
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceThenEndsOrStartsOver() {
        // Six shuffled tracks give six distinct indices before next returns false, so no index
        // repeats within one pass.
        Playlist playlist = playlist("p", 6);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.Trigger.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());

        int last = playlist.getCurrentIndex();
        // Going previous and then next lands on the same index, so the shuffle order is kept
        // rather than drawn again. With ALL_TRACKS, the end of the pass starts over, here at index
        // 0.
        assertTrue(playlist.previous());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void sameAsComparesIdAndNameNotItems() {
        assertTrue(playlist("p", 3).isSameAs(playlist("p", 1)));
        assertFalse(playlist("p", 3).isSameAs(playlist("q", 3)));
        assertFalse(playlist("p", 3).isSameAs(null));
    }

    @Test
    public void audioItemTravelsThroughAParcel() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "http://localhost/live";
        builder.title = "Live";
        builder.artist = "Artist";
        builder.type = AudioItem.Type.LIVE_STREAM;
        AudioItem item = builder.build();
        // The item is written, the read position is rewound to 0, and a copy is made through
        // CREATOR. The copy must be equal to the original and keep its artist, its live-stream
        // type and its remote web URI.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertEquals("Artist", copy.artist);
        assertTrue(copy.type.isLiveStream() && copy.hasWebUri() && copy.isRemote());
        assertNotEquals(item, AudioItem.empty());
    }
}
