/*
 * Keeps one CacheItem per uri in a concurrent map. Reads never add entries: unknown uris get
 * CacheItem's shared empty item, so they report not downloaded and state NONE. Writes create the
 * entry on demand through item(), and only setStatus (and so setStatusAt) tells the listener.
 * Cache files live in an "audio" folder under java.io.tmpdir, named by the encoded uri, with a
 * ".tmp" twin while downloading. The parcel form writes a count and then the same five fields per
 * entry that AudioCacheSaver and AudioCacheLoader use for the file.
 */
package com.renvovik.kambi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The audio cache: uri -> CacheItem. Every status change is passed to the listener.
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Concurrent, as the screens read it from their background cache checks
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * A single listener; setListener replaces it, and null turns notification off.
     */
    private CacheListener listener;

    // The entry of the uri, added when missing
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        // A new entry starts from CacheItem's defaults: state NONE, not downloaded, progress 0.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean contains(String uri) {
        // Only uris that a setter has touched count; getItem's fallback does not add one.
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    // FileDownloader writes the file here until it is whole
    @Override
    public String getTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    @Override
    public String createFilePath(String uri) {
        return new File(getCacheDirPath(), Uri.encode(uri)).getPath();
    }

    // A folder of the app's own: Android points java.io.tmpdir at the app's cache folder
    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // Returning the shared empty item rather than calling item() keeps lookups from growing
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress changes are not passed to the listener.
        item(uri).progress = progress;
    }

    // Entries are kept by uri alone, so the row index changes nothing
    @Override
    public void setStatusAt(String uri, int idx, CacheItem.CacheState status) {
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        // The state is stored before the listener runs, so a listener that calls getStatus sees
        // the new value.
        item(uri).state = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The entries without the listener
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, because createFromParcel loops on it; the five writes per entry
        // must stay in the order of the reads below.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
            // The state travels by name, so reordering the enum does not change what is read back.
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            // Counts down from the written size; a count of zero gives an empty map with no
            // listener.
            for (int count = source.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                map.items.put(source.readString(), item);
                item.filePath = source.readString();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
