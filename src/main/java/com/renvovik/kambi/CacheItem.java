package com.renvovik.kambi;

// One entry of the audio cache; the screens read it from their background cache checks
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    // A file has been downloaded
    public volatile boolean downloaded;
    public volatile CacheState state = CacheState.NONE;
    volatile String filePath = "";
    // Playback position in ms
    volatile int progress;

    // The shared entry of a uri that has none; never changed
    public static CacheItem empty() {
        return EMPTY;
    }
}
