/*
 * Opens a MediaMetadataRetriever on the byte range of one asset descriptor and turns its tags into
 * a TrackInfo through readTrackInfo. It then closes the descriptor and hands the result to the
 * callback given at construction. The callback gets null when the retriever could not read the
 * asset.
 */
package com.renvovik.kambi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads artist, album and year of an asset, then closes its descriptor
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; any others passed in are ignored.
        AssetFileDescriptor fd = fds[0];
        TrackInfo info = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The start offset and length are passed because an asset's descriptor can point into
            // a larger shared file; the descriptor alone would make the retriever read from that
            // file's start.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            info = readTrackInfo(retriever);
        } catch (Exception e) {
            // The retriever can't read the asset: no tags
            e.printStackTrace();
        }
        // The task owns the descriptor and closes it whether or not reading worked, so the caller
        // must not use it after execute.
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
