/*
 * Drives AudioCacheService the way the screens do: through start intents and through the service
 * object its binder exposes, with the stub station serving the files. The service hands its work
 * to FileDownloader, AudioCacheLoader or AudioCacheSaver by starting them. The tests take each
 * started intent, pass it through a Parcel, run that intent service synchronously, and then idle
 * the main looper so the service's receivers and broadcasts take effect. Results are checked
 * through the service's map and the application's recorded broadcasts.
 */
package com.renvovik.kambi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.renvovik.kambi.CacheItem.CacheState;
import com.renvovik.kambi.stubs.RadioStation;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// AudioCacheService's jobs against the stub station, with the services it starts run here
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key the cache services read and write; AudioCacheRulesTest uses it
     * too.
     */
    static final String X = "com.renvovik.kambi.extra.";
    /**
     * Tracks on the stub station; TWO is only ever used as a map key and is never downloaded.
     */
    static final String ONE = "http://localhost:8000/one.mp3";
    static final String TWO = "http://localhost:8000/two.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tearDown can restore the JVM's temp directory after setUp points it at the app
     * cache.
     */
    private final String tmpDir = System.getProperty("java.io.tmpdir");
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        RadioStation.startDefault();
        // As Android does when the app starts
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Started and bound as the screens do
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose serviceReference holds the service, and the tests
        // call that object directly, as bound screens do.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private void start(String action, String extra, String value) {
        // startCommand(0, 1) delivers the intent to onStartCommand with no flags and start id 1.
        controller.withIntent(new Intent("com.renvovik.kambi.AudioCache.action." + action).putExtra(X + extra, value)).startCommand(0, 1);
    }

    // The next started service's intent, marshalled as on its way through Android
    static Intent nextStarted(Application app) {
        final Parcel parcel = Parcel.obtain();
        // getNextStartedService removes the intent from Robolectric's queue, so each call sees the
        // next one, and null once none is left.
        shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
        // The parcel must be rewound before it is read back; the class loader lets an
        // AudioCacheMap extra be unmarshalled later.
        parcel.setDataPosition(0);
        final Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        return intent;
    }

    private void run(Class<? extends IntentService> cls) {
        // The intent service runs on the test thread; idling the main looper afterwards delivers
        // the broadcasts it sent to the service's receivers.
        Robolectric.buildIntentService(cls, nextStarted(app)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent lastBroadcast(Application app, String action) {
        // Keeps the last match, so the newest of repeated broadcasts wins; the result is null when
        // no broadcast has that action.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void downloadCachesTheTrackOnce() throws Exception {
        // Started with AUTOPLAY so the test can check that the flag is carried through to the
        // DOWNLOADED broadcast.
        controller.withIntent(new Intent("com.renvovik.kambi.AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", ONE).putExtra(X + "AUTOPLAY", true)).startCommand(0, 1);
        run(FileDownloader.class);

        assertEquals(CacheState.DOWNLOADED, service.getStatus(ONE));
        assertTrue(service.isCached(ONE));
        final File file = new File(service.getFilePath(ONE));
        // Downloads land in an audio folder under the app cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/one.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(lastBroadcast(app, "com.renvovik.kambi.AudioCache.broadcast.DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", false));

        // Asked again: announced from the cache, nothing downloaded
        start("DOWNLOAD", "FROM_URI", ONE);
        assertEquals(file.getPath(), lastBroadcast(app, "com.renvovik.kambi.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Null here shows that the second request started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlPageIsRefused() {
        final String page = "http://localhost:8000/index.html";
        start("DOWNLOAD", "FROM_URI", page);
        run(FileDownloader.class);

        assertEquals(CacheState.ERROR, service.getStatus(page));
        // The refused page leaves no file at all in the cache directory.
        assertEquals(0, new File(service.getCacheDirPath()).list().length);
        final Intent error = lastBroadcast(app, "com.renvovik.kambi.AudioCache.broadcast.ERROR");
        // The error message names the content type the server gave.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, error.getStringExtra(X + "FILE"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // downloadAudio only starts FileDownloader, and nextStarted then picks up that intent.
        service.downloadAudio(ONE, false, false);
        final IntentServiceController<ScreenHost.CancelledDownloader> downloader =
                Robolectric.buildIntentService(ScreenHost.CancelledDownloader.class, nextStarted(app)).create();
        // The hook that calls cancelDownload is set before handleIntent runs the download; the
        // download must then end CANCELLED with no file left.
        downloader.get().user = () -> service.cancelDownload(ONE);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, service.getStatus(ONE));
        assertEquals(0, new File(service.getCacheDirPath()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() {
        service.downloadAudio(ONE, false, false);
        run(FileDownloader.class);
        final String path = service.getFilePath(ONE);
        // AsyncTask work now runs inline on the calling thread, so the delete's background step
        // has finished when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        start("DELETE", "FROM_URI", ONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        // Only the file goes: the map keeps the uri, with its downloaded flag cleared.
        assertTrue(service.contains(ONE));
        assertFalse(service.getItem(ONE).downloaded);
        assertEquals(path, lastBroadcast(app, "com.renvovik.kambi.AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsStillAnnounced() {
        service.downloadAudio(ONE, false, false);
        run(FileDownloader.class);
        final String path = service.getFilePath(ONE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        service.deleteAudio(ONE);  // as a screen asks through the binder
        // Destroying before idling means the delete finishes after onDestroy, and DELETED must
        // still be broadcast.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertEquals(path, lastBroadcast(app, "com.renvovik.kambi.AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void requestCacheSavesTheOldMapAndLoadsTheNew() {
        // On the first request there is no current map to save, so only the loader is run.
        service.requestCache("A");
        run(AudioCacheLoader.class);
        service.setStatus(ONE, CacheState.QUEUED);

        // Switching to B saves A's map, which holds ONE, before loading B; the saver is run first
        // because nextStarted returns the intents in the order they were started.
        service.requestCache("B");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertFalse(service.contains(ONE));

        // Back on A, the QUEUED entry saved with A returns.
        service.requestCache("A");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertEquals(CacheState.QUEUED, service.getStatus(ONE));
    }

    @Test
    public void saveCacheThenLoadCacheGivesBackTheEntries() {
        // A full entry for ONE and a bare status for TWO, so that every field is checked through
        // the round trip.
        service.setFilePath(ONE, "/cache/one");
        service.setDownloaded(ONE, true);
        service.setStatus(ONE, CacheState.DOWNLOADED);
        service.setProgress(ONE, 1500);
        service.setStatus(TWO, CacheState.QUEUED);
        // SAVE_CACHE and LOAD_CACHE get the same FILENAME extra, so the loader reads what the
        // saver wrote.
        start("SAVE_CACHE", "FILENAME", "");
        run(AudioCacheSaver.class);

        // Changed after saving, so the QUEUED read back later shows that the map was replaced from
        // the file.
        service.setStatus(TWO, CacheState.ERROR);
        start("LOAD_CACHE", "FILENAME", "");
        run(AudioCacheLoader.class);

        final CacheItem one = service.getItem(ONE);
        assertEquals(CacheState.DOWNLOADED, one.state);
        assertTrue(one.downloaded);
        assertEquals("/cache/one", service.getFilePath(ONE));
        assertEquals(1500, one.progress);
        assertEquals(CacheState.QUEUED, service.getStatus(TWO));
    }
}
