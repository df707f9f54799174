/*
 * Checks the pieces AudioCacheService is built on, each on its own: AudioCacheMap's listener and
 * lookups, AudioCacheLoader run on a file name, and FileDownloader with and without its overwrite
 * flag. Each intent service is built with Robolectric and its intent handled on the test thread.
 * Results are read from the broadcasts the application recorded, using the extra prefix, URI and
 * lastBroadcast helper of AudioCacheServiceTest.
 */
package com.renvovik.kambi;

import static com.renvovik.kambi.AudioCacheServiceTest.ONE;
import static com.renvovik.kambi.AudioCacheServiceTest.X;
import static com.renvovik.kambi.AudioCacheServiceTest.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.renvovik.kambi.CacheItem.CacheState;
import com.renvovik.kambi.stubs.RadioStation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules the cache jobs rest on
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mapTellsItsListenerOfEveryStatusChange() {
        final AudioCacheMap map = new AudioCacheMap();
        final List<String> heard = new ArrayList<>();
        map.setListener((uri, status) -> heard.add(uri + " " + status));

        map.setStatus(ONE, CacheState.QUEUED);
        map.setStatusAt(ONE, 2, CacheState.DOWNLOADING);
        map.setDownloaded(ONE, true);
        map.setProgress(ONE, 10);

        // Only the two status changes reach the listener; setDownloaded and setProgress change the
        // entry without a callback, yet isCached still sees the downloaded flag.
        assertEquals("[" + ONE + " QUEUED, " + ONE + " DOWNLOADING]", heard.toString());
        assertTrue(map.isCached(ONE));
        // An unknown uri gives the shared empty CacheItem, which is compared by reference, and the
        // NONE state rather than null.
        assertSame(CacheItem.empty(), map.getItem("other"));
        assertEquals(CacheState.NONE, map.getStatus("other"));
    }

    private Intent load(String file) {
        // handleIntent runs the loader synchronously, so its broadcast is already recorded when
        // lastBroadcast looks; the result is null when no LOADED broadcast was sent.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent().putExtra(X + "FILENAME", file)).create().handleIntent();
        return lastBroadcast(app, "com.renvovik.kambi.AudioCacheLoader.broadcast.LOADED");
    }

    @Test
    public void loaderGivesAnEmptyMapForANewFileAndErrorForABadOne() throws Exception {
        // A file that does not exist yet is read as a new, empty cache rather than as an error.
        assertTrue(((AudioCacheMap) load("new.dat").getParcelableExtra(X + "AUDIO_CACHE")).items.isEmpty());

        // Three bytes that are not a saved map make the loader broadcast ERROR carrying the file
        // name.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), new byte[] {0, 9, 'x'});
        load("bad.dat");
        assertEquals("bad.dat", lastBroadcast(app, "com.renvovik.kambi.AudioCacheLoader.broadcast.ERROR").getStringExtra(X + "FILENAME"));
    }

    private void download(File to, boolean overwrite) {
        Robolectric.buildIntentService(FileDownloader.class, new Intent().putExtra(X + "FROM_URI", ONE)
                .putExtra(X + "TO_PATH", to.getPath()).putExtra(X + "OVERWRITE", overwrite)).create().handleIntent();
    }

    @Test
    public void downloaderKeepsAnExistingFileUnlessToldToOverwrite() throws Exception {
        // The stub station serves the copy that the overwriting download fetches.
        RadioStation.startDefault();
        final File file = new File(app.getCacheDir(), "one.mp3");
        Files.write(file.toPath(), new byte[] {1});

        // Without OVERWRITE the one-byte file stays as it is, and DOWNLOADED is still broadcast.
        download(file, false);
        assertEquals(1, file.length());
        assertNotNull(lastBroadcast(app, "com.renvovik.kambi.FileDownloader.broadcast.DOWNLOADED"));

        // With OVERWRITE the file takes the station's copy, and no .tmp file is left beside it.
        download(file, true);
        assertEquals(new File("stubs/station/one.mp3").length(), file.length());
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }
}
