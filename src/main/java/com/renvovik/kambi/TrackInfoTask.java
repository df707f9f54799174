package com.renvovik.kambi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. Results are delivered from onPostExecute, on the main thread,
 * and AsyncTask skips onPostExecute once cancel(true) was called.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    // Reads artist, album and year from a retriever whose data source is set, then releases it.
    // Null when none of the three is there.
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) throws IOException {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        retriever.release();
        return (info.artist == null && info.album == null && info.year == null) ? null : info;
    }
}
