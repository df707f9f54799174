/*
 * Runs playlist work on a background worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and rejects it when it is older than a maximum age. EXPAND rebuilds the held
 * playlist from four string-array resources, and SAVE writes the held playlist to a file. The
 * working playlist sits in a static field, so LOAD or a setPlaylist call must come before EXPAND
 * or SAVE. Every step records its status in a field and in SharedPreferences, where the static
 * readStatus helpers can see it, and announces its outcome by broadcast.
 */
package com.renvovik.kambi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.renvovik.kambi.Playlist.PlaylistBuilder;
import com.renvovik.kambi.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio316462_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 * broadcastError sends whatever this holds, so setStatus must run before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker once a load or build
	 * returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the reader or writer of the latest step. savePlaylist replaces it, so onDestroy and
	 * CANCEL act on whichever ran last.
	 */
	private volatile PlaylistFile loader;
	/**
	 * Builder from the latest EXPAND, kept so CANCEL or onDestroy can stop a build in progress.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Shared by every instance in the process and kept after the service stops. LOAD and EXPAND
	 * store into it; EXPAND and SAVE read it.
	 */
	private static Playlist playlist;
	
	
	public Audio316462_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio316462_PlaylistManager");
	}  // Audio316462_PlaylistManager
	

	@Override
	public void onCreate() {
		super.onCreate();
	}  // onCreate
	
	
	@Override
	public void onDestroy() {
		// A write under the SAVING status is left to finish. Only other reads or writes still in
		// progress are marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.state = PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}  // onDestroy
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives. onHandleIntent would only reach it after the current work ends.
			if ("com.renvovik.kambi.Audio316462.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}  // onStartCommand
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renvovik.kambi.Audio316462.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.renvovik.kambi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result. Even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING through the error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent playlistBroadcastIntent = new Intent();
								playlistBroadcastIntent.setAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so a receiver that
								// calls getPlaylist gets this one.
								setPlaylist(p);
								playlistBroadcastIntent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistBroadcastIntent);
							}
						} else {
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistBroadcastIntent.putExtra("com.renvovik.kambi.PlaylistManager.extra.STATUS", status.name());
							playlistBroadcastIntent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistBroadcastIntent);
						}
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.renvovik.kambi.Audio316462.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist already held from LOAD or setPlaylist. Without one, the error
				// broadcast carries no playlist id.
				final Playlist p = getPlaylist();
				String playlistId = null;
				Playlist pl = null;
				if (p != null) {
					playlistId = p.id;
					// A missing resource-id extra reads as 0.
					final int filesResId = intent.getIntExtra("com.renvovik.kambi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.renvovik.kambi.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.renvovik.kambi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.renvovik.kambi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null one does not. With a null
					// filename and the flag true, savePlaylist reports ERROR_SAVING after the
					// EXPANDED broadcast.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.renvovik.kambi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else {
						if (p != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new PlaylistBuilder(p.id, p.title);
								if (expander != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descs = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);								
									// The new playlist keeps the held playlist's id, title,
									// description, homepage, author and artwork. Its entries are
									// given by the four arrays.
									expander.description = p.description;
									expander.homepage = p.homepage;
									expander.author = p.author;
									expander.artwork = p.artwork;
									pl = expander
											.withEntries(files, titles, descs, trackTypes)
											.build();
								}
							}
						}
					}
					// A build stopped by CANCEL is reported as cancelled even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(pl);
							playlistBroadcastIntent.putExtra("com.renvovik.kambi.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(playlistBroadcastIntent);
						}
						// The save starts only after the EXPANDED broadcast, so receivers hear of
						// the expand before the status moves to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.renvovik.kambi.Audio316462.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null playlist or filename becomes ERROR_SAVING inside savePlaylist.
				savePlaylist(getPlaylist(), intent.getStringExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME"));
			} else if ("com.renvovik.kambi.Audio316462.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}  // onHandleIntent
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// now is read before load, so time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long diffMillis = now - loader.lastModified;
					// A maxAgeMillis of 0 or less turns the age check off, and a timestamp in the
					// future counts as stale. Example: with the default of 86,400,000 ms and a
					// file modified 90,000,000 ms ago, diffMillis exceeds the limit, so p stays
					// null and the status is STALE.
					if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}  // loadPlaylist
	
	
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			// SAVING is set again because EXPAND calls this without passing the SAVE branch. It
			// also makes onDestroy leave this write running.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}  // savePlaylist
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from this extra, such as CANCELLED_LOADING, ERROR_EXPANDING or
		// ERROR_SAVING.
		errorIntent.putExtra("com.renvovik.kambi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.renvovik.kambi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref =
				getSharedPreferences("com.renvovik.kambi.Audio316462.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}  // setStatus
	
	
	/**
	 * Reads the persisted status through any context of this app. Returns UNKNOWN when no status
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref =
				c.getSharedPreferences("com.renvovik.kambi.Audio316462.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}  // readStatus
	
	
	/**
	 * Works from the stored status, so it answers for other components and after this service
	 * instance has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}  // isLoadingOrExpanding
	

	/**
	 * SAVING covers both the SAVE action and a save that follows EXPAND.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}  // isSavingOrExpanding
	

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}  // isExpanding
	
	
	/**
	 * Static, so a caller can provide the playlist before sending EXPAND or SAVE.
	 */
	static void setPlaylist(Playlist p) {
		playlist = p;
	}  // setPlaylist
	

	static Playlist getPlaylist() {
		return playlist;
	}  // getPlaylist
	
	
}  // Audio316462_PlaylistManager
