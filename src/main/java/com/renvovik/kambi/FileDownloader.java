package com.renvovik.kambi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH, one file at a time, and reports each step to this app
public class FileDownloader extends IntentService {

    // The uri whose running download is to stop; set on the main thread
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    // A broadcast only this app hears (AudioCacheService's receivers are not exported)
    private Intent broadcast(String status, String fromUri) {
        final Intent intent = new Intent("com.renvovik.kambi.FileDownloader.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.renvovik.kambi.extra.FROM_URI", fromUri);
        return intent;
    }

    // The running download sees a cancel at once, not after its turn in the queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.renvovik.kambi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelUri = intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.renvovik.kambi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        cancelUri = null;

        final String fromUri = intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.renvovik.kambi.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.renvovik.kambi.extra.AUTOPLAY", false);
        final File file = new File(toPath);
        // The file stays at the temp path (AudioCacheMap.getTempPath) until it is whole
        final File temp = new File(toPath + ".tmp");

        try {
            // An existing file is kept unless OVERWRITE is set
            if (!file.exists() || intent.getBooleanExtra("com.renvovik.kambi.extra.OVERWRITE", false)) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.renvovik.kambi.extra.ACCEPT_HEADER"));

                // Refuse an unacceptable answer, such as an HTML page, before writing anything
                final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.renvovik.kambi.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    connection.disconnect();
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                }

                sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra("com.renvovik.kambi.extra.TO_PATH", toPath));
                boolean cancelled = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        cancelled = fromUri.equals(cancelUri);
                    }
                }
                if (cancelled) {
                    temp.delete();
                    sendBroadcast(broadcast("CANCELLED", fromUri));
                    return;
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + toPath);
                }
            }
            sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra("com.renvovik.kambi.extra.TO_PATH", toPath)
                    .putExtra("com.renvovik.kambi.extra.AUTOPLAY", autoplay));
        } catch (IOException e) {
            temp.delete();
            sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.renvovik.kambi.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
