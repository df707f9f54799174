/*
 * Keeps a map of requested audio files and their cache state, and exposes that map through the
 * CacheStore methods, which fall back to defaults once the map is gone. Loading and saving the
 * map, and downloading or deleting audio files, run in other services or tasks. Their results come
 * back as broadcasts to three receivers that onCreate registers and onDestroy unregisters.
 * loadedFile, pendingFile, loadingFile and savingFile let requestCache save the current map before
 * loading another one, and let the receivers ignore replies for files no longer in flight. Every
 * state change in the map is rebroadcast and passed to an optional external listener.
 */
package com.renvovik.kambi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method forwards to cacheMap and checks it for null first, because onDestroy sets
 * it to null and the loader receiver replaces it with whatever map the loader sends back.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Name of the cache file whose map is in cacheMap. It is set only when the loader reports
     * LOADED, and while it is empty, requestCache loads directly without saving first.
     */
    private String loadedFile = "";
    /**
     * File to load once the save of loadedFile ends. Any saver reply (saved, cancelled or error)
     * triggers the load, and a load that starts for this same name clears it.
     */
    private String pendingFile = "";

    // Contains the requested audio files to load/download and their current state
    private CacheStore cacheMap = new AudioCacheMap();
    /**
     * Stays null until onCreate registers it and is set to null again in onDestroy, so onCreate
     * never registers it twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight. saveCache refuses to start the same name again, and the saver
     * receiver ignores replies with any other FILENAME. It starts as null, and equals(null) is
     * false, so the first save is not blocked.
     */
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, kept by the same rules as savingFile. A newer loadCache for
     * another name replaces it, so replies for the earlier file are then ignored.
     */
    private String loadingFile;

    private final Handler handler = new Handler();

    /**
     * External listener. It is stored on the service rather than on the map, so it survives when a
     * loaded map replaces cacheMap, because the map listener set up in onCreate and in the loader
     * receiver calls it.
     */
    private CacheStore.CacheListener listener;

    // Register a receiver that only accepts broadcasts from this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering these actions. Older versions register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // Broadcast a status change of a cached file
    final void broadcastStatus(String uri, CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.renvovik.kambi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvovik.kambi.extra.STATUS", state.name());
        intent.putExtra("com.renvovik.kambi.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for failed saves and
     * loads, and for download errors that carry no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.renvovik.kambi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvovik.kambi.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Used when the saver or loader reports that the file named in savingFile or loadingFile was
     * cancelled.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.renvovik.kambi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvovik.kambi.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        return cacheMap != null ? cacheMap.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return cacheMap != null ? cacheMap.getTempPath(uri) : "";
    }

    @Override
    public final String createFilePath(String uri) {
        return cacheMap != null ? cacheMap.createFilePath(uri) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return cacheMap != null ? cacheMap.getCacheDirPath() : "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers can use the
        // result without a null check.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * With no map, progress and the setters below are dropped silently and nothing is broadcast.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatusAt(String uri, int idx, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(uri, idx, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cacheMap != null) {
            cacheMap.setFilePath(uri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Switches the service to another cache file. Example: with loadedFile "a.dat", a request for
     * "b.dat" stores "b.dat" in pendingFile and saves "a.dat", and the saver reply for "a.dat"
     * then loads "b.dat". A request for the file already loaded only cancels a pending switch. An
     * empty name is ignored.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() > 0) {
            // Save current playlist or load pending playlist after current has been saved
            if (loadedFile == null || loadedFile.length() == 0) {
                // Nothing is loaded yet, so there is nothing to save first.
                loadCache(fileName);
            } else if (!fileName.equals(loadedFile)) {
                pendingFile = fileName;
                saveCache(loadedFile);
            } else {
                // Staying on the loaded file: any save still in flight finishes, but its reply
                // finds no pending file to load.
                pendingFile = "";
            }
        }
    }

    /**
     * Starts AudioCacheLoader with the file name. The map it produces arrives later through
     * loaderReceiver, which is the only place cacheMap is replaced. Calling this again with the
     * name already loading does nothing.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && cacheMap != null && !file.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renvovik.kambi.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(intent);

            // Load now, discard pending load
            if (file.equals(pendingFile)) {
                // The pending file is being loaded now, so a later saver reply must not start it a
                // second time.
                pendingFile = "";
            }
        }
    }

    /**
     * Hands the whole map to AudioCacheSaver as an extra, and the cast needs cacheMap to be an
     * AudioCacheMap. The reply is matched against savingFile by name, and until it arrives a
     * second save of that name is refused.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && cacheMap != null && !file.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.renvovik.kambi.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            intent.putExtra("com.renvovik.kambi.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, or downloads are not allowed. It
     * returns true when the file is already on disk, after broadcasting ALREADY_IN_CACHE, or when
     * a FileDownloader download was started. Completion is reported later through
     * downloaderReceiver.
     */
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Announce the audio if it has already been cached
        if (!overwrite && cacheMap.isCached(fromUri)) {
            // An entry marked cached whose file has vanished from disk is not announced. It falls
            // through and is downloaded again.
            final String toPath = cacheMap.getFilePath(fromUri);
            if ((new File(toPath)).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                final Intent intent = new Intent();
                intent.setAction("com.renvovik.kambi.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renvovik.kambi.extra.FROM_URI", fromUri);
                intent.putExtra("com.renvovik.kambi.extra.TO_PATH", toPath);
                intent.putExtra("com.renvovik.kambi.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // The preference is checked only after the cached case, so files already on disk are still
        // announced when downloading is off.
        if (!AudioPreferences.isDownloadAllowed()) {
            return false;
        }

        // Mark the file as queued for download
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Make sure cache directory exists
        (new File(cacheMap.getCacheDirPath())).mkdirs();

        // Create target file path
        final String filePath = cacheMap.createFilePath(fromUri);
        // TO_PATH below is read back from the map, so the downloader writes to the path stored
        // here.
        cacheMap.setFilePath(fromUri, filePath);

        // Start download
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.renvovik.kambi.extra.FROM_URI", fromUri);
        intent.putExtra("com.renvovik.kambi.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        // Only audio is asked for. A text/html reply, such as an error page, is listed below as
        // unacceptable.
        intent.putExtra("com.renvovik.kambi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.renvovik.kambi.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.renvovik.kambi.extra.OVERWRITE", false);

        // Unacceptable mime types
        final ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.renvovik.kambi.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // Returns true at once. DOWNLOADING, DOWNLOADED, CANCELLED or ERROR arrive later as
        // broadcasts.
        startService(intent);
        return true;
    }

    /**
     * Only a download already in the DOWNLOADING state is cancelled. For QUEUED and every other
     * state nothing is sent. The downloader's CANCELLED reply then sets the CANCELLED state
     * through downloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        final CacheItem.CacheState status = cacheMap.getStatus(fromUri);

        // Ignore queued audio files
        if (status == CacheItem.CacheState.QUEUED) {
            return;
        }

        // If the same audio is being downloaded, cancel the download
        if (status == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.renvovik.kambi.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.renvovik.kambi.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, downloads are not allowed, or the
     * entry is not cached. Otherwise it returns true before the delete has finished, and even when
     * the stored path is empty and nothing is changed.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !AudioPreferences.isDownloadAllowed() ||
                !cacheMap.isCached(fromUri)) {
            return false;
        }

        // Since it's cached, get the audio file path and delete it
        final String toPath = cacheMap.getFilePath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            if ((new File(toPath)).exists()) {
                // The delete runs in FileDeleteTask. Its callback either resets the entry and
                // broadcasts DELETED, or broadcasts ERROR with a message that names the path.
                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean deleted) {
                        if (deleted) {
                            // The service's own setters, as the delete may end after onDestroy.
                            setDownloaded(fromUri, false);
                            setStatus(fromUri, CacheItem.CacheState.READY);

                            final Intent intent = new Intent();
                            intent.setAction("com.renvovik.kambi.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.renvovik.kambi.extra.FROM_URI", fromUri);
                            intent.putExtra("com.renvovik.kambi.extra.TO_PATH", toPath);
                            sendBroadcast(intent);
                        } else {
                            // The message is built from a string resource with the path filled in,
                            // for example "unable to delete" followed by toPath.
                            final String message = getString(R.string.unable_to_delete_file, toPath);

                            final Intent intent = new Intent();
                            intent.setAction("com.renvovik.kambi.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.renvovik.kambi.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.renvovik.kambi.extra.FILE", fromUri);
                            sendBroadcast(intent);
                        }
                    }
                });
                task.execute(toPath);
            } else {
                // The file is already gone from disk, so the entry is reset at once with no task
                // and no DELETED broadcast.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Handles replies from AudioCacheSaver. Saved, cancelled and error each clear savingFile and
     * then start the pending load, so a failed save still goes on with the switch to the next
     * file. Replies whose FILENAME is not savingFile are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache has been saved
            if ("com.renvovik.kambi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    // Announce
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.renvovik.kambi.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renvovik.kambi.extra.FILENAME", file);
                    // SAVED is rebroadcast under this service's own action so that clients listen
                    // to a single source.
                    sendBroadcast(broadcast);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                // Cancelled
            } else if ("com.renvovik.kambi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                // Error
            } else if ("com.renvovik.kambi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. Only LOADED changes cacheMap and loadedFile. Cancel
     * and error just clear loadingFile and leave the previous map in use.
     */
    public class AudioCacheLoaderReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Cache has been loaded
            if ("com.renvovik.kambi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    loadedFile = file;
                    // The parcelled map replaces the current one entirely, so any state held only
                    // in the old map is lost.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.renvovik.kambi.extra.AUDIO_CACHE");

                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The new map object has no listener, so the forwarding listener is installed
                    // again. Without it, status changes would no longer be broadcast or passed to
                    // the external listener.
                    cacheMap.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
                            broadcastStatus(uri, status);

                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    // Announce
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.renvovik.kambi.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renvovik.kambi.extra.FILENAME", file);
                    sendBroadcast(broadcast);

                    // Cleared only after the announcement, so a load request for this name
                    // arriving before this point is still refused as a duplicate.
                    loading = false;
                    loadingFile = "";
                }
                // Cancelled
            } else if ("com.renvovik.kambi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
                // Error
            } else if ("com.renvovik.kambi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into cache states and rebroadcasts them under this service's
     * own actions. URIs that are not in the current map, such as after a different map was loaded,
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Let the listener know when the file download starts
            if ("com.renvovik.kambi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri)) {

                    final String toPath = intent.getStringExtra("com.renvovik.kambi.extra.TO_PATH");
                    // The state change itself also fires STATUS_CHANGE through the map listener,
                    // before the DOWNLOADING broadcast below.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.renvovik.kambi.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renvovik.kambi.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.renvovik.kambi.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }

            // Let the listener know when the file download ends successfully
            if ("com.renvovik.kambi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.renvovik.kambi.extra.TO_PATH");
                    // Marks the entry as downloaded. deleteAudio later resets this flag.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.renvovik.kambi.extra.AUTOPLAY", false);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.renvovik.kambi.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renvovik.kambi.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.renvovik.kambi.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.renvovik.kambi.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.renvovik.kambi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    // Only the state changes here. Whatever the map listener broadcasts is the
                    // only notice of the cancellation.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            // Let the listener know when the file download ends with an error
            } else if ("com.renvovik.kambi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    final String message = intent.getStringExtra("com.renvovik.kambi.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded together with the URI, and
                    // without one the generic error carries no file.
                    if (message != null && message.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.renvovik.kambi.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.renvovik.kambi.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.renvovik.kambi.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder wrapping this service and call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the map and its forwarding listener, then registers the three receivers. The null
     * checks keep this from registering any receiver a second time.
     */
    @Override
    public void onCreate() {
        // Create a fresh audio cache if none is set yet
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replaces a null map or the shared EMPTY instance, so setters never write into EMPTY.
            cacheMap = new AudioCacheMap();
        }

        cacheMap.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState status) {
                broadcastStatus(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.renvovik.kambi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.renvovik.kambi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.renvovik.kambi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.renvovik.kambi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.renvovik.kambi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renvovik.kambi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renvovik.kambi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // No reply can arrive before this registration, so any earlier in-flight state is
                // discarded.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.renvovik.kambi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renvovik.kambi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renvovik.kambi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Unregisters the receivers first, then saves the loaded file, then drops the map. savingFile
     * is reset before the save, so the save goes ahead even if one for the same name was in
     * flight. Its reply reaches no receiver of this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save the current playlist
        saveCache(loadedFile);

        if (cacheMap != null) {
            // Detached so that changes made through any remaining reference to the map no longer
            // broadcast through this service.
            cacheMap.setListener(null);
        }

        // From here on, reads return defaults and setters do nothing. A FileDeleteTask callback
        // that ends after this point goes through those setters and has no effect.
        cacheMap = null;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to a default file name
     * when FILENAME is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // A START intent only makes sure the service is running and its receivers are registered.
        if ("com.renvovik.kambi.AudioCache.action.START".equals(action)) {
            // Starting needs no further work
        } else if ("com.renvovik.kambi.AudioCache.action.SAVE_CACHE".equals(action)) {
            String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.renvovik.kambi_cache.dat";
            }
            saveCache(file);
        } else if ("com.renvovik.kambi.AudioCache.action.LOAD_CACHE".equals(action)) {
            String file = intent.getStringExtra("com.renvovik.kambi.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.renvovik.kambi_cache.dat";
            }
            loadCache(file);
        } else if ("com.renvovik.kambi.AudioCache.action.SET_ITEM".equals(action)) {
        // Download an audio file when it's not already cached
        } else if ("com.renvovik.kambi.AudioCache.action.DOWNLOAD".equals(action)) {
            final String fromUri = intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.renvovik.kambi.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.renvovik.kambi.extra.AUTOPLAY", false);
            // The boolean result is dropped. Callers learn the outcome only through the
            // broadcasts.
            downloadAudio(fromUri, overwrite, autoplay);
        // Delete the audio file if it has already been cached
        } else if ("com.renvovik.kambi.AudioCache.action.DELETE".equals(action)) {
            final String fromUri = intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI");
            deleteAudio(fromUri);
        }

        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
}
