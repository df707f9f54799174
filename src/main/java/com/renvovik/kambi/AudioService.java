/*
 * Plays a shared Playlist's tracks through one MediaPlayer at a time and is reached through the
 * binder from onBind. Start intents carry play, pause, stop, previous and next commands, and cache
 * broadcasts can start a downloaded file. Every state change goes through setState, which copies
 * it into the playlist, starts or stops the 500 ms position ticker and broadcasts STATE_CHANGED.
 * play() replaces the player, enters Preparing and prepares it asynchronously; onPrepared then
 * starts it, onCompletion moves on by the repeat mode, and onError stops and broadcasts a message.
 * Commands that need a track do nothing until setPlaylist has been given a list.
 */
package com.renvovik.kambi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    // Track played by a PLAY command without a track index (-1), and by autostart
    public volatile int startIndex;

    // Shared with the activity, which draws its rows from the current index and playbackState
    private Playlist playlist;
    /**
     * Must be set before setPlaylist: each non-null playlist then plays startIndex at once.
     */
    private boolean autoStart;

    /**
     * Kept after stop, so getTrackTitle and onError's message still name the last track.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set on each play and not cleared by stop.
     */
    private boolean streaming;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver cacheReceiver;

    // Broadcast the position every 500 ms while playing
    private final Runnable positionTicker = new Runnable() {
        // Reposts itself; setState removes it on every change, so only one chain runs and it ends
        // when Playing is left.
        @Override
        public void run() {
            broadcast(new Intent("com.renvovik.kambi.broadcast.POSITION_CHANGED")
                    .putExtra("com.renvovik.kambi.extra.SEEK_POSITION", getPosition()));
            handler.postDelayed(this, 500);
        }
    };

    public String getPlayAction() {
        return "com.renvovik.kambi.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.renvovik.kambi.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.renvovik.kambi.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.renvovik.kambi.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.renvovik.kambi.audio.action.NEXT";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The playlist object is shared, not copied; null means no list
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (autoStart && p != null) play(startIndex, null);
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return player != null;
    }

    // Position and duration in ms, -1 while unknown
    public int getPosition() {
        // The player is asked only while Playing or Paused, when it is prepared. Preparing gives
        // -1, and Stopped has no player.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) player.seekTo(ms);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // Playing from the network rather than from an asset or a cached file
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) playlist.repeatMode = m;
    }

    // Send a broadcast to this app's receivers
    private void broadcast(Intent intent) {
        // The category is added because an intent only matches a filter that lists all of its
        // categories, and the filters here list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;

        handler.removeCallbacks(positionTicker);
        // post runs the first tick at once, so a position goes out as soon as playback starts.
        if (newState == PlaybackState.Playing) handler.post(positionTicker);

        broadcast(new Intent("com.renvovik.kambi.broadcast.STATE_CHANGED")
                .putExtra("com.renvovik.kambi.extra.STATE", newState.name()));
    }

    // Play the track at index: from the cached file at path if given, else its asset or URL
    private void play(int index, String path) {
        // If the playlist yields no item, nothing changes: the old player keeps going and nothing
        // is broadcast.
        final AudioItem item = playlist.getItem(index);
        if (item == null) return;

        // Releasing the old player first keeps a single player sounding.
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The index is set before the broadcasts, so TRACK_CHANGED receivers read the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A REMOTE item with no path streams; the same item with a cached path does not, and an
        // asset never does.
        streaming = path == null && !item.isAsset();
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.renvovik.kambi.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.renvovik.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.renvovik.kambi.extra.NOW_PLAYING_TEXT", item.title));

        try {
            if (path != null) {
                player.setDataSource(path);
            } else if (item.isAsset()) {
                // Assets sit in the playlist's folder, if it has one
                final String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or empty
                // folder uses the uri as it is.
                final AssetFileDescriptor afd = getAssets().openFd(
                        (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource returns, as MediaPlayer keeps
                // its own reference.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // Setup failures take the same path as playback errors: stop and an ERROR broadcast.
            // currentItem is already set at this point, so the message can name it.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        if (player != null) player.release();
        player = null;
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    // At the end of a track go on as the repeat mode says: ONE_TRACK plays it again,
    // OFF stops after the last track, ALL_TRACKS wraps around
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        // The index before advancing shows whether advance moved at all.
        final int index = playlist.getCurrentIndex();
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
        }
        // ONE_TRACK skips advance but is not OFF, so the same track plays again. With OFF,
        // playback stops only when advance left the index where it was.
        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == index) {
            stop();
        } else {
            play(playlist.getCurrentIndex(), null);
        }
    }

    // The error follows the Stopped state, so the screens keep showing its message
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcast(new Intent("com.renvovik.kambi.broadcast.ERROR")
                .putExtra("com.renvovik.kambi.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, currentItem.title)));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Play a file that AudioCacheService announces with autoplay
        cacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A uri that is not in the current playlist gives -1, and the broadcast is
                // ignored.
                final int index = playlist != null
                        ? playlist.indexOfUri(intent.getStringExtra("com.renvovik.kambi.extra.FROM_URI")) : -1;
                if (index != -1 && intent.getBooleanExtra("com.renvovik.kambi.extra.AUTOPLAY", false)) {
                    // Passing the cached path plays the local file and leaves streaming false.
                    play(index, intent.getStringExtra("com.renvovik.kambi.extra.TO_PATH"));
                }
            }
        };
        final IntentFilter filter = new IntentFilter("com.renvovik.kambi.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.renvovik.kambi.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // service. Its onReceive runs on the main thread, like the other callers of play().
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (getPlayAction().equals(action) && playlist != null) {
            int index = intent.getIntExtra("com.renvovik.kambi.extra.TRACK_INDEX", -1);
            // A missing index or -1 falls back to startIndex.
            if (index == -1) index = startIndex;
            // Play on the paused track resumes it
            if (isPaused() && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
                // Paused implies a prepared player. areSameTrack compares type and uri, so a
                // different track at the index restarts from the beginning instead.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index, null);
            }
        } else if (getPauseAction().equals(action) && isPlaying()) {
            // Pause only acts while Playing; during Preparing it is ignored.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex(), null);
        } else if (getNextAction().equals(action) && playlist != null) {
            // Next uses the same MANUAL advance as the end of a track.
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            play(playlist.getCurrentIndex(), null);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after a
        // kill. Unknown actions, or commands given without a playlist, fall through to here and
        // change nothing.
        return START_NOT_STICKY;
    }
}
