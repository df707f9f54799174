/*
 * Loads, expands and saves a single playlist kept in a static field, one intent at a time on the
 * IntentService worker, and reports each outcome as a broadcast. setStatus keeps the status in a
 * volatile field and also in SharedPreferences, where the static getStatus helpers read it. Cancel
 * is handled in onStartCommand on the main thread, and it sets flags that the worker checks after
 * a load or expand.
 */
package com.renvovik.kambi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, save and expand Playlist files.
 * The service stores the class-wide playlist -- only one Playlist can be
 * loaded at a time.  Status as well as any error conditions that occur
 * in the PlaylistManager are reported by broadcasts.
 */
public class Audio316459_PlaylistManager extends IntentService {
	/**
	 * Receivers match this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
	 * PLAYLIST_SAVED or ERROR; every broadcast sent here also carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ACTION_PREFIX = "com.renvovik.kambi.Audio316459.PlaylistManager.broadcast.";

	private static final String INTENT_ACTION_PREFIX = "com.renvovik.kambi.Audio316459.";
	
	public static final String INTENT_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + "PlaylistManager.action.LOAD";
	public static final String INTENT_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	public static final String INTENT_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + "PlaylistManager.action.SAVE";
	public static final String INTENT_CANCEL_PLAYLIST = INTENT_ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.renvovik.kambi.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Each of these four must name a string-array resource; an absent extra reads as 0, which
	 * getStringArray does not accept.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	// SharedPreferences
	private static final String PERSISTENT_STATUS_FILENAME = "com.renvovik.kambi.Audio316459.PlaylistManager";
	private static final String PERSISTENT_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset, so after one cancel every later load or expand handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Held in fields so the main thread can cancel them; playlistLoader is the file of the latest
	 * load or save, and playlistExpander is the builder of the latest expand.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	public Audio316459_PlaylistManager() {
		super("Audio316459_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before queueing, so a cancel reaches a load or expand already
	 * running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf without a start ID stops the service even with work queued; once the
				// service is destroyed, intents not yet started are not handled.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Spares the loader while SAVING so a save under way is not cancelled; otherwise a loader
		// still reading or writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (playlistExpander != null) {
			boolean active = playlistExpander.isBuilding();
			if (!active)
				active = playlistExpander.isStarted();
			if (active)
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch but cancel sets its starting status first and always sends at least one
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (INTENT_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and broadcasts ERROR with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Cancel can arrive mid-load from the main thread, so the flags are checked
					// afterwards and win over a loaded playlist.
					Playlist playlist = loadPlaylist(filename, maxAge);
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Status stays FRESH from loadPlaylist; the static field is set before
							// the broadcast, so receivers can already read the playlist through
							// getPlaylist.
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistBroadcastIntent);
						}
					} else {
						// The status extra gives the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING, as set in loadPlaylist.
						Intent playlistBroadcastIntent = new Intent();
						playlistBroadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
						playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistBroadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (INTENT_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist, so a load or setPlaylist must come
				// first; without one it ends in ERROR_EXPANDING with neither filename nor ID.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String id = oldPlaylist.id;
					boolean saveAfter = false;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces saveAfter off; a missing filename still reads
					// the flag, and savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename))
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The builder is stored in the field before building so that a cancel
							// or onDestroy on the main thread can stop it mid-build.
							playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] typesStr = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								// Author, dates and version are copied from the old playlist,
								// along with the ID and title given to the constructor, so only
								// the entries differ.
								builder.author = oldPlaylist.author;
								builder.modified = oldPlaylist.modified;
								builder.created = oldPlaylist.created;
								builder.version = oldPlaylist.version;
								newPlaylist = builder.withEntries(files, titles, descriptions, typesStr).build();
							}
						}
					}
					// A cancel during building wins over any result: newPlaylist is dropped and
					// the static playlist stays unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(playlistBroadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves status on to SAVING,
						// then SAVED or ERROR_SAVING, with its own broadcast.
						if (saveAfter)
							savePlaylist(newPlaylist, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (INTENT_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The playlist is returned only if the file loads and is fresh. maxAge <= 0 turns off the age
	 * check, and a future timestamp gives a negative age and counts as stale. Example: with maxAge
	 * 86,400,000 and a file written 25 h ago, age is 90,000,000, so STALE and null. A cancelled
	 * load returns null and leaves status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
					return null;
				long age = timeNow - playlistLoader.lastModified;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Ends in a SAVED broadcast, or in ERROR with ERROR_SAVING after a null playlist, a null or
	 * empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing playlistLoader lets onDestroy see this save, which it spares while status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistBroadcastIntent = new Intent();
				playlistBroadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
				playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistBroadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() is synchronous, so the stored status is current before any broadcast sent after
	 * this call, and getStatus elsewhere reads the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences sp = this.getSharedPreferences(PERSISTENT_STATUS_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PERSISTENT_STATUS, s.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error.  Filename and the playlist's ID are optional.
	 */
	private void broadcastError(String name, String id) {
		Intent playlistBroadcastIntent = new Intent();
		playlistBroadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus stored last, so callers set the error or cancel
		// status before calling this.
		playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (name != null)
			playlistBroadcastIntent.putExtra(EXTRA_FILENAME, name);
		if (id != null)
			playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(playlistBroadcastIntent);
	}

	/**
	 * Returns UNKNOWN if nothing was stored; the stored value outlives the service, so it reports
	 * the last status set even by a run that stopped midway. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PERSISTENT_STATUS_FILENAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PERSISTENT_STATUS)) {
			ps = PlaylistStatus.valueOf(sp.getString(PERSISTENT_STATUS, PlaylistStatus.UNKNOWN.name()));		
		}
		return ps;
	}
	
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return Audio316459_PlaylistManager.getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = Audio316459_PlaylistManager.getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = Audio316459_PlaylistManager.getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
