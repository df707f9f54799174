/*
 * Reads the FILENAME cache file record by record into a fresh AudioCacheMap, then broadcasts
 * LOADED (or ERROR when reading failed) with the file name and the map. Each record is the uri
 * key, file path, downloaded flag, state name and progress, in the order AudioCacheSaver writes
 * them; the file has no count, so reading stops when the stream reports no bytes left.
 */
package com.renvovik.kambi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Reads the FILENAME file that AudioCacheSaver wrote into a new AudioCacheMap
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap();
        // The action is switched to ERROR on an IOException, so one intent serves both outcomes.
        final Intent broadcast = new Intent("com.renvovik.kambi.AudioCacheLoader.broadcast.LOADED");

        // A file that was never saved gives an empty map
        if (getFileStreamPath(file).exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)))) {
                // available() on the buffered stream is the end test; zero bytes left ends the
                // loop after the last whole record.
                while (in.available() > 0) {
                    final CacheItem item = new CacheItem();
                    // The entry is put before its fields are read, so after a failed read the map
                    // still holds that key.
                    map.items.put(in.readUTF(), item);
                    item.filePath = in.readUTF();
                    item.downloaded = in.readBoolean();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                }
            } catch (IOException e) {
                broadcast.setAction("com.renvovik.kambi.AudioCacheLoader.broadcast.ERROR");
            }
        }

        // Only this app hears it (AudioCacheService's receivers are not exported)
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.renvovik.kambi.extra.FILENAME", file);
        // The map goes out even with ERROR, holding whatever records were read before the failure.
        broadcast.putExtra("com.renvovik.kambi.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
