package com.renvovik.kambi;

// The audio cache as AudioCacheService and AudioCacheMap offer it: uri -> cache entry
public interface CacheStore {

    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    // Has an entry
    boolean contains(String uri);

    // Has a downloaded file
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);

    String createFilePath(String uri);

    String getCacheDirPath();

    // The entry, or CacheItem.empty()
    CacheItem getItem(String uri);

    void setListener(CacheListener listener);

    // Playback position in ms
    void setProgress(String uri, int progress);

    void setStatusAt(String uri, int idx, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);
}
