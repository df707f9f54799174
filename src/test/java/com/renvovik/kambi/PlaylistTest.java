/*
 * Checks Playlist and AudioItem on their own, with no screen or service involved. Most playlists
 * here come from the helper below, where each item's URI is also its title and description, so
 * items compare by those strings. The first test instead builds from the app's resources after
 * starting the stub station, whose URLs the expanded list holds. The other tests cover index
 * bounds and lookups, how advance and previous wrap, shuffling around the current item, three
 * kinds of sameness, and a Parcel round trip.
 */
package com.renvovik.kambi;

import android.app.Application;
import android.os.Parcel;

import com.renvovik.kambi.stubs.RadioStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.*;

// The Playlist and AudioItem rules the screens and managers rest on
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes the URIs as files, titles and descriptions alike, with every type "remote"; only the
     * id tells two such playlists apart.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "remote");
        return new Playlist.PlaylistBuilder(id, "Title").withEntries(uris, uris, uris, types).build();
    }

    @Test
    public void builderExpandsRemotePlaylistsUnlessCancelled() {
        RadioStation.startDefault();
        Application app = RuntimeEnvironment.getApplication();
        // The screen's types and files arrays are expandable; an unrelated array given in both
        // roles is not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio316465_track_types, R.array.Audio316465_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio316465_track_files,
                R.array.Audio316465_track_titles, R.array.Audio316465_track_descriptions, R.array.Audio316465_track_types);
        Playlist p = builder.build();
        // Index 3 holds a station URL and index 4 a description, as the built list holds them once
        // expanded.
        assertEquals("http://localhost:8000/one.mp3", p.getItem(3).uri);
        assertEquals("The station's night playlist.", p.getItem(4).description);

        // After cancel the same builder's build returns null, so a cancelled expansion yields no
        // playlist at all.
        builder.cancel();
        assertNull(builder.build());
    }

    @Test
    public void indexesOutOfRangeGiveNothing() {
        Playlist p = playlist("id", "a", "b", "c");
        // A new playlist has no current item: index -1 and a null item, not the first entry.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(3));
        assertNull(p.getUriAt(3));
        assertTrue(p.isValidIndex(2));
        assertFalse(p.isValidIndex(3) || p.isValidIndex(-1));
        // Index 7 is past the three entries, so the playlist still has no current item.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertEquals("b", p.getCurrentItem().uri);
        assertEquals(2, p.indexOfUri("c"));
        // An equal item from another playlist is found at 2, so the lookup does not need the same
        // object.
        assertEquals(2, p.indexOf(playlist("other", "c").getItem(0)));
        assertEquals(-1, p.indexOfUri("d"));
    }

    @Test
    public void advanceAndPreviousWrapOnlyWhenRepeatingAll() {
        Playlist p = playlist("id", "a", "b", "c");
        p.setCurrentIndex(2);
        // With the default repeat mode the ends hold: advancing from the last index stays at 2,
        // and previous from 0 stays at 0.
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, advance from 2 goes to 0,
        // then on to 1 as usual.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = playlist("id", "a", "b", "c", "d", "e", "f", "g", "h");
        p.setCurrentIndex(5);
        // Ten shuffles of eight items never move "f" away from being current, and the size stays
        // 8.
        for (int i = 0; i < 10; i++) {
            p.shuffle();
            assertEquals("f", p.getCurrentItem().uri);
        }
        assertEquals(8, p.size());
    }

    @Test
    public void samePlaylistSameContentAndSameObjectDiffer() {
        Playlist p = playlist("id", "a", "b");
        Playlist reloaded = playlist("id", "a", "c");
        Playlist copy = playlist("other", "a", "b");
        // isSamePlaylist goes by id, isSameContent by the items, and isEqualTo by the object
        // itself, so an identical fresh build is not equal; null fails all three.
        assertTrue(p.isSamePlaylist(reloaded) && !p.isSameContent(reloaded));
        assertTrue(p.isSameContent(copy) && !p.isSamePlaylist(copy));
        assertTrue(p.isEqualTo(p) && !p.isEqualTo(playlist("id", "a", "b")));
        assertFalse(p.isSamePlaylist(null) || p.isSameContent(null) || p.isEqualTo(null));
        assertFalse(AudioItem.areSameTrack(p.getItem(0), null) || AudioItem.empty().isSameTrack(p.getItem(0)));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist("id", "http://localhost:8000/one.mp3").getItem(0);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcel is rewound to 0 before reading, as writing leaves its position at the end;
        // equality covers the artist and year set after building.
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
    }
}
