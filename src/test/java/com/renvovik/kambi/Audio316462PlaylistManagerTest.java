/*
 * Runs the shared playlist manager tests against Audio316462_PlaylistManager, with that screen's
 * four track resource arrays and the titles Dusk and Twilight expected from its remote playlist.
 * setPlaylist and getPlaylist give the base class the manager's static playlist.
 */
package com.renvovik.kambi;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio316465_PlaylistManager is the same code
@RunWith(RobolectricTestRunner.class)
public class Audio316462PlaylistManagerTest extends PlaylistManagerTestBase {

    public Audio316462PlaylistManagerTest() {
        super("Audio316462", Audio316462_PlaylistManager.class, new int[] {R.array.Audio316462_track_files,
                R.array.Audio316462_track_titles, R.array.Audio316462_track_descriptions, R.array.Audio316462_track_types},
                "Dusk", "Twilight");
    }

    @Override
    void setPlaylist(Playlist p) {
        Audio316462_PlaylistManager.setPlaylist(p);
    }

    @Override
    Playlist getPlaylist() {
        return Audio316462_PlaylistManager.getPlaylist();
    }
}
