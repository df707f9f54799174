/*
 * Runs the shared playlist manager tests against Audio316459_PlaylistManager, with that screen's
 * four track resource arrays and the titles Daybreak and Noon expected from its remote playlist.
 * The two overrides give the base class the manager's static playlist.
 */
package com.renvovik.kambi;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio316459PlaylistManagerTest extends PlaylistManagerTestBase {

    public Audio316459PlaylistManagerTest() {
        super("Audio316459", Audio316459_PlaylistManager.class, new int[] {R.array.Audio316459_track_files,
                R.array.Audio316459_track_titles, R.array.Audio316459_track_descriptions, R.array.Audio316459_track_types},
                "Daybreak", "Noon");
    }

    @Override
    void setPlaylist(Playlist p) {
        Audio316459_PlaylistManager.setPlaylist(p);
    }

    @Override
    Playlist getPlaylist() {
        return Audio316459_PlaylistManager.getPlaylist();
    }
}
