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

/**
 * The activity passes itself to PlaylistAdapter three times, as owner, row-selection listener and
 * context-menu listener, so taps on rows come back through onItemSelected and long presses through
 * onCreateItemContextMenu; the play, pause, prev, next, shuffle and repeat buttons come back
 * through onClick.
 */
@SuppressWarnings("ConstantConditions")
public class Audio316465 extends AndromoActivity
       implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name handed to the playlist-manager service with every LOAD, EXPAND and SAVE intent, so
     * all three operations act on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio316465_playlist.json";
    /**
     * Passed to audioCacheService.requestCache as soon as the cache service connects, before the
     * CacheStatusTask reads cache entries.
     */
    private static final String CACHE_FILENAME = "Audio316465_cache.dat";

    /**
     * Set as playlistKey on both the expanding builder and the resource builder, so a playlist
     * made either way carries the same key.
     */
    private static final String PLAYLIST_KEY = "Audio316465" + "/playlist_797443_679314_316465";
    /**
     * These four resource arrays feed Playlist.isExpandable, the resource builder in onCreate and
     * the EXPAND intent extras; the files and types arrays decide whether the list is expandable
     * at all.
     */
    private static final int PLAYLIST_FILES_RESID = R.array.Audio316465_track_files;
    private static final int PLAYLIST_TITLES_RESID = R.array.Audio316465_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_RESID = R.array.Audio316465_track_descriptions;
    private static final int PLAYLIST_TYPES_RESID = R.array.Audio316465_track_types;

    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids: DIALOG_TRACK_INFO shows the gathered info and DIALOG_GET_TRACK_INFO is
     * the progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * -1 marks the title resource as not yet resolved; onCreate fills it from AppNameUtils, and
     * the share actions use it for the fallback "listening to" text with the app name.
     */
    int titleResId = -1;

    /**
     * pendingRequestType holds 1 for ringtone, 2 for notification or 3 for alarm, and -1 when
     * nothing is pending; it doubles as the permission request code so onRequestPermissionsResult
     * can map the answer back. pendingTrackIndex is the playlist position the request is for.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the visible one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarColors, run at the end of onCreate and again when the
     * toolbar swatch is ready, overwrites both.
     */
    private int defaultIconColor = -0x20000001;
    private int inactiveIconColor = -0x20000001;
 	/**
 	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
 	 * all are true here, and ringtoneEnabled additionally needs telephony when the menu is built.
 	 */
 	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick: when true the time label is shown on that tick and hidden on
	 * the next.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set from the result of bindService in onStart and again on connection; onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheServiceBound = false;
	/**
	 * True from a bindService call until onStop, so onStart does not issue a second bind while the
	 * first is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Created with the activity, so it posts to the main thread; showTrackInfo and the no-item
	 * paths use it to touch dialogs and views from background callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Connection to AudioService. On connect it adopts the service's playlist or hands over its
	 * own, refreshes the seek bar and the shuffle and repeat icons, and starts blinking when
	 * playback is paused.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
	        // The binder exposes the service through serviceReference; audioService must be set
	        // before updateSeekBar and the playlist checks below, which all read it.
	        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	        serviceBound = true;
            updateSeekBar();
            // A paused service makes the elapsed-time label blink, matching what the Paused
            // broadcast does later.
            if (audioService.getPlaybackState() ==
                       AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A service with no playlist, or an empty one, gets this activity's list with start
            // index 0 and autostart off, so binding alone does not begin playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
	                playlist = servicePlaylist;
	                audioService.startIndex = 0;
	                audioService.setAutoStart(false);
	                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Icons come from the saved preferences rather than from the service, keeping them in
            // step with what the options menu shows as checked.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

	    @Override
        public final void onServiceDisconnected(ComponentName componentName) {
		    // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		    serviceBound = false;
	    }
    };

    /**
     * Connection to AudioCacheService. On connect it asks the service for the cache file and
     * launches a CacheStatusTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache(CACHE_FILENAME);
            // The task reads activity.playlist and activity.audioCacheService in the background,
            // so its activity field is set before execute.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio316465.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // playbackTimer is dropped along with the cache service.
            playbackTimer = null;
        }
    };

	/**
	 * Each tick toggles the elapsed-time label between visible and invisible; the timer is started
	 * on Paused and stopped on Preparing, Playing, Stopped and in onStop, where the label is set
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service reports playing, so the bar and label
     * advance once a second and the loop ends by itself when playback stops.
     */
    private Runnable seekProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text in the form "title (artist, album, year) uri", leaving out each
     * missing part and the parentheses when none of artist, album or year exists. For example,
     * title "Intro" with album "Live" only gives "Intro (Live)". With no title the uri is used,
     * and with neither an empty string is returned. A non-empty result goes through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses are only added when at least one of artist, album or year is
                // non-empty.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        // Without an artist the first present part takes no leading comma: album
                        // "Live" and year "1999" give "Intro (Live, 1999)", and a year alone gives
                        // "Intro (1999)".
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }
                // Only web-link items get the uri appended after a space, so title "Intro" with
                // uri U shares as "Intro U".
                if (audioItem.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                title = audioItem.uri;
            } else {
                title = "";
            }
            text = title;
        } else {
            text = "";
        }
        // An empty result stays empty, which lets callers fall back to the app-name text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
	
    /**
     * Last step of the sound-setting chain. It records the request, then acts at once if storage
     * permission is held, otherwise asks for it, first through an explanatory dialog when the
     * platform says a rationale should be shown.
     */
    private void requestStoragePermission(final int pendingRequestType, int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        // Both pending fields are set before any dialog or request, because the permission answer
        // arrives later in onRequestPermissionsResult and reads them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored request type, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio316465.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  Audio316465.this.pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio316465.this.pendingRequestType = -1;
                                Audio316465.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio316465.this.pendingRequestType = -1;
                        Audio316465.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly with the same request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
            }
        } else {
            // Permission already granted: 1, 2 and 3 map to ringtone, notification and alarm; any
            // other value does nothing, and the pending fields are cleared either way.
            switch (pendingRequestType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved playlist file if it is no older than
     * maxAgeInMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent intent = new Intent("com.renvovik.kambi.Audio316465.PlaylistManager.action.LOAD", null, this,
                                   Audio316465_PlaylistManager.class);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

	/**
	 * Contents of the track-info dialog: filled by showTrackInfo, read by onPrepareDialog and
	 * written to the saved state so the dialog can be shown again after recreation.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description; captured in onSaveInstanceState and
	 * reapplied in a post from onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Compared with a live item's uri before a metadata fetch: when they are equal no fetch starts
	 * and empty stream info is shown. volatile makes a write from any thread visible to the
	 * others; the value is kept in the saved state.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the info dialog is open; its OK button and cancel both clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, and its
	 * presence on restore counts as showing info in onCreate.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info task; the progress dialog's cancel and onDestroy cancel it with
	 * interruption, and showTrackInfo and cancelWakeLock null it.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * Posted when the progress dialog is prepared with no pending item: closes the dialog and
	 * reports that the item could not be read.
	 */
	private class NoItemRunnable implements Runnable {
		private final Audio316465 owner;
	
		public NoItemRunnable(Audio316465 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GET_TRACK_INFO);
			Toast.makeText(owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                 .show();
		}
	}

    /**
     * Shows the info dialog for the item with the empty ShoutcastInfo, so only the item's own
     * title and description appear.
     */
    class AssetFailureRunnable implements Runnable {
		private final Audio316465 owner;
		private final AudioItem item;
	
		public AssetFailureRunnable(Audio316465 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.showTrackInfo(item, ShoutcastInfo.empty());
		}
	}
	
	/**
	 * Forwards stream info for an item to showTrackInfo.
	 */
	private class AssetCallback {
		private final Audio316465 owner;
        private final AudioItem item;

		public AssetCallback(Audio316465 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		public final void getStreamInfo(ShoutcastInfo streamInfo) {
			owner.showTrackInfo(item, streamInfo);
		}
	}

    /**
     * Called from fetch callbacks that may run off the main thread. It clears the task state
     * immediately and posts the dialog work to handler, which closes the progress dialog, fills
     * the trackInfo fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo streamInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // The work is posted, so removeDialog and showDialog run on the main thread whichever
            // thread delivered the info.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastText = "";
                    // ShoutcastInfo.empty() is compared by reference. Only real stream info adds
                    // the status lines, listener counts and bitrate.
                    if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title "Song X" the dialog title becomes the item title, two
                        // line separators, then "Song X".
                        if (streamInfo.getSongTitle().length() > 0) {
                            shoutcastText = streamInfo.getSongTitle();
                            trackInfoTitle = audioItem.title + newline + newline + shoutcastText;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero online value counts as online; the lines that follow add
                        // listener counts, peak, maximum and bitrate, each ending in a line
                        // separator except the bitrate.
                        shoutcastText = (streamInfo.online != 0 ? getString(R.string.metadata_status_online) :
                                         getString(R.string.metadata_status_offline)) + newline;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                                   streamInfo.currentListeners,
                                                   streamInfo.uniqueListeners) + newline;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                                   streamInfo.peakListeners) + newline;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                                   streamInfo.maxListeners) + newline;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                                   streamInfo.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = shoutcastText;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // any item shown through this path.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBad7Html(audioItem.uri);
                }
            });
        }
    }

    /**
     * The lookup has ended: the screen may sleep again, and infoTask and pendingInfoItem are
     * cleared, so a recreation does not start the fetch again.
     */
    void cancelWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Keeps the screen on while the info dialog shows, until cancelWakeLock.
     */
    void preventSleep() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Trims the description for the dialog, which starts scrolled to the top.
     */
    void tweakTrackDescription() {
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription.trim() : "";
        trackInfoScrollY = 0;
    }

    private class MetadataCallback {
		private final Audio316465 owner;
        private final AudioItem item;

		public MetadataCallback(Audio316465 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		public final void getStreamInfo(ShoutcastInfo streamInfo) {
			owner.showTrackInfo(item, streamInfo);
		}
	}

    /**
     * Row tap: a negative position is ignored (RecyclerView reports -1 for no position); otherwise
     * playback starts at that row.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id is set to the row position, so onContextItemSelected recovers the position
     * from getItemId and the action from getGroupId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids here must match the cases in onContextItemSelected: 6 is track info, 1
                // to 3 are the sound types, 4 is share, and 11 to 13, 18 and 19 the cache.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Download, cancel, reset and delete entries appear only for cacheable items that
                // are not live streams, the same test the download handlers repeat.
                if (item.isCacheable() && !item.type.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone: devices whose TelephonyManager reports no phone type do
            // not get the entry.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; a null uri gives false.
     */
    private boolean isNewLastBad7Html(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * One click listener serves both buttons, so callers switch on which; the cancel listener
     * covers back and touches outside the dialog, which fire no button.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                            .setPositiveButton(android.R.string.ok, onClickListener)
                                            .setNegativeButton(android.R.string.cancel, onClickListener)
                                            .setOnCancelListener(onCancelListener)
                                            .create()
                                            .show();
    }
	
    /**
     * Shows pause and hides play only when playback is on and the service holds this activity's
     * playlist; otherwise play shows. Both buttons are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean current = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step when the app may not write system settings: after the user agrees, the system
     * write-settings screen opens for this package, and onActivityResult continues to
     * requestStoragePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back to onActivityResult under WRITE_SETTINGS_REQUEST;
                        // pending fields stay set until then.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                             Uri.parse("package:com.renvovik.kambi")),
                                             WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio316465.this.pendingRequestType = -1;
                        Audio316465.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio316465.this.pendingRequestType = -1;
                Audio316465.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created with empty text once and reused; each later message only changes the
                // text and shows it again.
                toast = Toast.makeText(this, "" ,Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise checks the
	 * file at the path the cache service gives for that uri.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
		        && new File(audioCacheService.getFilePath(uri)).exists();
	}

    /**
     * The view is looked up once and cached; a missing view makes this a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * An iconColor of -1 means the color is taken from the toolbar theme. inactiveIconColor falls
     * back to defaultIconColor when the theme gives none.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                defaultIconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            defaultIconColor = iconColor;
        }
        // The inactive color starts equal to the default and is replaced by the theme's secondary
        // icon color when a toolbar theme exists, with the default passed as its fallback.
        inactiveIconColor = defaultIconColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.createThemedContext(this, resId), defaultIconColor);
        }
        // Playback buttons, title and times take the default color; the shuffle and repeat
        // indicators start in the inactive color until updateShuffleIcon and updateRepeatIcon
        // recolor them by mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are dimmed here whatever the current modes are.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }

	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
	 * and for ringtones a phone; each failure shows its own toast. On success the item, playlist
	 * folder and type go to SetRingtoneService.
	 */
	private void setAsSound(int selectedItemPosition, int ringtoneType) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(selectedItemPosition)) {
                    audioItem = playlist.getItem(selectedItemPosition);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
	                        // The service reports back with RINGTONE_SET or ERROR broadcasts,
	                        // which SetRingtoneReceiver is registered for in onStart.
	                        Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                        intent.putExtra("com.renvovik.kambi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                        startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
	}

    /**
     * Lazily finds and caches the elapsed-time view; the blink timer shows and hides the same
     * view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

	/**
	 * Starts playback at a position. The playlist's current index moves first, the item is read
	 * from the adapter, and only with a service reference is the playlist handed over and a play
	 * intent carrying the track index sent.
	 */
	private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is dereferenced unchecked; it is set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renvovik.kambi.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar re-read the title
                // from the service, because it only sets the title when this field is null.
                trackTitleView = null;
                // Not yet bound: the play intent doubles as the bind intent; once bound, the seek
                // bar is refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
	}

	private TextView trackTitleView;
	
	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeName(int ringtoneType) {
	    String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
	 * branch acts on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if ("com.renvovik.kambi.SetRingtoneService.RINGTONE_SET".equals(action)) {

		    } else if ("com.renvovik.kambi.SetRingtoneService.ERROR".equals(action)) {

		    }
		}
	}

    /**
     * statusText keeps the text even when no view exists yet; it is saved in the instance state
     * and compared with no_track when playback stops.
     */
    private void setTrackTitle(String text) {
        // Stored before the view lookup so the value is kept even when the layout has no title
        // view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Whether the track list comes through the playlist manager; set in onCreate, saved in the
     * instance state, and read by onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Builds a playlist without resources carrying the key, saved modes and owner class, gives it
     * to the manager service through a static setter, then sends EXPAND with the resource array
     * ids so the manager fills and saves it; the refresh action shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvovik.kambi.Audio316465.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio316465_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        // The playlist object travels through the static setter rather than the intent; the
        // service side reads it from there.
        Audio316465_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RESID);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RESID);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RESID);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_RESID);
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving happens on the manager side, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet this only records that the progress should show
        // once the menu exists.
        showRefreshAction();
	}

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls to the top row saved by savePlaybackPreferences, 0 when none was saved.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316465));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Activity-private preferences, separate from the shared "AudioActivity" file holding
            // the playback modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
        }
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. When the service's list
     * differs from the activity's but is the same playlist, the index of the playing track is
     * found in the new list; a different playlist returns early so the service keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Equal lists need no reconciliation; the new list only takes the service's
                // playback state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Returning here skips setPlaylist as well, so a service playing another
                    // playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only while in the new list it points at the
                    // track the service is playing. Otherwise the track is looked up in the new
                    // list, first as an item and then by uri, so a rebuilt playlist with equal
                    // uris still finds its place.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied in, so the adapter can show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist at all also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Reads REPEAT_MODE from the shared "AudioActivity" preferences with OFF as default. valueOf
	 * throws IllegalArgumentException on an unknown stored name, and the playlist, service and OFF
	 * fallbacks are used only when the preferences object is null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.renvovik.kambi.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
        return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default; setShuffleMode
	 * writes that key.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.renvovik.kambi.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
        return shuffleMode;
	}

    /**
     * Stores the topmost fully visible row, where NO_POSITION (no row fully visible) becomes 0.
     * It also stores the playback state and current track. commit writes synchronously before
     * returning.
     */
    private void savePlaybackPreferences() {
		if (layoutManager != null) {
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == RecyclerView.NO_POSITION) {
				topItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * True when the service holds the same playlist as the activity, whether or not audio is
     * playing; the receivers, seek bar and buttons use it to ignore another list's playback.
     */
    private boolean isPlayingCurrentPlaylist() {
	    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this));
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	private boolean pendingRefresh = false;

    /**
     * Records that the refresh progress should appear once the menu item exists;
     * onCreateOptionsMenu honors it and the instance state keeps it.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise defers to
     * onCreateOptionsMenu through startProgressWhenReady.
     */
    private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
		} else {
            startProgressWhenReady = true;
        }
	}

	/**
	 * The deferred request is cleared even when there is no menu item, so a later menu build does
	 * not show the progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * Looks the seek bar up afresh each call. It is enabled only while the service plays this
     * activity's playlist; the max is the track duration, position and total labels are refreshed,
     * a once-a-second update is scheduled while playing, and the user listener is attached.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Another playlist, or no service, leaves the bar disabled and unchanged.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only filled when no title view is cached, which playTrackAt and
                    // onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop in seekProgressRunnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the progress loop and broadcasts
                        // report fromUser false, so only drags seek; a drag on another playlist's
                        // track only moves the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager service through its static setter and asks it to
     * save to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renvovik.kambi.Audio316465.PlaylistManager.action.SAVE", null, this,
                                   Audio316465_PlaylistManager.class);
		intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is set before startService so the service side finds it when it handles
		// SAVE.
		Audio316465_PlaylistManager.setPlaylist(playlist);
		startService(intent);
    }

	private Playlist playlist;

    /**
     * SHUFFLE tints the icon in the default color; SEQUENTIAL and anything else use the shuffle
     * drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * The activity's playlist is shuffled first. The service's playlist is shuffled only when it
	 * is not isSameContent to that one, so a list held by both is shuffled once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // The rows are redrawn in the list's new order.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The service's list is read after the activity's list has been shuffled, so isSameContent
        // compares against the new order.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.isSameContent(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
		// Persisted under PLAYLIST_MODE, which loadShuffleMode and the options menu read; commit
		// writes before returning.
		SharedPreferences prefs = getSharedPreferences("com.renvovik.kambi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
		}
	}

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the default color,
     * and ALL_TRACKS the plain icon in the default color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Applies a repeat mode to the service and the activity's playlist, updates the icon, persists
	 * REPEAT_MODE in the shared preferences and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Either side may be absent; the mode is still saved so the next load picks it up.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
        updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.renvovik.kambi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Receivers are created and registered in onStart only while null, and unregistered and nulled
	 * in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean serviceBound;

    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore playbackTimer;
    /**
     * Handles the playlist-manager broadcasts: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED triggers expansion, and an ERROR with status ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needRestart is computed before playlist is replaced, so it compares the
                // service's list with the old one: true when the service has none or held the same
                // playlist.
                boolean needRestart;
				if (audioService == null) {
					needRestart = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					needRestart = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded playlist comes back through the manager's static getter, the
                // counterpart of setPlaylist.
                Playlist updatedPlaylist = Audio316465_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // Saved preference modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
					// Replaces the service's list with the new instance when it had none or was
					// playing the old one; audioService is non-null here because needRestart is
					// false without it.
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                    updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() ==
						           AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
                }
            } else if ("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build one from the resource arrays.
                expandPlaylist();
            } else if ("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, without saving (the manager was told to save
				// after expanding) and followed by hiding the refresh progress.
				boolean needRestart;
				if (audioService == null) {
					needRestart = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					needRestart = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist updatedPlaylist = Audio316465_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                }
                // The progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renvovik.kambi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    switch (PlaylistStatus.valueOf(statusName)) {
                    	case ERROR_EXPANDING:
                            hideRefreshAction();
                    		break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and reports whether any entry
     * changed; onPostExecute then redraws the list. The activity field must be set before execute,
     * and onStop cancels the task.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio316465 activity;

		@Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Download and resume settings are read once, before the loop.
                boolean keepCachedFiles = AudioPreferences.isDownloadAllowed();
                boolean resumeQueuedDownloads = AudioPreferences.isQueuedDownloadEnabled();
                if (activity.audioService != null) {
                    // Outside the service's playlist no item is current, so the empty item stands
                    // in for the current one.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked per item, so cancel(true) from onStop ends the loop at the next
                        // track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A file marked downloaded is unmarked when downloads are not
                                    // allowed or the cached file is gone.
                                    if (!keepCachedFiles || !activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when queued downloading is
                                // enabled and the item is still cacheable and not live.
                                if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current one is reset to STOPPED.
                                    if (!isServicePlaylist || !sameItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED when paused; a stopped track keeps its entry.
                            if (isServicePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!keepCachedFiles || !activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean travels to onPostExecute on the main thread.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or no change leaves the list as it is.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

	private CacheStatusTask cacheStatusTask;

    /**
     * Receives broadcasts but takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (isPlayingCurrentPlaylist()) {
				if ("com.renvovik.kambi.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.renvovik.kambi.extra.STATE");
					intent.getIntExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing resets the bar and label to 0:00, shows the pause button and
						// stops blinking before the new track starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Paused shows play and makes the elapsed time blink.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						// The seek bar is looked up again because onStop clears the field.
						case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
                            setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
                            // After a stop the title is blanked unless it already shows no_track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
					// Every state change redraws the rows so their state indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.renvovik.kambi.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when absent.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.renvovik.kambi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
				} else if ("com.renvovik.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track. While stopped, a non-empty text is blanked
					// unless the title shows no_track: with title "Song" it becomes "", with title
					// no_track the new text is kept.
					String text = intent.getStringExtra("com.renvovik.kambi.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
					setTrackTitle(text);
				} else if ("com.renvovik.kambi.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title; a missing message leaves it
					// unchanged.
					String errorMessage = intent.getStringExtra("com.renvovik.kambi.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
				}
			}
        }
	}

    /**
     * Activity title used for analytics and passed in the calls made after playback starts.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316465_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
	
	/**
	 * Delegates to the static checker with the "material" argument.
	 */
	@Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * After the write-settings screen, the chain continues to the storage permission only when the
     * grant is now present and both pending values are set; a refusal clears them. resultCode is
     * not read, since the grant is checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then picks the playlist source: a
     * manager load for expandable lists, a direct resource build otherwise, or nothing new while
     * the manager is already busy. Colors and the ad banner follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio316465_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's own
        // id, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// Keeps the inflated layout's own id rather than assigning a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; recyclerView is used without a null check here
		// and in many handlers.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if (titleResId == -1) {
			titleResId = AppNameUtils.getAppTitleRes(this);
		}
        boolean showingInfo = false;
		// Info-dialog state, status text and refresh-menu flags come from the saved state; a
		// pending info item counts as showing info even when the dialog flag is false.
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				showingInfo = true;
			}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores whether the refresh progress was waiting for the menu and whether the menu
            // keeps the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        // pendingRefresh starts false on each creation.
        pendingRefresh = false;
        // When the manager is neither loading nor expanding, this activity starts the work itself;
        // otherwise it waits for the manager's broadcasts.
        if (!Audio316465_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RESID, PLAYLIST_FILES_RESID);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The argument is the maximum age of the saved playlist in milliseconds, one day.
                // When a track-info dialog is being restored the age is 0.
                startPlaylistLoad(showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built straight from the four resource arrays with the
                // saved modes and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, PLAYLIST_FILES_RESID,
                        PLAYLIST_TITLES_RESID, PLAYLIST_DESCRIPTIONS_RESID, PLAYLIST_TYPES_RESID);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // Manager busy on a fresh start: expandability is computed here, since no saved state
            // supplies it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RESID, PLAYLIST_FILES_RESID);
                needRefreshAction = playlistExpandable;
            }
			// An expansion already running shows the refresh progress, now or once the menu
			// exists.
			if (Audio316465_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs; contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each creation inflates a fresh view and keeps it in trackInfoView, which
                // onPrepareDialog fills and onSaveInstanceState reads the scroll from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                                                   .setView(trackInfoView)
                                                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                        cancelWakeLock();
                    }
                })
                                                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                        cancelWakeLock();
                    }
                })
                                                   .create();

            // Indeterminate progress shown while an info task runs; cancelling it cancels the task
            // with interruption and removes the dialog so the next showDialog builds a new one.
            case DIALOG_GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no running task a cancel only dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Shows share as an always-visible action when enabled, and keeps the refresh item only for
     * expandable lists, capturing it so showRefreshAction and hideRefreshAction can expand or
     * collapse it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing disabled the share item is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null) {
	                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
		} else {
			menu.removeItem(R.id.share);
		}
		// A progress request made before the menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // The connection objects still refer to this activity, but no handler here reaches the
        // service after this.
        audioService = null;

	}

    /**
     * Options-menu actions. Refresh saves the scroll position and re-expands; the repeat items
     * need a playlist; share builds text from the service's track or the playlist's current item;
     * stop sends the service a stop intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshTrackList can return to it after
                // expansion.
                savePlaybackPreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items report unhandled and fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The service's title is preferred, with the web uri appended for web links; without a
            // service track the playlist's current item is formatted; an empty result falls back
            // to "listening to" with the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText formats the playlist's current item the same way the
                    // context-menu share does.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty share text is replaced by the app-name variant, so the share intent text
                // is never empty.
                String intentString = shareText.length() == 0
                        ? getString(R.string.listening_to, AppNameUtils.getAppName(this, titleResId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intentString);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode but report false, so super also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The stop intent needs the service reference only to learn its action and class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * The group id chooses the action and the item id carries the row position set in
	 * onCreateItemContextMenu. Groups 1 to 3 start the sound chain, 4 shares, 6 opens track info,
	 * 11 to 13 and 19 manage downloads, 14 and 15 play, 16 and 17 pause or stop the current track,
	 * and 18 resets progress.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean finishedHandling;
        // The item id is the row position, not a resource id.
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                // When settings may be written the chain skips straight to the storage step;
                // otherwise the write-settings step comes first with the same type and position.
                case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, itemPosition);
						} else {
							requestWriteSettingsPermission(1, itemPosition);
						}
					}
                    break;

                case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemPosition);
						} else {
							requestWriteSettingsPermission(2, itemPosition);
						}
					}
                    break;

                case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemPosition);
						} else {
							requestWriteSettingsPermission(3, itemPosition);
						}
					}
                    break;

                // Shares the selected row's text, falling back to the app-name text when the row
                // formats to nothing.
                case 4:
					if (shareEnabled) {
	                    Intent intent = null;
	                    if (playlist != null) {
	                        AudioItem audioItem = playlist.getItem(itemPosition);
	                        if (audioItem != null) {
	                            String nowPlayingText = buildNowPlayingText(audioItem);
	                            String shareText = nowPlayingText.length() == 0
	                                    ? getString(R.string.listening_to,
	                                                AppNameUtils.getAppName(this, titleResId))
	                                    : nowPlayingText;
	                            intent = new Intent(Intent.ACTION_SEND);
	                            intent.setType("text/plain");
	                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
	                        } else {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
	                    } else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                    }
	                    if (intent != null) {
	                        startActivity(intent);
	                    }
	                }
	                break;

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch from pendingInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play: a bound cache service is called directly, otherwise the cache
                // service is started with a DOWNLOAD intent whose AUTOPLAY extra is true.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                // The application context is used so the intent does not carry
                                // this activity.
                                Intent intent = new Intent("com.renvovik.kambi.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvovik.kambi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renvovik.kambi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download only: same as group 11 with autoplay false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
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
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemPosition);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected row.
                case 14:
                    playTrackAt(itemPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the service's
                // playlist.
                case 16:
                    if (audioService != null) {
                        if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                 playlist.isCurrentIndex(itemPosition))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                 playlist.isCurrentIndex(itemPosition))) {
                            audioService.startIndex = 0;
							audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Resetting progress on the playing track also seeks the service to 0; any other
                // track only has its cached progress zeroed, which needs the cache service. The
                // list is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if (changed) {
                            audioService.startIndex = 0;
							audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(itemPosition), 0);
                            }
                        } else if (audioCacheService != null) {
                            // Without the playing-track match the reset still counts as a change
                            // once the cache progress is zeroed.
                            audioCacheService.setProgress(playlist.getUriAt(itemPosition), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through a bound cache service, otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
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
                // Unknown groups return super's answer directly.
                default:
                    return super.onContextItemSelected(item);
            }
            finishedHandling = true;
		} else {
            finishedHandling = super.onContextItemSelected(item);
        }
        return finishedHandling;
    }
	
    /**
     * Saves the list's scroll position and playback state whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPreferences();
		retainingConfig = false;
    }

	/**
	 * For the info dialog it fills each section or hides it; for the progress dialog it starts the
	 * fetch that fits the pending item.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        ScrollView scrollView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A dialog reshown by the framework after the info was dismissed stays as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title placeholder.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream info and description each have a heading, a
                    // divider and a text view, shown together when the value is non-empty and
                    // hidden together otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTrackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTrackInfo != null) {
                            artistTrackInfo.setText(trackInfoArtist);
                            artistTrackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTrackInfo != null) {
                            artistTrackInfo.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTrackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTrackInfo != null) {
                            albumTrackInfo.setText(trackInfoAlbum);
                            albumTrackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTrackInfo != null) {
                            albumTrackInfo.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTrackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTrackInfo != null) {
                            yearTrackInfo.setText(trackInfoYear);
                            yearTrackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTrackInfo != null) {
                            yearTrackInfo.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that restores a scroll position.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionInfo != null) {
                            descriptionInfo.setText(trackInfoDescription);
                            descriptionInfo.setVisibility(View.VISIBLE);
                            // Find scrollview in track info dialog
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
                                // Posted so the scroll happens after the dialog has been laid out.
                                // A scroll made before layout would have no content height to move
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionInfo != null) {
                            descriptionInfo.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch for pendingInfoItem; results return through callbacks that end in
            // showTrackInfo.
            case DIALOG_GET_TRACK_INFO:
                AudioItem audioItem = pendingInfoItem;
                // No item: the dialog is closed and a toast is shown through a posted runnable.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                } else {
                    // Live streams fetch stream metadata unless their uri equals lastBad7Html, in
                    // which case the dialog opens with empty stream info.
                    if (audioItem.type.isLive()) {
                        if (isNewLastBad7Html(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio316465DownloadListener(this, audioItem));
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live items get a TrackInfoCallback, used by both the asset and the
                        // file task.
                        pendingInfoItem = audioItem;
                        TrackInfoCallback callback = new Audio316465TrackInfoCallback(this, audioItem);
                        // Asset paths are prefixed with the playlist folder when it is non-empty,
                        // so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String audioFolder = playlist.folder;
                                // playlist is dereferenced unchecked here; a pending item implies
                                // a playlist was present.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + '/' + uri;
                                }
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the task state and posts a
                                // no-info runnable instead of leaving the progress dialog open.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio316465NoTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Other items are read as files by uri.
                            FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                break;
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries from the saved modes each time the menu is
     * shown, so they match the indicators; unknown repeat modes check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem shuffleMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int subItemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatSubMenuItem = subMenu.findItem(subItemId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Request codes 1 to 3 are the pending sound types; only a granted first result sets the
	 * sound.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
		// Pending values are cleared after any result, so a repeated request starts from scratch.
		pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, the manager's last status decides: EXPANDED re-expands from resources,
     * SAVED reloads the saved file with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio316465_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the control buttons. Prev and next go to the service only while it plays this
     * playlist; otherwise they move the playlist's own current index and redraw. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service before starting it, so the
                    // service plays whatever list this screen shows.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist sends track index 0.
                    intent.putExtra("com.renvovik.kambi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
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
                // Skips the track on the service only when it plays this list; otherwise only the
                // highlight in the list moves.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from preferences, so a toggle flips what the icon shows.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF, each with its own toast.
                Playlist.RepeatMode playlistRepeatMode = loadRepeatMode();
                switch (playlistRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Saves what onCreate restores: the pending info item, lastBad7Html, dialog contents and
     * scroll, refresh flags, expandability and status text.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending; onCreate uses its presence to treat info as
		// showing.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service once, binds the cache service, registers the three receivers,
	 * then refreshes the seek bar; onStop undoes each of these.
	 */
	@Override
    protected void onStart() {
        super.onStart();

		// Player type is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding guards against a second bind before the first connects.
		if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.renvovik.kambi.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);
                bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
            }
		}
        Intent cacheIntent = new Intent("com.renvovik.kambi.AudioCache.action.START", null, this, AudioCacheService.class);
        // bindService returns whether the bind was started, and onStop unbinds only when this was
        // true.
        cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        // Null checks keep a receiver from being registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.renvovik.kambi.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renvovik.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.renvovik.kambi.broadcast.POSITION_CHANGED");
		    audioServiceFilter.addAction("com.renvovik.kambi.broadcast.TRACK_CHANGED");
		    audioServiceFilter.addAction("com.renvovik.kambi.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
        }
		if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renvovik.kambi.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.renvovik.kambi.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
        if (playlistManagerReceiver == null) {
            IntentFilter plManagerFilter = new IntentFilter("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plManagerFilter.addAction("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plManagerFilter.addAction("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plManagerFilter.addAction("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plManagerFilter.addAction("com.renvovik.kambi.Audio316465.PlaylistManager.broadcast.ERROR");
            plManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, plManagerFilter);
            }
        }
        // Uses whatever service reference is held; a new connection refreshes again in
        // onServiceConnected.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
     * both services, unregisters the receivers, drops cached views, stops blinking and hides the
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // While the manager is saving or expanding it saves on its own, so no second save is sent.
        if (playlistExpandable) {
            if (!Audio316465_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache task must stop before the cache service is unbound, since it calls the service
        // in its loop.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding, also of a bind still pending, clears both flags, so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playlistServiceConnection);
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

        // Cached views are dropped so they are looked up again after the next start; dropping the
        // title view also makes updateSeekBar reload the title.
        trackTitleView = null;
        seekBar = null;
        // The blink timer stops with the screen; reconnecting to a paused service starts it again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        hideRefreshAction();
    }

	@Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconsColor) {
        // -1 means no background color was found; the controls bar keeps its color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The icon color goes through applyToolbarColors, where -1 falls back to the theme.
        applyToolbarColors(iconsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background color applied to the music controls bar when the toolbar swatch is ready.
     */
    private int toolbarColor;

}
