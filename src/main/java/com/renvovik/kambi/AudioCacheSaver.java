/*
 * Writes every entry of the AUDIO_CACHE map to the FILENAME file as the uri key, file path,
 * downloaded flag, state name and progress, then broadcasts SAVED, or ERROR when writing failed,
 * with the file name only. No record count is written; AudioCacheLoader reads records until the
 * data runs out, so the field order must match its reads.
 */
package com.renvovik.kambi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

// Writes the AUDIO_CACHE map to the FILENAME file in the app's files folder (AudioCacheLoader reads it)
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");
        // The map arrives as a parcel copy, so it has no listener and writing does not touch the
        // caller's map.
        final AudioCacheMap map = intent.getParcelableExtra("com.renvovik.kambi.extra.AUDIO_CACHE");
        final Intent broadcast = new Intent("com.renvovik.kambi.AudioCacheSaver.broadcast.SAVED");

        // MODE_PRIVATE replaces any earlier content, so the file holds only this map. Closing the
        // stream at the end of the try flushes the buffer.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } catch (IOException e) {
            // After a failed write the file may hold only part of the records.
            broadcast.setAction("com.renvovik.kambi.AudioCacheSaver.broadcast.ERROR");
        }

        // Only this app hears it (AudioCacheService's receivers are not exported)
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.renvovik.kambi.extra.FILENAME", file);
        sendBroadcast(broadcast);
    }
}
