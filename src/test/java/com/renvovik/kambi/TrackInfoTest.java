/*
 * Runs the three lookup tasks, MetadataFetchTask for a station's statistics page and
 * AssetMetadataTask and FileTrackInfoTask for file tags, and records what their callbacks receive.
 * run executes a task, waits up to ten seconds for its background part, then idles the main looper
 * so the results posted there reach the callbacks. record checks that each delivery happens on the
 * main looper and appends it to calls in order. The tests compare calls with the expected values,
 * including the page and code an error reports and the empty info that follows it.
 */
package com.renvovik.kambi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.renvovik.kambi.stubs.RadioStation;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The default station's live stream; the task finds the statistics page from this URL.
     */
    private static final String STREAM = "http://localhost:8000/stream";

    // Everything the listeners received, in order; they must be called on the main thread
    private final List<Object> calls = new ArrayList<>();
    /**
     * An error is recorded as two entries, the page body and the code.
     */
    private final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
        @Override
        public void onStreamInfo(ShoutcastInfo info) {
            record(info);
        }

        @Override
        public void onError(String html, int code) {
            record(html, code);
        }
    };
    /**
     * A lookup that finds no tags records null.
     */
    private final TrackInfoCallback callback = trackInfo -> record(trackInfo);

    // The body the test's own server gives at /7.html
    private String page;

    private void record(Object... results) {
        // Fails the test if a callback runs on any thread but the main one.
        assertSame(getMainLooper(), Looper.myLooper());
        calls.addAll(Arrays.asList(results));
    }

    // Waits for the background work, then delivers what it posted to the main thread
    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get blocks until the background part is done; the timeout fails a hung lookup rather
        // than waiting forever.
        task.execute(params).get(10, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so only idling delivers it.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatisticsReachTheListener() throws Exception {
        RadioStation.startDefault();
        // Opening the stream and reading one byte guarantees the station has counted a listener
        // before the lookup runs.
        HttpURLConnection stream = (HttpURLConnection) new URL(STREAM).openConnection();
        try {
            stream.getInputStream().read();
            run(new MetadataFetchTask(listener), STREAM);
        } finally {
            // Disconnecting in finally ends the station's stream loop, which lowers its current
            // count again.
            stream.disconnect();
        }
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        // The station reports 1 while its source audio file exists.
        assertEquals(1, info.online);
        assertTrue(info.currentListeners >= 1);
        // The station raises its peak whenever the current count grows, so peak is never below
        // current.
        assertTrue(info.peakListeners >= info.currentListeners);
        assertTrue(info.uniqueListeners >= 1);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        // The song title comes from the station's settings.
        assertEquals("Kambi Radio - Morning Show", info.getSongTitle());
    }

    @Test
    public void cancelledLookupCallsNothing() throws Exception {
        RadioStation.startDefault();
        MetadataFetchTask task = new MetadataFetchTask(listener);
        // The result is already posted to the main thread when the screen cancels
        task.execute(STREAM).get(10, TimeUnit.SECONDS);
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute when the queued result
        // is handled, so the listener gets nothing.
        task.cancel(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, calls.size());
    }

    @Test
    public void statusPageIsParsedOrReportedThenEmpty() throws Exception {
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        // The handler serves whatever page holds at request time, so each case just sets page
        // before running.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The task is given a stream URL on this port and reads /7.html from the same host.
        String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";

        // The song title keeps its commas
        page = "<html><body>2,1,3,32,2,64,Artist, Song</body></html>";
        run(new MetadataFetchTask(listener), stream);
        ShoutcastInfo info = (ShoutcastInfo) calls.remove(0);
        assertEquals("Artist, Song", info.getSongTitle());
        // The numbers land in field order: current, status, peak, max, unique, bitrate.
        assertEquals(Arrays.asList(2, 1, 3, 32, 2, 64), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));

        page = "<html><body>Station offline</body></html>";
        run(new MetadataFetchTask(listener), stream);
        // A body without the comma list reports the page with code -1, then the empty info.
        assertEquals(Arrays.asList(page, -1, ShoutcastInfo.empty()), calls);

        calls.clear();
        page = "<html><body>2,1,3,32,2,64k,Song</body></html>";
        run(new MetadataFetchTask(listener), stream);
        // A bitrate of "64k" is not a number and reports the page with code -3, then the empty
        // info.
        assertEquals(Arrays.asList(page, -3, ShoutcastInfo.empty()), calls);

        // No answer at all
        server.stop(0);
        calls.clear();
        run(new MetadataFetchTask(listener), stream);
        // With the server stopped there is no body, so null and code -2 are reported, then the
        // empty info.
        assertEquals(Arrays.asList(null, -2, ShoutcastInfo.empty()), calls);
    }

    @Test
    public void fileTagsAreReadOrNull() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("intro.mp3");
        // Keyed by the asset's descriptor, start offset and length, the way the task is given it.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Renvovik");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Kambi");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2015");
        // The remote file is keyed by its URL and gets only a year.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/one.mp3", METADATA_KEY_YEAR, "2016");

        // AssetMetadataTask takes the asset's descriptor itself; the other task takes a path or
        // URL.
        run(new AssetMetadataTask(callback), fd);
        run(new FileTrackInfoTask(callback), "http://localhost:8000/one.mp3");
        // No metadata is registered for this path.
        run(new FileTrackInfoTask(callback), "/sdcard/untagged.mp3");

        TrackInfo tags = (TrackInfo) calls.get(0);
        assertEquals(Arrays.asList("Renvovik", "Kambi", "2015"), Arrays.asList(tags.artist, tags.album, tags.year));
        tags = (TrackInfo) calls.get(1);
        // Tags that are absent come back as null fields.
        assertEquals(Arrays.asList(null, null, "2016"), Arrays.asList(tags.artist, tags.album, tags.year));
        // A file with no tags gives null instead of a TrackInfo.
        assertNull(calls.get(2));
    }
}
