package com.renvovik.kambi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads artist, album and year of a file path or URL
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // This form takes an http URL as well as a path
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (Exception e) {
            // The retriever can't open or read the source: no tags
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
