/*
 * Each test builds the manager IntentService with an action intent named after the screen and
 * handles it synchronously. It then checks the playlist the subclass reads from the manager's
 * static slot, together with the broadcasts, which broadcasts() shortens to their names. setUp
 * clears that slot and starts the stub station. A saved playlist travels from SAVE to LOAD in the
 * screen's JSON file in the app's files directory.
 */
package com.renvovik.kambi;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.renvovik.kambi.stubs.RadioStation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The manager actions as a screen sends them, on the screen's own resource arrays and the stub
 * station. The subclasses name the manager (Audio316462's stands for Audio316465's, same code).
 */
public abstract class PlaylistManagerTestBase {
    /**
     * Prefix of the manager's extra keys; the action and broadcast names carry the screen's name
     * instead.
     */
    static final String EXTRA = "com.renvovik.kambi.PlaylistManager.extra.";

    final String screen;
    final Class<? extends IntentService> manager;
    final int[] arrays;  // files, titles, descriptions, types
    /**
     * Titles expected for items 3 and 4 once EXPAND has fetched the remote playlist.
     */
    final List<String> expandedTitles;  // the entries of the screen's remote playlist
    final String filename;
    Application app;

    PlaylistManagerTestBase(String screen, Class<? extends IntentService> manager, int[] arrays, String... expandedTitles) {
        this.screen = screen;
        this.manager = manager;
        this.arrays = arrays;
        this.expandedTitles = Arrays.asList(expandedTitles);
        // For screen Audio316459 this gives Audio316459_playlist.json, looked up with
        // getFileStreamPath.
        filename = screen + "_playlist.json";
    }

    abstract void setPlaylist(Playlist p);

    abstract Playlist getPlaylist();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RadioStation.startDefault();
        // Every test starts with no playlist in the manager, so one test's list cannot reach the
        // next.
        setPlaylist(null);
    }

    Intent intent(String action) {
        // Every intent carries the screen's file name, so SAVE and LOAD work on the same file.
        return new Intent("com.renvovik.kambi." + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    Intent expandIntent() {
        // SAVE_AFTER_EXPANDING makes EXPAND save as well, which is why PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // The template a screen hands the manager before EXPAND
    void setTemplate() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        // Only the key is set, and EXPAND must keep it as the playlist id.
        template.playlistKey = screen + "/playlist";
        setPlaylist(template.build());
    }

    // The broadcasts since the last call, as "ACTION" or "ACTION STATUS"
    List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            names.add(i.getAction().replace("com.renvovik.kambi." + screen + ".PlaylistManager.broadcast.", "")
                    + (status != null ? " " + status : ""));
        }
        // Clearing means each call sees only what was sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    void run(Intent intent) {
        // handleIntent runs the job synchronously, so its broadcasts and playlist are in place on
        // return.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        setTemplate();
        run(expandIntent());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist p = getPlaylist();
        assertEquals(screen + "/playlist", p.id);
        // Three array entries, with the remote playlist entry expanded into its two files, give
        // five items: asset, remote, live, then two remote.
        assertEquals(5, p.size());
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.REMOTE, AudioItem.TrackType.LIVE,
                AudioItem.TrackType.REMOTE, AudioItem.TrackType.REMOTE),
                Arrays.asList(p.getItem(0).type, p.getItem(1).type, p.getItem(2).type, p.getItem(3).type, p.getItem(4).type));
        assertEquals(expandedTitles, Arrays.asList(p.getItem(3).title, p.getItem(4).title));
        assertTrue(p.getItem(3).isWebLink());
        assertTrue(app.getFileStreamPath(filename).exists());
    }

    @Test
    public void loadGivesTheSavedListWhileFresh() {
        // Every part the file should keep is set: id, author, repeat mode, an item's artist, the
        // current index and a shuffled order.
        Playlist saved = new Playlist.PlaylistBuilder(app).withResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
        saved.id = screen + "/playlist";
        saved.author = "kambi";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.getItem(1).artist = "Artist";
        saved.setCurrentIndex(3);
        saved.shuffle();
        setPlaylist(saved);
        run(intent("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());

        setPlaylist(null);
        run(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = getPlaylist();
        assertNotSame(saved, loaded);
        // A new object with the same identity and content and each item at the same index, so the
        // shuffled order survived along with the current index.
        assertTrue(loaded.isSamePlaylist(saved) && loaded.isSameContent(saved));
        for (int i = 0; i < saved.size(); i++) assertEquals(i, loaded.indexOf(saved.getItem(i)));
        assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
        assertEquals("kambi", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        File file = app.getFileStreamPath(filename);
        // Two days old, which LOAD refuses as STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());
        file.delete();
        // With the file gone, the status is NOT_FOUND.
        run(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
    }

    @Test
    public void cancelEndsLoadAndExpansion() {
        setTemplate();
        Playlist template = getPlaylist();
        for (Intent intent : Arrays.asList(intent("LOAD"), expandIntent())) {
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
            // CANCEL reaches onStartCommand before the queued LOAD or EXPAND is handled, so each
            // of them ends with its cancelled error.
            controller.get().onStartCommand(intent("CANCEL"), 0, 1);
            controller.handleIntent();
        }
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
        // Cancelling leaves the template in the manager untouched.
        assertSame(template, getPlaylist());
    }

    @Test
    public void errorsBroadcastTheStatus() {
        run(intent("EXPAND"));  // no list to expand
        run(intent("SAVE"));  // no list to save
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        // Each failure broadcasts ERROR with its own status, in the order the intents were run.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_LOADING"), broadcasts());
    }
}
