/*
 * Runs the cache and refresh tests once for each of three screens, each paired with the remote
 * file its row 1 plays. Before each test the temp folder points at the app's cache folder and
 * async tasks run inline, so cache checks and deletes finish inside the call that starts them. A
 * fresh ScreenHost then supplies live AudioService and AudioCacheService instances and launches
 * the screen. Tests work the screen through its options menu and its track context menu, run the
 * services it starts, and check the cache service's status, its files and the player. The temp
 * folder setting is put back after each test.
 */
package com.renvovik.kambi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.renvovik.kambi.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

// Job 8 (refresh) and job 10 (the cache entries of a track's context menu) on each screen
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {

    /**
     * Each run is named by the screen's class name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The second value is the station file behind row 1, used to build the track URL and
        // compare downloaded bytes.
        return Arrays.asList(new Object[][] {{"Audio316459", "one.mp3"}, {"Audio316462", "two.mp3"}, {"Audio316465", "three.mp3"}});
    }

    /**
     * The five cache entries of a track's context menu, which are offered for row 1 only.
     */
    private static final int[] CACHE_ENTRIES = {R.string.audio_context_menu_download_and_play,
            R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
            R.string.audio_context_menu_reset_progress, R.string.audio_context_menu_delete_download};

    private final String name;
    private final String file;
    private final String track;  // row 1, the screen's remote file
    /**
     * Read at construction, before setUp changes it, so tearDown can restore it.
     */
    private final String tmpDir = System.getProperty("java.io.tmpdir");
    private Class<? extends Activity> cls;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenCacheTest(String name, String file) {
        this.name = name;
        this.file = file;
        // For example "one.mp3" gives STATION followed by "one.mp3", the URL the cache service
        // keys its entries by.
        this.track = ScreenHost.STATION + file;
    }

    @Before
    public void setUp() throws Exception {
        // As Android does when the app starts: the cache folder is the app's own
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        // The cache check and the file delete run at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host and its services are created only after both settings above are in place.
        host = new ScreenHost();
        // The cached file plays as the station's does
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.cacheService.createFilePath(track)),
                new ShadowMediaPlayer.MediaInfo(ScreenHost.TRACK_MS, 0));
        // The screen class is loaded by its simple name from the parameter; launch also runs the
        // services the screen starts.
        cls = Class.forName("com.renvovik.kambi." + name).asSubclass(Activity.class);
        controller = host.launch(cls);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    // The entry with that title in the row's context menu as the screen builds it, or null
    private MenuItem entry(int row, int title) {
        // The screen fills a real context menu for the row, and the entry is found by its shown
        // title; null means the screen did not offer it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    private void choose(int row, int title) {
        // The screen must report the chosen entry as handled.
        assertTrue(screen.onContextItemSelected(entry(row, title)));
    }

    private void idle() {
        // Runs what is queued on the main looper, such as broadcasts and the results that finished
        // tasks post back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 8
    @Test
    public void refreshRebuildsAndSavesTheListWhileItsProgressShows() throws Exception {
        // The saved list must exist after launch; deleting it first means its return proves the
        // refresh wrote it.
        File saved = screen.getFileStreamPath(name + "_playlist.json");
        assertTrue(saved.delete());
        List<String> rows = ScreenHost.rows(screen);
        // Cleared so the refresh's own intent is the first one recorded.
        host.started.clear();

        MenuItem refresh = ScreenHost.toolbar(screen).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The progress view shows at once, before any service has run.
        assertTrue(refresh.isActionViewExpanded());
        host.runServices();

        // The first intent the refresh starts is this screen's EXPAND action; once it has run, the
        // progress view closes and the rows come back unchanged.
        assertEquals("com.renvovik.kambi." + name + ".PlaylistManager.action.EXPAND", host.started.get(0).getAction());
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.exists());
        assertEquals(rows, ScreenHost.rows(screen));
    }

    // Job 10 from here. The entries are offered for a remote file only, not for the asset
    // (row 0) or the live stream (row 2)
    @Test
    public void downloadCachesTheTrackAndDeleteRemovesIt() throws Exception {
        // Row 0 is the asset and row 2 the live stream, so neither may offer any of the entries.
        for (int title : CACHE_ENTRIES) {
            assertNotNull(entry(1, title));
            assertNull(entry(0, title));
            assertNull(entry(2, title));
        }
        choose(1, R.string.audio_context_menu_download);
        host.runServices();
        File cached = new File(host.cacheService.getFilePath(track));
        assertTrue(host.cacheService.isCached(track));
        assertEquals(CacheState.DOWNLOADED, host.cacheService.getStatus(track));
        // The cached bytes must match the station's file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/station", file).toPath()), Files.readAllBytes(cached.toPath()));

        choose(1, R.string.audio_context_menu_delete_download);
        // The delete runs inline, but its result still has to be handled on the main looper before
        // the file is checked.
        idle();
        assertFalse(cached.exists());
        assertFalse(host.cacheService.isCached(track));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        choose(1, R.string.audio_context_menu_download_and_play);
        host.runServices();

        assertTrue(host.cacheService.isCached(track));
        assertEquals(track, host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying());
        // Not streaming shows that the player reads the cached path registered with its media info
        // in setUp.
        assertFalse(host.audioService.isStreaming());  // from the cached file
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        // The download intent is handed to a CancelledDownloader built directly instead of through
        // runServices, so the cancel can come while the download is under way.
        IntentServiceController<ScreenHost.CancelledDownloader> downloader = Robolectric.buildIntentService(
                ScreenHost.CancelledDownloader.class, shadowOf(host.app).getNextStartedService()).create();
        // When the download announces itself, this cancel is chosen and the service then receives
        // it on onStartCommand.
        downloader.get().user = () -> choose(1, R.string.audio_context_menu_cancel_download);
        downloader.handleIntent();
        idle();
        assertEquals(CacheState.CANCELLED, host.cacheService.getStatus(track));
        // A cancelled download leaves nothing in the cache folder, not even a partial file.
        assertEquals(0, new File(host.cacheService.getCacheDirPath()).list().length);
    }

    @Test
    public void resetProgressZeroesTheEntryAndSeeksThePlayingTrack() throws Exception {
        // Reset works on a track that has only a progress entry and is not playing.
        host.cacheService.setProgress(track, 5000);
        choose(1, R.string.audio_context_menu_reset_progress);
        assertEquals(0, host.cacheService.getItem(track).progress);

        // The playing track goes back to the start too
        choose(1, R.string.audio_context_menu_download_and_play);
        host.runServices();
        // Five seconds of playback are let pass before the stored progress is set to 5000, so
        // position and stored progress agree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.cacheService.setProgress(track, 5000);
        assertTrue(host.audioService.getPosition() >= 5000);
        // With the track playing, reset seeks the player back to 0 as well as zeroing the entry.
        choose(1, R.string.audio_context_menu_reset_progress);
        idle();
        assertEquals(0, host.audioService.getPosition());
        assertEquals(0, host.cacheService.getItem(track).progress);
    }

    @Test
    public void cacheFileIsSavedWhenTheServiceGoesAndLoadedWhenTheScreenBindsAgain() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        host.runServices();
        String path = host.cacheService.getFilePath(track);
        controller.pause().stop().destroy();
        // Once the screen is destroyed no service connection is left bound.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // Called by hand because nothing else ends the cache service here; the save it starts runs
        // in runServices.
        host.cacheService.onDestroy();
        host.runServices();
        assertTrue(screen.getFileStreamPath(name + "_cache.dat").exists());

        // New services, as after the app was gone
        ScreenHost again = new ScreenHost();
        // A second host builds new services, so the cached state below can only come from the
        // saved file.
        again.launch(cls);
        assertTrue(again.cacheService.isCached(track));
        assertEquals(path, again.cacheService.getFilePath(track));
    }

    // The mark of a file still there stays
    @Test
    public void cacheCheckClearsTheDownloadedMarkOfAGoneFile() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        host.runServices();
        // Restarting the screen runs the cache check; while the file is still there the track
        // stays cached.
        controller.pause().stop().restart().resume();
        host.runServices();
        assertTrue(host.cacheService.isCached(track));

        assertTrue(new File(host.cacheService.getFilePath(track)).delete());
        // Once the file is deleted by hand, the next restart's check clears the mark.
        controller.pause().stop().restart().resume();
        host.runServices();
        assertFalse(host.cacheService.isCached(track));
    }
}
