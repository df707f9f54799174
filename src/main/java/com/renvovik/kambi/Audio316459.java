/*
 * Runs one screen of an audio player: a track list, play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and time labels, all backed by a bound playback service and a bound
 * download cache service. When the track resources call for expansion, the playlist comes from the
 * Audio316459_PlaylistManager service through LOAD, EXPAND and SAVE intents and its broadcasts;
 * otherwise it is built here from string-array resources. The playback service reports state,
 * position, title and errors by broadcast, and these change the controls only while it plays this
 * screen's list. Services are bound and receivers registered in onStart, then released in onStop,
 * so any service field may be null between those calls. Shuffle and repeat modes persist in shared
 * preferences, and the per-row context menu covers track info dialogs, setting a track as a system
 * sound behind two permission flows, sharing, and cache downloads.
 */
package com.renvovik.kambi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio316459 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True when the options menu keeps its refresh item. It is set for expandable playlists,
     * recomputed while the manager is busy, and saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu, or null before the menu exists or after the item
     * was removed; showRefreshProgress and hideRefreshProgress expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request that came before the menu was built, so onCreateOptionsMenu can
     * show the progress once it finds the refresh item. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;

    private static boolean autoStartEnabled = true;

    // System menu entry enable/disable.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Unlike shareMenuEnabled, which covers the per-row context entry, this decides whether the
     * options menu shows share as an always-visible icon or drops the item entirely.
     */
    private boolean shareIconEnabled = true;

    // Periodic UI updater.
    private static final int PROGRESSBAR_UPDATE_INTERVAL_MSECS = 1000;
    /**
     * Built while the activity is constructed, on the main thread, so runnables posted here, such
     * as dialog removal and the track info display, run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Keys for preferences.
    private static final String AUDIO_PREFERENCES_NAME = "com.renvovik.kambi.AudioActivity";
    /**
     * Stored with getPreferences, the activity's own preference file, like the player state and
     * current track keys; the shuffle and repeat keys live in the file named by
     * AUDIO_PREFERENCES_NAME instead.
     */
    private static final String LIST_INDEX_PREFERENCE_KEY = "listIndex";
    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
    /**
     * Written by savePlaylistState from the playlist's playback state name and current index on
     * every pause and refresh.
     */
    private static final String PLAYER_STATE_PREFERENCE_KEY = "playerState";
    private static final String CURRENT_TRACK_PREFERENCE_KEY = "currentTrack";
    /**
     * Display rotation read at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Package-visible; passed to AppNameUtils.getAppName to build the fallback share text when a
     * track gives no text of its own.
     */
    int titleResId = -1;
    /**
     * Background color of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch isn't -1.
     */
    private int toolbarColor;
    /**
     * Content of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it
     * before each show, and onSaveInstanceState reads its scroll position while the dialog is up.
     */
    private View trackInfoView;
    /**
     * Initial tints, used only until applyToolbarColors runs at the end of onCreate. The accent
     * tints play, pause, previous, next and the title and time texts; iconColor tints the shuffle
     * and repeat buttons while they are off.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * Together with pendingTrackIndex, carries a set-as request across the storage permission
     * dialog or the system write-settings screen. Both return to -1 once the request is carried
     * out, refused or dismissed.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1; // playlist index
    /**
     * Request code for the write-settings screen in onActivityResult; it differs from the codes 1
     * to 3 that onRequestPermissionsResult uses for storage permission requests.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Reloaded from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Replaced by the service's playlist when the service connects with the same list, and by the
     * manager's list on a loaded or expanded broadcast; it can be null while an expandable list is
     * still loading.
     */
    private Playlist playlist; // Current playlist

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Control views are looked up lazily by the setters and updateSeekBar; onStop nulls seekBar
     * and trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast = null;

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * TRACK_INFO_DIALOG shows a track's details; TRACK_INFO_PROGRESS_DIALOG spins while the
     * details are fetched, and its onPrepareDialog starts the fetch.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Name handed to the cache service's requestCache each time that service connects.
     */
    private static final String CACHE_FILENAME = "Audio316459_cache.dat";
    /**
     * File name the playlist manager is given in every LOAD, EXPAND and SAVE intent from this
     * screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio316459_playlist.json";

    /**
     * True when Playlist.isExpandable finds the track resources need the manager; it makes
     * onRestart refresh the list and onStop save it.
     */
    private boolean playlistExpandable;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so between onStop and onDestroy it
     * can still refer to a service this activity has unbound.
     */
    private AudioService audioService;

    /**
     * Set on connect and cleared on disconnect and in onStop; playTrack rebinds when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop; onServiceConnected doesn't clear it, so onStart
     * skips a second bind while either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * When set, track 0 starts as soon as both a playlist and a connected service exist;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean startProgressWhenReady;

    /**
     * Last text put in the title view by setTrackTitle. It is saved with the instance state and
     * lets the state handlers tell whether the title reads no_track.
     */
    private String statusText;

    /**
     * Contents of the track info dialog, set by showTrackInfo and tweakTrackDescription, shown by
     * onPrepareDialog and saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog shows
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose details are being fetched. Non-null means a fetch is under way; onCreate then
     * treats the info dialog as being restored, and onSaveInstanceState keeps the item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isDifferentFromLastBad: a live item whose URL equals it skips the
     * fetch and gets empty info. Declared volatile, so a write from another thread is seen by the
     * next check.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; its OK and cancel handlers clear it, and it
     * is saved so a recreated activity keeps the dialog state.
     */
    boolean showingTrackInfo;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background reconciliation started each time the cache service connects; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Phase of the blinking current-time label; each blinkTimer tick shows or hides the label and
     * flips this flag.
     */
    private boolean blinkOn = false;

    /**
     * Connection to the playback service. On connect it adopts the service's playlist when it is
     * the same list, or gives the service this screen's list when the service has none, then syncs
     * the seek bar and the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is reached through the binder's serviceReference rather than a
            // call on the binder itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist sync below, so it reflects whatever list the service held
            // when it connected; later state broadcasts and updates refresh it.
            updateSeekBar();

            // A service that is already paused starts the time label blinking at once, as the
            // Paused branch of the state broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            // Set playlist if service doesn't have one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist counts as none, and this screen's list is
                // pushed to the service instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Make sure activity and service use same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist; // Make this the official playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is moved to the service's playlist object, so the list and
                        // the service work on one object from here on.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Only reached when a playlist exists; the flag is cleared right after starting
                // track 0 so a later reconnect doesn't start it again.
                if (startProgressWhenReady) {
                    playTrack(0);
                    startProgressWhenReady = false;
                }
            }

            // The indicators are drawn from the modes stored in preferences, which getShuffleMode
            // and getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Audio cache
    private AudioCacheService audioCacheService;

    /**
     * Set from bindService's result in onStart and again on connect; onStop unbinds the cache
     * connection only while it is true.
     */
    private boolean cacheServiceBound;

    private CacheStore pendingDialogTask;

    /**
     * Connection to the download cache service. Each connect asks the service for this screen's
     * cache file and then starts a CacheSyncTask that reconciles every row with the cache and the
     * playback state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // requestCache is called before the task starts; the task then queries contains,
            // getItem, setStatus and setDownloaded on this same service.
            audioCacheService.requestCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist, both services and the list view through this field.
            cacheSyncTask.activity = Audio316459.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After a disconnect audioCacheService still refers to the old service; only the bound
            // flag and the pending dialog reference are reset.
            cacheServiceBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so no receiver stays registered while the screen is
     * stopped.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies the playback service's broadcasts to the controls. Every broadcast is ignored unless
     * the service is playing this screen's playlist, so playback of another list never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for null.
                if ("com.renvovik.kambi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.renvovik.kambi.extra.STATE");
                    int streamEnabled = intent.getIntExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is loading: the title comes from the service, the pause
                        // button shows, and the blink is stopped with the label set visible so it
                        // isn't left hidden mid-blink.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been nulled by onStop, so it is looked up
                            // again before being reset to zero.
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already reads no_track, which
                            // is kept as it is.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the bar's maximum to the track's duration and
                            // starts the once-a-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pause shows the play button and starts blinking the current time; the
                        // Preparing, Stopped and Playing branches stop the blink instead.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // The whole list is redrawn after every state change, whatever the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.renvovik.kambi.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null, which is the case after
                    // onStop until updateSeekBar finds the bar again.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.renvovik.kambi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.renvovik.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String now = intent.getStringExtra("com.renvovik.kambi.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked when the service
                    // is stopped and the title isn't no_track, which matches the Stopped branch;
                    // otherwise it is shown as sent.
                    if ((now == null) || (now.length() == 0)) {
                        now = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            now = "";
                        }
                    }
                    setTrackTitle(now);
                } else if ("com.renvovik.kambi.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.renvovik.kambi.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a broadcast without a message
                    // leaves the title unchanged.
                    String errorMessage =
                            intent.getStringExtra("com.renvovik.kambi.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered and unregistered alongside the other receivers for the two result broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both results are currently ignored.
            if ("com.renvovik.kambi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renvovik.kambi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
     * playlist, keeps the stored shuffle and repeat modes and goes to the service; a failed load
     * falls back to an expansion, and both an expansion and an expansion error hide the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service exists and has no
                // playlist or one that is the same list as the old playlist. Example: the service
                // plays another screen's list, isSamePlaylist is false, updateService is false,
                // and that list is left alone.
                boolean updateService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio316459_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes read from preferences before the swap are written onto the new
                    // list, so it carries the user's stored choice rather than whatever it arrived
                    // with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after playlist already holds the loaded list, so the isEqualTo test
                    // inside syncServicePlaylist compares the service's list with the new one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is sent back to the manager for saving; the expanded branch
                    // doesn't do this, because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list restarts the blink after the reload, as
                    // onServiceConnected does.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be loaded, the list is rebuilt from the track
                // resources instead, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio316459_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden even when the manager returned no expanded list.
                hideRefreshProgress();
            } else if ("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh progress; other statuses leave it as it
                // is. The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                String statusName = intent.getStringExtra("com.renvovik.kambi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshProgress();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hand a freshly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // isEqualTo compares with the playlist field, which the callers have already set
                // to newPlaylist, so this asks whether the service's list already equals the new
                // one; if so the index matching is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated list keeps it: the method returns before
                    // setPlaylist and before copying the playback state.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current track is found in three steps. First its own index is
                    // tried, if that index names the playing item in the new list. Then the item
                    // itself is looked up in the new list, and last its URL.
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or an index that in the new list no longer points at the
                    // service's current item, means the stored position can't be trusted.
                    if ((index == -1) ||
                            !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service plays item X at index 4; the new list gained a track
                    // before it, so index 4 now holds another item, indexOf finds X at 5 and the
                    // new list's current index becomes 5. If X is found neither as an item nor by
                    // URL, index is -1 and is applied only if isValidIndex accepts it.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // has a list and the method didn't return above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist; the new list is then handed over
            // without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in the set-as toasts; any other type
     * throws IllegalArgumentException, so callers pass only the ringtone, notification and alarm
     * types.
     */
    private String getTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item at the index, a
     * non-live item and, for ringtones only, a phone radio; then starts SetRingtoneService with
     * the item, the playlist folder and the type. Each failed check shows its own long toast
     * instead.
     */
    private void setAudioAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    // Live items are refused for every sound type, with the type's name in the
                    // toast.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renvovik.kambi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cases the type word and adds the _event suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Build the share text for a track.
     */
    private String buildTrackText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details are joined in artist, album, year order, with commas only between the
                // parts present. Example: title Song, no artist, album Live and year 1999 give
                // Song (Live, 1999); only a year gives Song (1999); none of the three leaves Song
                // alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Web links also carry their URI after the title text, separated by a space.
                if (item.isWebLink()) {
                    if (text.length() > 0) text = text + " ";
                    text = text + item.uri;
                }
            } else {
                // A blank or missing title falls back to the URI alone, and an item with neither
                // gives empty text.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // The text is wrapped in the listening_to format; empty text stays empty, so the callers
        // fall back to the app's name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * A row tap plays that index; negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            String eventName = getEventName();
            String listName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-row context menu. Every entry stores the row position as its item id, which
     * onContextItemSelected reads back as the row, while the group id names the action.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group ids here must match the cases in onContextItemSelected: 6 info, 1
                // ringtone, 2 notification, 3 alarm, 4 share, 11 to 13, 18 and 19 the cache.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries appear only for items that can be cached and aren't live streams.
                if (item.isCacheable() && !item.type.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                // A null item still gets the ringtone, notification, alarm and share entries,
                // under the generic menu title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasPhoneService is also true when no TelephonyManager is returned, so the ringtone
            // entry shows in that case too.
            if (ringtoneMenuEnabled && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316459_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission is now held and a set-as
     * request waits, it goes on to the storage check; if not, the waiting request is dropped.
     * Every result, including this one, also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Both fields must still be set; the dialog handlers reset them to -1 when the
                // user refuses.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStorageAndSetRingtone(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons. Play, pause and stop reach the service as start
     * intents; previous and next go to the service only while it plays this list, and otherwise
     * only move this list's current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, so the button
                    // plays this list from its current index even if the service held another
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist sends track index 0.
                    intent.putExtra("com.renvovik.kambi.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String listName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With no service or a service on another list, previous only moves this list's
                // current index and redraws the rows; nothing starts playing. A null playlist
                // shows an error toast instead.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two shuffle modes, with a toast naming
                // the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context menu choice. The item id is the row position set by
     * onCreateItemContextMenu and the group id picks the action. An item id of -1 or an unknown
     * group goes to the base class; every known group reports handled, even when its own checks
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;

        if (position != -1) {
            // handle selected menu item
            switch (item.getGroupId()) {
                // Groups 1 to 3 need the write-settings permission first. Without it
                // requestWriteSettingsPermission sends the user to the system screen, and the
                // storage permission is checked afterwards in ensureStorageAndSetRingtone.
                case 1: // Set as ringtone.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Set as notification sound.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Set as alarm sound.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: { // Share.
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null) {
                                String shared = buildTrackText(sharedItem);
                                // An item with no title and no URI gives empty text, so the app
                                // name is shared instead.
                                if (shared.length() == 0)
                                    shared = getString(R.string.listening_to, AppNameUtils.getAppName(this, titleResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shared);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                }

                case 6: { // Track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The item is parked in pendingTrackInfoItem and the progress dialog
                            // shown; onPrepareDialog picks the item up from that field and starts
                            // the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }

                // Download and play goes through the bound cache service when there is one, and
                // otherwise through a DOWNLOAD intent with AUTOPLAY true; group 12 differs only in
                // that flag and in the third downloadAudio argument.
                case 11: { // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.renvovik.kambi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvovik.kambi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renvovik.kambi.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String listName = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: { // Download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.renvovik.kambi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvovik.kambi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renvovik.kambi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancel works only through a bound cache service; with none bound nothing is
                // sent.
                case 13: { // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Plays the row's track, as a row tap does.
                case 14:
                case 15: { // Play.
                    playTrack(position);
                    String eventName = getEventName();
                    String listName = getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the row is the current track of the list the
                // service is playing; otherwise nothing is sent.
                case 16: // Pause.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Reset progress. For the playing row the service also seeks to 0; the stored
                // progress is reset when the cache service is bound. Example: another row with no
                // cache service bound leaves changed false, and neither state nor list changes.
                case 18: { // Reset progress.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Delete works with or without a bound cache service, falling back to a DELETE
                // intent that starts the service.
                case 19: { // Delete downloaded file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.renvovik.kambi.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvovik.kambi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups return the base class result straight away, skipping handled
                    // = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and the list, restores the info dialog and title state from the bundle,
     * then builds the playlist or asks the manager for it. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio316459_activity_title);

        // The controls layout is inflated into the stub; with setInflatedId(NO_ID) the inflated
        // view keeps whatever id its own layout gives it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks here and in several handlers, so the layout set
        // in setContentView must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app title's string resource as not yet set.
        if (titleResId == -1) titleResId = AppNameUtils.getAppTitleRes(this);

        boolean restoringTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a fetch was pending, and otherwise follows the saved
            // showingTrackInfo flag.
            restoringTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title is shown at once, before any broadcast from the service arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared on every create, so an auto start isn't carried over from earlier state.
        startProgressWhenReady = false;

        // Create playlist if playlist manager isn't already loading, or expanding it.
        if (!Audio316459_PlaylistManager.isLoadingOrExpanding(this)) {
            // Does it have tracks in resources?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio316459_track_types,
                    R.array.Audio316459_track_files);

            // An expandable list is requested from the manager, whose PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast fills the view later. Otherwise the list is built here
            // from the four resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is DateUtils.DAY_IN_MILLIS, one day. When a track info dialog is
                // being restored the age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // expandPlaylist uses the same key, source, modes and owner class, so both paths
                // build a list with the same identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.playlistKey = "Audio316459/playlist_797443_679314_316459";
                builder = builder.withResources(this,
                        R.array.Audio316459_track_files,
                        R.array.Audio316459_track_titles,
                        R.array.Audio316459_track_descriptions,
                        R.array.Audio316459_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh create while the manager is busy, the expandable and refresh flags are
            // worked out again; after a recreation they come from the bundle.
            if (bundle == null) {
                // Need to sync with playlist manager.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio316459_track_types,
                        R.array.Audio316459_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh progress, or flags it to be shown
            // once the menu exists.
            if (Audio316459_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // Colors start from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's content is kept in trackInfoView and
     * filled in onPrepareDialog; the progress dialog's cancel stops a running fetch and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Closing the info dialog by OK or by cancel both clear the flag and the
                        // keep-screen-on flag.
                        showingTrackInfo = false;
                        cancelWakeLock();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                        cancelWakeLock();
                    }
                });

                dialog = builder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cleanup runs only while a task exists; with no task the progress dialog
                        // just closes and stays managed for the next showDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is honoured here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the item and service references; the service connection is
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; items that don't set handled, including both shuffle entries, also
     * go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position, then asks the manager to rebuild the list; progress
            // shows until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String listName = getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's current track when it has one, else from this
            // list's current item, else the app name. Example: service title Song with a current
            // web-link item whose URI is u gives listening_to(Song), a space, then u.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, titleResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Before each show, fills the info dialog from the trackInfo fields, or starts the metadata
     * fetch behind the progress dialog. The progress case needs pendingTrackInfoItem; without it
     * the dialog is removed on a later pass of the main loop.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each optional field shows its heading, divider and text when non-empty and hides
                // all three otherwise, so a reused dialog drops rows left from the previous track.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live items get a stream metadata fetch unless their URL equals lastBadHtml,
                    // in which case empty info is shown at once. Other items are read from the
                    // app's assets or, through a file task, from their URI.
                    if (audioItem.type.isLive()) {
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio316459DownloadListener(this, audioItem));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoCallback callback = new Audio316459TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist.folder;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder music and URI a.mp3 open music/a.mp3; a null or empty
                                // folder opens a.mp3.
                                String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;

                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException ioe) {
                                // When the asset can't be opened the fetch is dropped, and the
                                // dialog removal is posted so it happens after this prepare call
                                // returns.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] {audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel cleared it, the progress
                    // dialog is removed instead of shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True only for a non-null URL different from lastBadHtml; a null URL counts as not different,
     * so that live item skips the fetch and gets empty info.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean different = false;

        if ((url != null) && !url.equals(lastBadHtml)) different = true;

        return different;
    }

    /**
     * Ends a fetch and shows its result. The task and item are cleared at once; the dialog swap is
     * posted to the handler and so runs on the main thread. Artist, album and year are blanked
     * here, so those rows stay hidden for these items.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // The check is by reference against the value empty() returns; any other info
                    // object is shown in full.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        // With a current song, the title becomes the item title, two line
                        // separators, then the song. Example: Radio One and Tune give Radio One, a
                        // blank line, Tune.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five status lines: online or offline by whether the online field is
                        // nonzero, current with unique listeners, peak, maximum, and bitrate, each
                        // from its format string.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    void cancelWakeLock() {
        // The lookup has ended: the screen may sleep again, and the finished task and its item are
        // forgotten, so a recreation doesn't start the lookup again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void preventSleep() {
        // The screen stays on while the info dialog shows, until cancelWakeLock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Trims the description and turns null into empty text, so onPrepareDialog hides the
     * description rows for it.
     */
    void tweakTrackDescription() {
        trackInfoDescription = (trackInfoDescription != null) ? trackInfoDescription.trim() : "";
        // Each new info dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Before each showing of the menu, checks the shuffle and repeat submenu entries that match
     * the modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = shuffleSubmenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int resId;
                // Any mode other than the three named falls back to checking the off entry.
                switch (getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatSubMenu.findItem(resId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request sent by ensureStorageAndSetRingtone; codes 1 to 3 are
     * its action codes. A grant runs setAudioAs with the saved index, a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrackIndex holds the playlist index saved by
                    // ensureStorageAndSetRingtone.
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are reset after every result, including codes passed to the base
        // class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped, an expandable list is refreshed by the manager's status: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age, and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Update list if expandable and everything's saved.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio316459_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Might be out of date.
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; the next onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog, refresh and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The item is saved only while a fetch is pending; onCreate reads its presence as a track
        // info restore.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll is
        // saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. The playback bind is skipped while
     * already bound or binding; the cache bind runs on every start and stores whether it
     * succeeded.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service if it's not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The action and extras travel with the bind intent; bindService with BIND_AUTO_CREATE
            // creates the service if needed but doesn't pass the intent to onStartCommand.
            Intent intent = new Intent("com.renvovik.kambi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        Intent cacheIntent = new Intent("com.renvovik.kambi.AudioCache.action.START", null, this, AudioCacheService.class);
        cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.kambi.broadcast.STATE_CHANGED");
            filter.addAction("com.renvovik.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvovik.kambi.broadcast.POSITION_CHANGED");
            filter.addAction("com.renvovik.kambi.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvovik.kambi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.kambi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvovik.kambi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        // Synced at once even if the service hasn't connected yet; onServiceConnected syncs again
        // once it has.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops view
     * references that a restart looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio316459_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is released if it was bound or its bind is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null; // Clear reference; activity _may_ be resumed later.
        seekBar = null;
        // The blinking stops with the screen; reconnecting to a paused service starts it again.
        if (blinkTimer != null) blinkTimer.stop();

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is, while the accent still goes through
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Moves the seek bar once per interval. It reposts itself only while the service reports
     * playing, so pause or stop ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        // A position of -1 is passed to the bar as is, which a ProgressBar clamps
                        // to 0, and the label reads 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESSBAR_UPDATE_INTERVAL_MSECS);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused toast gets the new text and is
     * shown.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * plays this list. Example: the service playing another screen's list gives play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Compares playlists only; a stopped or paused service holding this list also returns true.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Marks the index current, then, when the adapter has an item there and a service is
     * connected, hands the list to the service and sends a play intent with that index. If the
     * service isn't bound it is bound again with the same intent; otherwise the seek bar is
     * synced.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renvovik.kambi.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes updateSeekBar take the new title from the
            // service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns the repeat mode in effect for this playlist at the moment.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // The stored name wins, and OFF is the default when nothing is stored, so the fallback
            // below runs only if no preferences object is returned. An unknown stored name makes
            // valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString(REPEAT_MODE_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        // Otherwise, just get the value in effect in the current playlist.
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Returns the shuffle mode in effect for this playlist at the moment.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // As in getRepeatMode: the stored name or SEQUENTIAL, with the fallback below used
            // only without a preferences object.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPrefs.getString(PLAYLIST_MODE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Otherwise, just get the value in effect in the current playlist.
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Set the repeat mode on media playback and store it in the preferences.
     *
     * @param mode    Repeat mode to set.
     * @param message Optional toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the list, the indicator and preferences in that order;
        // commit writes the preference synchronously.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Sets the mode on both lists. Turning shuffle on reorders this list and redraws it; turning
     * it off only sets the field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // The rows are redrawn in the list's new order.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled again only when its content differs from this list,
            // for example a list from another screen; with no activity list it is always shuffled.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.isSameContent(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Update indicators to reflect current repeat mode.
     *
     * @param mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon in the
        // accent color, and ALL_TRACKS the plain icon in the accent color.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Resources resources = getResources();

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update indicators to reflect current shuffle status.
     *
     * @param mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only tints the current image with the accent color; the sequential case also
        // resets the drawable and uses the icon color.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Resources resources = getResources();

            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Apply the icon and text colors of the music controls.
     *
     * @param color Accent color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // With -1 the accent comes from the toolbar theme's icon color, and stays as it was if the
        // theme attribute is missing; any other value is used directly as the accent.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        // iconColor starts as the accent and becomes the theme's secondary icon color derived from
        // it when a toolbar theme exists.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(accentColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(accentColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(accentColor);
    }

    /**
     * Make sure external storage may be written, then set the item as ringtone.
     *
     * @param requestCode Request code: 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param index Playlist index of the item.
     */
    private void ensureStorageAndSetRingtone(int requestCode, int index) {
        // permissionRequestCode holds the action code 1 to 3, and pendingTrackIndex holds the
        // playlist index. Both stay set while a permission request is in progress.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        // Without storage permission, either a rationale dialog asks first and its OK sends the
        // request, or the request goes out at once; the result arrives in
        // onRequestPermissionsResult under the same code.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field when OK is pressed, not
                                        // from the requestCode argument.
                                        ActivityCompat.requestPermissions(Audio316459.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already held, the action runs at once and the pending fields are
            // cleared; a code outside 1 to 3 only clears them.
            switch (requestCode) {
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Supply the permission explanation via a dialog.
     * @param message           Message to put in the dialog.
     * @param okListener        OK etc. button listener.
     * @param cancelListener    Cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by its which argument;
        // dismissing the dialog without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False only when a TelephonyManager is returned and reports PHONE_TYPE_NONE; a missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this));
    }

    /**
     * Saves the pending action and, on OK, opens the system screen for this package's
     * write-settings permission; onActivityResult carries on from there. Cancel or dismissal
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        // Ask the user to grant the write settings permission in the system settings screen.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI directs the settings screen to this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.renvovik.kambi"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // Each tick flips the label's visibility. The Preparing, Stopped and Playing
                    // handlers set it visible after stopping the timer, so it isn't left hidden.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * True when the cache service is bound, the URL is non-empty and the file path the service
     * maps it to exists on disk.
     */
    private boolean isCacheFileAvailable(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Load the playlist.
     *
     * @param maxAgeMillis
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager gets the file name and the maximum age; its results come back as broadcasts
        // to PlaylistManagerReceiver.
        Intent intent = new Intent("com.renvovik.kambi.Audio316459.PlaylistManager.action.LOAD", null, this,
                Audio316459_PlaylistManager.class);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvovik.kambi.Audio316459.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio316459_PlaylistManager.class);

        // The builder gets no resources here; the four array ids travel in the intent extras
        // instead, with this screen's key, source, modes and owner class.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistKey = "Audio316459/playlist_797443_679314_316459";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // The list goes to the manager through its static setPlaylist before the EXPAND intent is
        // started.
        Audio316459_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316459_track_files);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316459_track_titles);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316459_track_descriptions);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316459_track_types);

        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until the expanded or expansion-error broadcast hides it.
        showRefreshProgress();
    }

    /**
     * Activate and throw current playlist at the list view.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls only give the existing adapter the
            // new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316459));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The list scrolls to the row saved by savePlaylistState, or to 0 when none is
                // stored.
                int listIndex = preferences.getInt(LIST_INDEX_PREFERENCE_KEY, 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (startProgressWhenReady && (playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The auto start fires only if the service is stopped, or paused on another list;
                // a service paused on this list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                startProgressWhenReady = false;
            }
        }
    }

    /**
     * Save the list position and the playback state.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is stored as position 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences preferences;

            // Example: a list whose rows are all partly cut off returns NO_POSITION, and position
            // 0 is stored.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE_KEY, listIndex);
                    if (playlist != null) {
                        // The player state and current index are stored only when a playlist
                        // exists.
                        editor.putString(PLAYER_STATE_PREFERENCE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise sets the flag, so
     * onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later doesn't show progress that has already
     * ended.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenActionReady = false;
    }

    /**
     * Sync the seek bar and the time texts with the audio service.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list; otherwise it is disabled
            // and left as it is.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view reference is
                    // held, as after playTrack or onStop.
                    if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing; progressUpdater keeps itself
                    // going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESSBAR_UPDATE_INTERVAL_MSECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. A user drag seeks the service only if
                // it still plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends this screen's playlist to the manager for saving under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renvovik.kambi.Audio316459.PlaylistManager.action.SAVE", null, this,
                Audio316459_PlaylistManager.class);

        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list goes through the manager's static setPlaylist, not through the intent, and is
        // set before the SAVE intent starts.
        Audio316459_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles each playlist row with the cache service in the background and redraws the list
     * if anything changed. With a playback service it also starts queued downloads, stops stale
     * playing or streaming marks and marks the service's current item; without one it only clears
     * download marks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio316459 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Make sure each item's cache state matches the audio service and the files on disk.
            boolean modified;
            // A null playlist or cache service leaves modified false and touches nothing.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean downloadingEnabled = AudioPreferences.isDownloadAllowed();
                boolean autoDownloadEnabled = AudioPreferences.isQueuedDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead;
                    // isSameItem only counts together with isPlayingPlaylist below.
                    AudioItem serviceItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameItem = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded mark is cleared when downloading is disabled or the
                                // file is missing. Example: downloaded true, downloading allowed,
                                // no file gives true && !(true && false), and the mark is cleared.
                                if (cacheItem.downloaded && !(downloadingEnabled && activity.isCacheFileAvailable(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With queued downloads enabled, QUEUED rows of cacheable,
                                // non-live items start downloading, and the stale-state check
                                // below is skipped for them.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingPlaylist || !isSameItem)) {
                                    // A row marked PLAYING or STREAMING that isn't the service's
                                    // current item on this list is set to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current row becomes STREAMING or PLAYING while it
                            // plays and PAUSED while paused; any other service state leaves the
                            // row alone.
                            if (isPlayingPlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    modified = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(downloadingEnabled && activity.isCacheFileAvailable(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                modified = false;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // The list is redrawn only when the task wasn't cancelled, a row changed and the list
            // view still exists.
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
