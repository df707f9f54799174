/*
 * An Android screen that lists an audio playlist and drives playback, downloads and ringtone
 * settings through two bound services, AudioService for playback and AudioCacheService for cached
 * files. onStart binds both services and registers three broadcast receivers, and onStop saves the
 * playlist, cancels the cache check, unbinds and unregisters, so every start is paired with a
 * stop. The playlist is built from resource arrays at once, or, when it is expandable, it is
 * requested from Audio316462_PlaylistManager, whose answers arrive later as broadcasts and replace
 * the shared playlist field. Playback broadcasts update the seek bar, times, title, play/pause
 * buttons and a blinking time while paused. Context-menu actions on a row pass through
 * write-settings and storage permission steps before a ringtone is set, and the track-info lookup
 * runs between a progress dialog and an info dialog.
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
import android.support.v7.app.AlertDialog;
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

public class Audio316462 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener {
   private static boolean displayRotationUnused = true;

   //
   // parentChecker - decides whether the parent activities can be reached
   //
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Reads the parent class names from the activity_000_classes string array each time it is
    * asked; nothing is cached in this class.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Delegates to the single static checker shared by every instance of this activity, passing the
    * fixed key "material".
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   //
   // cacheServiceBound - flag indicating that we asked to bind to AudioCacheService
   //
   // cacheConnection   - for managing our connection to AudioCacheService
   //
   // cacheService      - the AudioCacheService instance to which we are bound
   //
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private CacheStore pendingCallback;
   /**
    * On connection the cache service reference is stored, the saved cache file is requested, and a
    * CacheCheckTask is started to bring every row's download and play state in line with the cache
    * and player; the task is kept in cacheTask so onStop can cancel it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The cast assumes the binder is the project's ServiceBinder; a binder of any other type
         // would throw ClassCastException here.
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheServiceBound = true;

         //
         // Request to load our audio cache
         //
         cacheService.requestCache("Audio316462_cache.dat");
         // The activity reference is set before execute so that doInBackground can read this
         // activity's playlist, both services and cacheFileExists.
         cacheTask = new CacheCheckTask();
         cacheTask.activity = Audio316462.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         pendingCallback = null;
      }
   };

   //
   // serviceBound         - flag indicating that we are bound to AudioService
   //
   // serviceBindRequested - flag indicating that we asked to bind to AudioService
   //
   private boolean serviceBound = false;
   /**
    * Guards against a second bindService call while a bind is still in flight; onStop unbinds when
    * either this or serviceBound is set, so a requested but not yet connected binding is released
    * too.
    */
   private boolean serviceBindRequested = false;

   //
   // audioService - the AudioService instance to which we are bound
   //
   private AudioService audioService;

   //
   // handler - for posting work to the UI thread
   //
   private final Handler handler = new Handler();

   //
   // blinker - for making currentTimeView blink when the music is paused
   //
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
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
    * Starts false, so the first tick hides the time (false selects INVISIBLE, then the flag
    * becomes true) and the second tick shows it again.
    */
   private boolean blinkOn = false;

   /**
    * Called when the service reports Paused, either on connection, on a STATE_CHANGED broadcast or
    * after a playlist load.
    */
   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Forces the time back to visible after stopping, so the text is never left hidden halfway
    * through a blink; if currentTimeView has not been looked up yet, the blinker is left running.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   //
   // playerConnection - for managing our connection to AudioService
   //
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         serviceBound = true;

         // Runs first so the seek bar, times and play/pause buttons reflect the service as soon as
         // it is reachable.
         updateSeekBar();

         //
         // Make sure that our blinker is started if we are paused
         // when the service connects.
         //
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         //
         // Make sure that the current playlist in the service
         // is the same as the playlist we are showing in the
         // list activity.
         //
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // When the service already holds a non-empty playlist that is the same as ours, the
               // screen adopts the service's object, so both point at one instance and the current
               // index and play state shown in the list are the service's own.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // startIndex is reset and autostart turned off so that handing over the playlist
                  // never begins playback by itself.
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }

            // A pending restart recorded before the service was reachable is carried out now,
            // beginning at the first track, and then cleared so it runs once.
            if (pendingRefresh) {
               playTrack(0);
               pendingRefresh = false;
            }
         }

         // Icons are read from the stored preferences, so they show the user's modes whatever
         // playlist the service had.
         updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its last reference, and playTrack uses the
         // cleared flag to decide to bind again.
         serviceBound = false;
      }
   };

   //
   // Our AudioCacheServiceReceiver
   //
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   //
   // Our AudioServiceReceiver
   //
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingCurrentPlaylist()) {
            //
            // Handle STATE_CHANGED
            //
            if ("com.renvovik.kambi.broadcast.STATE_CHANGED".equals(action)) {
               //
               // Update UI controls
               //
               String state = intent.getStringExtra("com.renvovik.kambi.extra.STATE");
               intent.getIntExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);
               // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
               // name, so the sender has to include a valid one with every STATE_CHANGED.
               switch (AudioService.PlaybackState.valueOf(state)) {
                  // A new track is being prepared: the title comes from the service, the pause
                  // button is shown, any blink stops and the progress and time are reset to the
                  // start.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                     }

                     updatePlayPauseVisibility(true);
                     stopBlinking();

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;

                  // On stop the seek bar returns to 0:00 and play is offered again; the title is
                  // blanked unless it currently reads the no_track text, which is kept so that
                  // message survives a stop.
                  case Stopped:
                     resetSeekBar();
                     updatePlayPauseVisibility(false);
                     stopBlinking();
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;

                  // updateSeekBar re-reads the duration and position and posts progressUpdater,
                  // which restarts the once-a-second progress updates.
                  case Playing:
                     //
                     // Make sure the seek bar is initialized
                     //
                     updateSeekBar();
                     updatePlayPauseVisibility(true);
                     stopBlinking();
                     break;

                  // Paused shows the play button and makes the elapsed time blink until playback
                  // resumes or stops.
                  case Paused:
                     updatePlayPauseVisibility(false);
                     startBlinking();
                     break;

                  default:
                     break;
               }

               //
               // Fix the list item icons
               //
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            //
            // Handle POSITION_CHANGED
            //
            else if ("com.renvovik.kambi.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.renvovik.kambi.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               }
            }
            //
            // Handle NOW_PLAYING_TEXT_CHANGED
            //
            else if ("com.renvovik.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.renvovik.kambi.extra.NOW_PLAYING_TEXT");
               if (text != null && text.length() != 0) {
                  if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               } else {
                  text = getString(R.string.no_track);
               }

               setTrackTitle(text);
            }
            //
            // Handle ERROR
            //
            else if (!"com.renvovik.kambi.broadcast.TRACK_CHANGED".equals(action)
                  && "com.renvovik.kambi.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.renvovik.kambi.extra.ERROR_MESSAGE");
               if (message != null) {
                  setTrackTitle(message);
               }
            }
         }
      }
   }

   //
   // Our SetRingtoneReceiver
   //
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.renvovik.kambi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.renvovik.kambi.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   //
   // Our PlaylistManagerReceiver
   //
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Cleared when no service is bound, which keeps the later audioService calls from running
         // on null, or when the service holds a different playlist, which must not be replaced
         // under the user.
         boolean playlistChanged = true;
         String action = intent.getAction();
         if ("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               playlistChanged = false;
            }
            // The user's stored modes are read before the swap and copied onto the loaded
            // playlist, so a reload never resets shuffle or repeat.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager passes the result through its static holder rather than in the
            // broadcast; null there means there is nothing to apply.
            Playlist loadedPlaylist = Audio316462_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service is synced first so it keeps its current track inside the new list,
               // then the rows are rebuilt from the new playlist.
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIcons();
               // Only the load path saves here; an expansion asks the manager to save by itself
               // through SAVE_AFTER_EXPANDING in expandPlaylist.
               savePlaylist();
               if (playlistChanged) {
                  // playlistChanged can only still be true when audioService is non-null, because
                  // a missing service cleared it above.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();

               //
               // Make sure that our blinker is started if we are paused.
               //
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               playlistChanged = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist expandedPlaylist = Audio316462_PlaylistManager.getPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();
               updateModeIcons();

               if (playlistChanged) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshAnimation();
         } else if (!"com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusValue = intent.getStringExtra("com.renvovik.kambi.PlaylistManager.extra.STATUS");
            if (statusValue != null) {
               switch (PlaylistStatus.valueOf(statusValue)) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   //
   // audioServiceReceiver - receives broadcasts from AudioService
   //
   private AudioServiceReceiver audioServiceReceiver;

   //
   // ringtoneReceiver - receives broadcasts from SetRingtoneService
   //
   private SetRingtoneReceiver ringtoneReceiver;

   //
   // playlistReceiver - receives broadcasts from Audio316462_PlaylistManager
   //
   private PlaylistManagerReceiver playlistReceiver;

   //
   // seekBar - the progress indicator in the main layout
   //
   private SeekBar seekBar;

   //
   // recyclerView - the recycler view instance in the main layout
   //
   protected RecyclerView recyclerView;

   //
   // layoutManager- the linear layout manager for the recycler view
   //
   protected LinearLayoutManager layoutManager;

   //
   // currentTimeView - display for current position time in main layout
   //
   private TextView currentTimeView;

   //
   // totalTimeView - display for total duration in main layout
   //
   private TextView totalTimeView;

   //
   // playButton - the play button
   //
   private ImageButton playButton;

   //
   // pauseButton - the pause button
   //
   private ImageButton pauseButton;

   //
   // trackTitleView - holds the title of the track being played
   //
   private TextView trackTitleView;

   //
   // playerType - the player type read from the podcast preferences
   //
   private PlayerType playerType = PlayerType.STREAM;

   //
   // statusText - the text last shown in trackTitleView
   //
   private String statusText;

   //
   // toast - a variable and helper method for displaying short toast
   //         messages
   //
   private Toast toast = null;
   /**
    * One Toast is kept and its text replaced, so quick repeated messages such as mode changes
    * overwrite each other instead of queuing; null or empty messages show nothing.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            // Created once with empty text; the message is set on the next line for this and every
            // later call.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   //
   // toolbarColor - indicates the primary color of the toolbar.
   //
   private int toolbarColor;

   // activeColor - the color of active toolbar items
   //
   // inactiveColor - the color of inactive toolbar items
   //
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * An iconColor of -1 takes the active color from the toolbar theme. The inactive color is
    * always derived from the active one through the toolbar theme, or equals it when there is no
    * such theme.
    */
   private void applyColorTheme(int iconColor) {
      //
      // If iconColor is -1 the color is taken from the toolbar theme.
      //
      if (iconColor == -1) {
         // When the theme has no toolbar_theme attribute the resource id is 0 and activeColor is
         // left unchanged, so a first call from onCreate keeps the initial value.
         int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0) {
            activeColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
         }
      } else {
         activeColor = iconColor;
      }

      //
      // Use the color theme to derive the inactive color.
      //
      inactiveColor = activeColor;
      // The inactive color starts equal to the active one and is replaced by the theme's secondary
      // icon color only when a toolbar theme exists.
      int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
         inactiveColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
      }

      // Transport buttons, title and times take the active color; the shuffle and repeat
      // indicators below take the inactive color as a base, and updateShuffleIcon and
      // updateRepeatIcon later switch them to active for modes that are on.
      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(activeColor);
      }

      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(activeColor);
      }

      ImageView prevView = (ImageView)findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(activeColor);
      }
   }

   //
   // titleResId - the title string resource of the application or -1
   //
   int titleResId = -1;

   //
   // shareMenuEnabled - if this is false the share context menu item will not appear
   //
   private boolean shareMenuEnabled = true;

   //
   // shareMenuVisible - if this is false the share button will not appear in the options menu
   //
   private boolean shareMenuVisible = true;

   //
   // ringtoneMenuEnabled - if this is false the menu item will not appear at all
   //
   private boolean ringtoneMenuEnabled = true;

   //
   // notificationMenuEnabled - if this is false the menu item will not appear at all
   //
   private boolean notificationMenuEnabled = true;

   //
   // alarmMenuEnabled - if this is false the menu item will not appear at all
   //
   private boolean alarmMenuEnabled = true;

   /**
    * True only when the service is reachable, this screen has a playlist, and isSamePlaylist
    * matches it against the playlist the service holds, which may be null.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Pause is shown only when playing and the service plays this screen's playlist; e.g. while the
    * service plays another playlist this screen keeps offering play.
    */
   private void updatePlayPauseVisibility(boolean isPlaying) {
      boolean showPause = isPlaying && isPlayingCurrentPlaylist();

      // The buttons are looked up lazily, because the music controls come from a ViewStub and
      // onStop does not keep these views.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Evaluates to "audio_event"; callers evaluate it next to getActivityTitleForAnalytics and
    * discard both results.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   //
   // pendingTrackIndex - the track for which a permission request is pending
   //
   private int pendingTrackIndex = -1;

   //
   // playlist - our playlist which also saves the currently playing
   // track index, shuffle and repeat modes.
   //
   private Playlist playlist;

   //
   // pendingRefresh - when true, playback is restarted once the service
   //                  and the playlist are ready
   //
   private boolean pendingRefresh;

   //
   // displayRotation - the rotation of the display (portrait/landscape)
   //
   private int displayRotation = -1;

   //
   // retainingInstance - set to true in onRetainCustomNonConfigurationInstance
   //                     and false in onPause
   //
   private boolean retainingInstance;

   //
   // lastBadHtml - the last HTML that was rejected when we were unable
   //               to get any track information
   //
   volatile String lastBadHtml;

   //
   // pendingInfoItem - the item for which we are getting track info
   //
   AudioItem pendingInfoItem;

   //
   // showingTrackInfo - set to true when showing the track info screen
   //
   boolean showingTrackInfo;

   //
   // trackInfoView - the content view of the track info dialog
   //
   private View trackInfoView;

   //
   // trackTitle - the title of the track or station
   //
   String trackTitle;

   //
   // trackAlbum - album name of the track
   //
   String trackAlbum;

   //
   // trackArtist - the track's artist
   //
   String trackArtist;

   //
   // trackYear - the year the track was released
   //
   String trackYear;

   //
   // shoutcastInfo - shoutcast data for the station
   //
   String shoutcastInfo;

   //
   // trackDescription - the description that was defined on build
   //
   String trackDescription;

   //
   // trackInfoScrollY - scroll position of the track info description
   //
   int trackInfoScrollY;

   //
   // trackInfoTask - asynchronous task for getting track info
   //
   TrackInfoTask trackInfoTask;

   //
   // pendingPermissionRequest - the request code of a pending permission
   //                            request or -1
   //
   private int pendingPermissionRequest = -1;

   /**
    * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so this is true
    * there; from 6.0 on Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Records the request first so that onActivityResult, on return from the system settings screen
    * with code 50, can resume with checkStoragePermissionAndSet; OK opens that screen, while
    * Cancel, any other button or dismissal drop the pending request.
    */
   private void showWriteSettingsRationale(final int requestCode, final int trackIndex) {
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE: {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
               }

               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package in this URI has to match the installed application id, otherwise
                  // the settings screen opens for a different or unknown package.
                  intent.setData(Uri.parse("package:com.renvovik.kambi"));
                  startActivityForResult(intent, 50);
                  break;
               }

               default: {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      };
      showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; a back-press
    * or outside touch reaches the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Stores the request, then either sets the sound at once when storage permission is granted, or
    * asks for it, showing a rationale first when the system says one is due; an asked-for grant
    * comes back in onRequestPermissionsResult with the same request code and uses
    * pendingTrackIndex.
    */
   private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex) {
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                     }

                     case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Audio316462.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingPermissionRequest);
                        break;
                     }

                     default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            };
            showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
         }
      } else {
         // Request codes 1 to 3 equal the menu groups for ringtone, notification and alarm, so
         // each maps straight to its RingtoneManager type; the pending state is cleared because
         // nothing is waiting.
         switch (requestCode) {
            case 1:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Devices reporting PHONE_TYPE_NONE get no ringtone menu entry, and startSetRingtone refuses a
    * ringtone for them with a toast.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // Without a telephony manager we assume the device has telephony.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Helper method for getting the display name of setting types.
    *
    * @param type The type for which we need the name.
    * @return     The name of the passed type.
    */
   private String getRingtoneTypeName(int type) {
      // Only the three RingtoneManager types have names; any other value throws
      // IllegalArgumentException, so callers must pass one of those constants.
      String typeName;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: {
            typeName = getString(R.string.ringtone);
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION: {
            typeName = getString(R.string.notification_sound);
            break;
         }

         case RingtoneManager.TYPE_ALARM: {
            typeName = getString(R.string.alarm_sound);
            break;
         }

         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      return typeName;
   }

   /**
    * Builds the share text from the item: with a title, "(artist, album, year)" follows for the
    * parts present, e.g. "Song", artist "A", year "1999" gives "Song (A, 1999)", and a web link
    * appends its URI; without a title the URI alone is used and no suffix is added.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         text = item.title;
         if (text == null || text.length() <= 0) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            } else {
               text = "";
            }
         } else {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               text += " (";
               if (hasArtist) {
                  text += artist;
                  if (hasAlbum) {
                     text += ", " + album;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasAlbum) {
                  text += album;
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasYear) {
                  text += year;
               }
               text += ")";
            }

            if (item.isWebLink()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
         }
      }
      // The result is wrapped in the listening_to format; empty text stays empty, so the callers
      // fall back to the app's name.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
    * the item isn't a live stream, and a ringtone is only set on a device with telephony; only
    * then does it hand item, folder and type to SetRingtoneService.
    */
   private void startSetRingtone(int position, int settingType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
               // Live streams have no file to copy, so the user is told which sound type could not
               // be set.
               if (item.type.isLive()) {
                  String theType = getRingtoneTypeName(settingType);
                  String message = getString(R.string.unable_to_set_live_stream, theType);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent setSound = new Intent(this, SetRingtoneService.class);
                  setSound.putExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_ITEM", item);
                  setSound.putExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setSound.putExtra("com.renvovik.kambi.SetRingtoneService.RINGTONE_TYPE", settingType);
                  startService(setSound);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String theType = getRingtoneTypeName(settingType);
         String message = getString(R.string.unable_to_set_no_external_storage, theType);
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Negative positions are ignored; any other selection starts that track through playTrack.
    */
   @Override
   public final void onItemSelected(int position) {
      if (position >= 0) {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Each entry uses the action as its group id and the playlist index as its item id;
    * onContextItemSelected reads them back in that same way, so the two methods must keep this
    * pairing.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);

         //
         // Display title and options are created here.
         //
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CTXACTION_ITEM_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            // Download, cancel, progress reset and delete entries appear only for cacheable items
            // that aren't live streams.
            if (item.isCacheable() && ! item.type.isLive()) {
               menu.add(CTXACTION_ITEM_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
               menu.add(CTXACTION_ITEM_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
               menu.add(CTXACTION_ITEM_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
               menu.add(CTXACTION_ITEM_RESTART_TRACK, index, 0, R.string.audio_context_menu_reset_progress);
               menu.add(CTXACTION_ITEM_DELETE_TRACK, index, 0, R.string.audio_context_menu_delete_download);
            }
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The sound entries appear when their flags allow, and the ringtone entry also needs
         // telephony; a null item still gets these entries under the generic menu title.
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CTXACTION_ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(CTXACTION_ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(CTXACTION_ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(CTXACTION_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   //
   // Sound IDs 1 - 3
   //
   protected static final int CTXACTION_ITEM_RINGTONE = 1;
   protected static final int CTXACTION_ITEM_NOTIFICATION = 2;
   protected static final int CTXACTION_ITEM_ALARM = 3;

   protected static final int CTXACTION_ITEM_SHARE = 4;
   protected static final int CTXACTION_ITEM_SHOW_TRACK_INFO = 6;

   //
   // AudioCacheService IDs
   //
   protected static final int CTXACTION_ITEM_DOWNLOAD_AND_PLAY = 11;
   protected static final int CTXACTION_ITEM_DOWNLOAD = 12;
   protected static final int CTXACTION_ITEM_CANCEL = 13;

   //
   // Item Menu IDs
   //
   protected static final int CTXACTION_ITEM_PLAY_ON_TOUCH =  14;
   protected static final int CTXACTION_ITEM_PLAY_ON_CLICK =  15;
   protected static final int CTXACTION_ITEM_PAUSE_TRACK =  16;
   protected static final int CTXACTION_ITEM_STOP_TRACK = 17;
   protected static final int CTXACTION_ITEM_RESTART_TRACK = 18;
   protected static final int CTXACTION_ITEM_DELETE_TRACK = 19;

   /**
    * The item id carries the playlist index and the group id the action, as added in
    * onCreateItemContextMenu; an id of -1 or an unknown group is passed to the base class, and
    * every handled action returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled;
      int position = item.getItemId();
      if (position != -1) {
         switch (item.getGroupId()) {
            case CTXACTION_ITEM_RINGTONE:
               // When system settings can be written the storage check follows at once; otherwise
               // the write-settings rationale is shown and the flow resumes in onActivityResult.
               // The same order applies to notification and alarm below.
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermissionAndSet(CTXACTION_ITEM_RINGTONE, position);
                     break;
                  }
                  showWriteSettingsRationale(CTXACTION_ITEM_RINGTONE, position);
               }
               break;

            case CTXACTION_ITEM_NOTIFICATION:
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermissionAndSet(CTXACTION_ITEM_NOTIFICATION, position);
                     break;
                  }
                  showWriteSettingsRationale(CTXACTION_ITEM_NOTIFICATION, position);
               }
               break;

            case CTXACTION_ITEM_ALARM:
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermissionAndSet(CTXACTION_ITEM_ALARM, position);
                     break;
                  }
                  showWriteSettingsRationale(CTXACTION_ITEM_ALARM, position);
               }
               break;

            // The share text comes from buildNowPlayingText; when that is empty the listening_to
            // text names the app instead, and no chooser opens without an item.
            case CTXACTION_ITEM_SHARE: {
               if (shareMenuEnabled) {
                  Intent share;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        String shareText = text.length() == 0
                              ? getString(R.string.listening_to, AppNameUtils.getAppName(this, titleResId)) : text;

                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        share = null;
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     share = null;
                  }

                  if (share != null) {
                     startActivity(share);
                  }
               }
            } break;

            case CTXACTION_ITEM_SHOW_TRACK_INFO: {
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null) {
                     selectedItem.type.isLive();
                     // The item is recorded before showDialog, because preparing progress dialog 3
                     // reads pendingInfoItem to start the lookup.
                     pendingInfoItem = selectedItem;
                     showDialog(3);
                  }
               }
            } break;

            case CTXACTION_ITEM_DOWNLOAD_AND_PLAY: {
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLive()) {
                     // A bound cache service is called directly; otherwise the same request goes
                     // as a DOWNLOAD intent to start the service. The third argument is true here
                     // and false for a plain download, matching the AUTOPLAY extra each fallback
                     // intent carries.
                     if (cacheService != null) {
                        cacheService.downloadAudio(selectedItem.uri, false, true);
                     } else {
                        Intent downloadAndPlay = new Intent("com.renvovik.kambi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadAndPlay.putExtra("com.renvovik.kambi.extra.FROM_URI", selectedItem.uri);
                        downloadAndPlay.putExtra("com.renvovik.kambi.extra.AUTOPLAY", true);
                        startService(downloadAndPlay);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
            } break;

            case CTXACTION_ITEM_DOWNLOAD: {
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLive()) {
                     if (cacheService != null) {
                        cacheService.downloadAudio(selectedItem.uri, false, false);
                        break;
                     }
                     Intent downloadOnly = new Intent("com.renvovik.kambi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadOnly.putExtra("com.renvovik.kambi.extra.FROM_URI", selectedItem.uri);
                     downloadOnly.putExtra("com.renvovik.kambi.extra.AUTOPLAY", false);
                     startService(downloadOnly);
                  }
               }
            } break;

            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent fallback.
            case CTXACTION_ITEM_CANCEL: {
               if (playlist != null && cacheService != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null) {
                     cacheService.cancelDownload(selectedItem.uri);
                  }
               }
            } break;

            case CTXACTION_ITEM_PLAY_ON_TOUCH: {
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
            } break;

            case CTXACTION_ITEM_PLAY_ON_CLICK: {
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
            } break;

            case CTXACTION_ITEM_PAUSE_TRACK: {
               //
               // Only pause if the service is playing the selected track
               // of the playlist we are displaying.
               //
               if (audioService != null && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
            } break;

            case CTXACTION_ITEM_STOP_TRACK: {
               //
               // Only stop if the service is playing the selected track
               // of the playlist we are displaying.
               //
               if (audioService != null && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
            } break;

            // For the track now playing from this playlist, playback seeks to the start and the
            // saved progress is reset; for any other track only the cached progress is reset,
            // which needs a bound cache service. Rows are redrawn when something changed.
            case CTXACTION_ITEM_RESTART_TRACK: {
               if (audioService != null && playlist != null) {
                  boolean updateNeeded;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     audioService.seekTo(0);

                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUriAt(position), 0);
                     }
                     updateNeeded = true;
                  } else if (cacheService != null) {
                     cacheService.setProgress(playlist.getUriAt(position), 0);
                     updateNeeded = true;
                  } else {
                     updateNeeded = false;
                  }

                  if (updateNeeded) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            } break;

            // Deletes the cached file directly when bound, or through a DELETE intent that starts
            // the cache service.
            case CTXACTION_ITEM_DELETE_TRACK: {
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteAudio(selectedItem.uri);
                        break;
                     }
                     Intent delete = new Intent("com.renvovik.kambi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     delete.putExtra("com.renvovik.kambi.extra.FROM_URI", selectedItem.uri);
                     startService(delete);
                  }
               }
            } break;

            default:
               return super.onContextItemSelected(item);
         }
         handled = true;
      } else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * True only with a bound cache service and a non-empty URI whose cache path exists on disk; an
    * unbound service reads as no file.
    */
   private boolean cacheFileExists(String uri) {
      return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
   }

   //
   // CacheCheckTask - updates the cache states of the playlist items
   //
   final class CacheCheckTask extends AsyncTask {
      Audio316462 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean updateNeeded;
         if (activity.playlist != null && activity.cacheService != null) {
            boolean downloadAllowed = AudioPreferences.isDownloadAllowed();
            boolean queuedDownloadEnabled = AudioPreferences.isQueuedDownloadEnabled();

            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is compared instead of
               // the service's current item.
               AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               updateNeeded = false;
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem playlistItem = activity.playlist.getItem(index);
                  if (playlistItem != null) {
                     String uri = playlistItem.uri;
                     boolean isSameItem = playlistItem.isSameTrack(currentItem);

                     if (activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // The downloaded flag is kept only when downloading is allowed and the
                        // cache file still exists on disk. In every other case it is cleared and
                        // the list is redrawn.
                        if (cacheItem.downloaded && !(downloadAllowed && activity.cacheFileExists(uri))) {
                           activity.cacheService.setDownloaded(uri, false);
                           updateNeeded = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With queued downloads enabled, a QUEUED item starts a no-autoplay
                        // download. Live and non-downloadable items stay queued.
                        if (queuedDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                              activity.cacheService.downloadAudio(playlistItem.uri, false, false);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                              && (!samePlaylist || !isSameItem)) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           updateNeeded = true;
                        }
                     }

                     // This runs after the reset above, so the service's current item ends up with
                     // the live state: STREAMING or PLAYING while playing, PAUSED while paused.
                     if (samePlaylist && isSameItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              updateNeeded = true;
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              updateNeeded = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           updateNeeded = true;
                        }
                     }
                  }
               }
            } else {
               //
               // The service is not bound - only the downloaded flags are checked.
               //
               int count = activity.playlist.size();
               updateNeeded = false;
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                           && !(downloadAllowed && activity.cacheFileExists(uri))) {
                        activity.cacheService.setDownloaded(uri, false);
                        updateNeeded = true;
                     }
                  }
               }
            }
         } else {
            updateNeeded = false;
         }

         return new Boolean(updateNeeded);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread; a cancelled task, a false result or a missing list leaves the rows
       * as they are.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean updateNeeded = (Boolean) result;
         if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   private CacheCheckTask cacheTask;

   /**
    * Sets up controls and list, restores saved state, then obtains the playlist: from the manager
    * when one is expandable or a manager job is running, otherwise built from resources right
    * away. Volume keys, ads, display rotation and colors follow.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Load the toolbar with the appropriate title
      setToolbarTitle(R.string.Audio316462_activity_title);

      //
      // Get the music_controls ViewStub object and inflate it
      //
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id the inflated layout gives its own root instead of replacing it.
         musicControlsStub.setInflatedId(ViewStub.NO_ID);
         if (musicControlsStub.inflate() == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // Hook up the play, pause, prev and next music controls
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The audio_main layout is expected to contain the recycler; setHasFixedSize would throw on
      // a missing view.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (titleResId == -1) {
         titleResId = AppNameUtils.getAppTitleRes(this);
      }

      boolean restoringTrackInfo;
      // A pending lookup or a showing info dialog makes restoringTrackInfo true, which later asks
      // for a load with a max age of 0 rather than a day.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         boolean wasShowingTrackInfo = showingTrackInfo;

         // Every key read here must match the one written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         restoringTrackInfo = pendingInfoItem != null ? true : wasShowingTrackInfo;

         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // The refresh flags come back from the bundle, so a restore during a manager job keeps
         // the refresh action and its spinner.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      pendingRefresh = false;

      //
      // If the Audio316462_PlaylistManager is busy loading or expanding a
      // playlist we wait for its broadcast. Otherwise an expandable playlist
      // is loaded from its saved copy and a static playlist is built from
      // the resources.
      //
      if (!Audio316462_PlaylistManager.isLoadingOrExpanding(this)) {
         // Decided from the track types and files arrays; expandable playlists get the refresh
         // action and go through the manager.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio316462_track_types, R.array.Audio316462_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;

            //
            // A day old playlist is reloaded unless we are showing track info.
            //
            loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // A static playlist is built at once from the resource arrays; it carries the same
            // playlistKey as the expansion seed in expandPlaylist.
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.playlistKey = "Audio316462/playlist_797443_679314_316462";
            Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio316462_track_files,
                  R.array.Audio316462_track_titles, R.array.Audio316462_track_descriptions, R.array.Audio316462_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClass = this.getClass().getName();
            playlist = resourceBuilder.build();
            refreshList();
         }
      } else {
         // The manager is busy and its broadcast will deliver the playlist; the flags are computed
         // only on a fresh start, since a restore already read them from the bundle.
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio316462_track_types, R.array.Audio316462_track_files);
         }
         if (Audio316462_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      //
      // Load ads
      //
      AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      //
      // Save the display rotation.
      //
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 takes the active color from the toolbar theme; onToolbarSwatchReady later applies the
      // swatch's color.
      applyColorTheme(-1);
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
    * the listIndex that savePlaylistPosition stored.
    */
   private void refreshList() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316462));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending restart plays from track 0 when the service is stopped, or when it is paused
         // on a different playlist; e.g. paused on this same playlist, nothing restarts. The flag
         // is cleared either way.
         if (pendingRefresh && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
            pendingRefresh = false;
         }
      }
   }

   /**
    * Records a request to animate refresh made before the menu existed; onCreateOptionsMenu
    * replays it, and it is saved across recreation.
    */
   private boolean startProgressWhenReady;

   /**
    * Null until the menu is created, and kept null when the refresh action is removed, so the
    * animation calls then only record the request.
    */
   private MenuItem refreshMenuItem;

   /**
    * Expands the refresh item's action view when the menu exists; otherwise the request is
    * remembered for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * True only for expandable playlists; otherwise the refresh item is removed from the menu.
    */
   private boolean needRefreshAction;

   /**
    * Request to load the saved playlist via the playlist manager.
    */
   private void loadPlaylistIfStale(long maxAgeMillis) {
      // Asks the manager to load the saved JSON playlist no older than maxAgeMillis; the reply is
      // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
      Intent load = new Intent("com.renvovik.kambi.Audio316462.PlaylistManager.action.LOAD", null, this, Audio316462_PlaylistManager.class);
      load.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", "Audio316462_playlist.json");
      load.putExtra("com.renvovik.kambi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(load);
   }

   private boolean playlistExpandable = false;

   /**
    * Seeds the manager with an empty playlist carrying this screen's key, modes and owner class,
    * passes the resource array ids and file name, and asks it to save after expanding; the reply
    * is PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING.
    */
   private void expandPlaylist() {
      Intent expand = new Intent("com.renvovik.kambi.Audio316462.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio316462_PlaylistManager.class);

      //
      // Hand an empty playlist with our settings to the playlist manager.
      //
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.playlistKey = "Audio316462/playlist_797443_679314_316462";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClass = this.getClass().getName();
      // The seed is placed in the manager's static holder before the service is started below.
      Audio316462_PlaylistManager.setPlaylist(builder.build());

      //
      // Add the track information resource identifiers to the intent
      //
      expand.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316462_track_files);
      expand.putExtra("com.renvovik.kambi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316462_track_titles);
      expand.putExtra("com.renvovik.kambi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316462_track_descriptions);
      expand.putExtra("com.renvovik.kambi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316462_track_types);

      // Add the filename and indicate that it should be saved after expanding.
      expand.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", "Audio316462_playlist.json");
      expand.putExtra("com.renvovik.kambi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expand);
      startRefreshAnimation();
   }

   /**
    * Share is pinned to the action bar when visible, otherwise removed; the refresh item is kept
    * only for expandable playlists, and a pending spinner request is replayed now that the item
    * exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Handles the options menu; anything left unhandled, including the shuffle items whose handled
    * stays false, also goes to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.refresh: {
            // The scroll position is saved before expanding, so refreshList can return to the same
            // row once the new playlist arrives.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }

         case R.id.repeat_mode_all:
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

         case R.id.share: {
            String text = "";
            // With a track loaded in the service, the share text is its title (unless it is
            // no_track) plus the URI of a web link; otherwise the playlist's current item is
            // described, and an empty result falls back to naming the app.
            if (audioService != null && audioService.hasTrack()) {
               String npText = audioService.getTrackTitle();
               if (npText != null && npText.length() > 0
                     && !npText.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, npText);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isWebLink()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = buildNowPlayingText(playlist.getCurrentItem());
            }

            String shareText = text.length() == 0
                  ? getString(R.string.listening_to, AppNameUtils.getAppName(this, titleResId)) : text;

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);

            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         }

         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Checks the shuffle and repeat entries matching the stored modes each time the menu is shown;
    * an unlisted repeat mode checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu submenu = shuffleItem.getSubMenu();
         if (submenu != null) {
            MenuItem shuffleModeItem = submenu.findItem(
                  getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleModeItem != null) {
               shuffleModeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu submenu = repeatItem.getSubMenu();
         if (submenu != null) {
            int itemId;
            switch (getRepeatMode()) {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;

               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            MenuItem repeatModeItem = submenu.findItem(itemId);
            if (repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The playlist goes through the manager's static holder and is written to the JSON file; the
    * PLAYLIST_SAVED reply causes no action in the receiver.
    */
   private void savePlaylist() {
      Intent save = new Intent("com.renvovik.kambi.Audio316462.PlaylistManager.action.SAVE", null, this, Audio316462_PlaylistManager.class);
      save.putExtra("com.renvovik.kambi.PlaylistManager.extra.FILENAME", "Audio316462_playlist.json");
      Audio316462_PlaylistManager.setPlaylist(playlist);
      startService(save);
   }

   /**
    * Stores the first fully visible row, or 0 when none is, plus the playlist's play state and
    * current index; commit writes synchronously before returning.
    */
   private void savePlaylistPosition() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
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
    * The stored name wins, defaulting to OFF; a name that isn't a RepeatMode makes valueOf throw.
    * The playlist, service and OFF are consulted only when the preferences object is null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences("com.renvovik.kambi.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
    * Same lookup as getRepeatMode for shuffle, defaulting to SEQUENTIAL in the same shared
    * preferences file.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences("com.renvovik.kambi.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

   //
   // SharedPreferences keys
   //
   protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";

   /**
    * Applies the mode to the screen's playlist, reshuffling it for SHUFFLE, then to the service's
    * playlist, updates the icon, stores the mode and shows the toast when one is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
         // The rows are redrawn in the list's new order.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            //
            // If the playlists don't match we shuffle the service's
            // playlist too.
            //
            boolean needShuffle = true;
            if (playlist != null) {
               // The service's playlist is shuffled only when isSameContent reports content
               // different from ours, so an equal playlist is not reordered a second time.
               needShuffle = !servicePlaylist.isSameContent(playlist);
            }
            if (needShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(newMode);

      SharedPreferences prefs = getSharedPreferences("com.renvovik.kambi.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_PLAYLIST_MODE, newMode.name());
            editor.commit();
         }
      }

      // Menu selections pass null and the indicator buttons pass a message, so only button taps
      // show a toast.
      if (toastMessage != null) {
         if (toastMessage.length() > 0) {
            showToast(toastMessage);
         }
      }
   }

   /**
    * The service is updated first so playback follows the new mode right away, then the playlist,
    * icon and stored preference.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }

      updateRepeatIcon(newMode);

      SharedPreferences prefs = getSharedPreferences("com.renvovik.kambi.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, newMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null) {
         if (toastMessage.length() > 0) {
            showToast(toastMessage);
         }
      }
   }

   /**
    * Routes the music control taps; prev and next move the service only while it plays this
    * playlist, otherwise they just move the playlist's current index and redraw, without starting
    * playback.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Playback starts at the playlist's current index, or at 0 when there is no
               // playlist.
               playIntent.putExtra("com.renvovik.kambi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);
               startService(playIntent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceTrigger.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
    * statusText records the text even when the view is missing, so it can be saved, restored and
    * compared with the no_track text.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void setCurrentTimeText(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   private void setTotalTimeText(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   /**
    * Resets progress and elapsed time to 0:00 while keeping the bar's maximum.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   private void updateModeIcons() {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * SHUFFLE only recolors the indicator to active and keeps its current drawable; the other modes
    * restore the shuffle drawable in the inactive color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               Resources res = getResources();
               button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               res = getResources();
               button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * OFF uses the plain repeat drawable in the inactive color, ONE_TRACK the repeat-one drawable
    * in the active color, and ALL_TRACKS the plain drawable in the active color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (repeatMode) {
            case OFF: {
               Resources res = getResources();
               repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } break;

            case ONE_TRACK: {
               Resources res = getResources();
               repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } break;

            case ALL_TRACKS: {
               Resources res = getResources();
               repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
               // An ImageView holds one color filter, so this call replaces the primary-color
               // filter set on the line before.
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } break;

            default: {
               Resources res = getResources();
               repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } break;
         }
      }
   }

   /**
    * The bar is looked up again on every call, because onStop clears it; it is enabled only while
    * the service plays this screen's playlist.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               // The maximum is the service's duration, so progress and positions share the
               // service's units.
               seekBar.setMax(audioService.getDuration());
               // The title is taken from the service only when trackTitleView is null, as after
               // playTrack cleared it or after onStop.
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getTrackTitle());
               }

               int position = audioService.getPosition();
               // A position of -1 means the service has none yet, so the bar and time show the
               // start.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int total = audioService.getDuration();
               if (total != -1) {
                  setTotalTimeText(TimeFormat.format(total));
               } else {
                  setTotalTimeText("0:00");
               }
               // The one-second updater is posted only while playing; it reschedules itself and
               // stops once playback stops.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags act: they seek the service while it plays this playlist, and
                  // the time text follows the thumb either way.
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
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

            updatePlayPauseVisibility(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Every 1000 ms while playing it copies the service position to the bar and time, then posts
    * itself again; it ends once the service is not playing, and updateSeekBar starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Moves the playlist's current index, then starts the track through the service with
    * TRACK_INDEX; nothing starts without an adapter item or a service reference.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);

         Intent startPlayback = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         startPlayback.putExtra("com.renvovik.kambi.extra.TRACK_INDEX", index);
         startService(startPlayback);

         // Clearing the view makes updateSeekBar take the new title from the service.
         trackTitleView = null;

         if (!serviceBound) {
            serviceBindRequested = true;
            // A dropped binding is restored with the same play intent; on connection
            // playerConnection updates the seek bar.
            bindService(startPlayback, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }

   //
   // Moves the service to the newly loaded playlist, keeping the track
   // the service is currently on.
   //
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // The stored index is used only if in the new list it still points at the item the
               // service is actually playing. Otherwise the item is searched for: indexOf first,
               // then indexOfUri. That way a track whose metadata changed is still found by its
               // URI.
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
            // The new playlist takes the service's play state so the rows show it correctly after
            // the swap.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Saves the scroll row and play state each time the screen loses focus, so refreshList can
    * scroll back later.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaylistPosition();

      retainingInstance = false;
   }

   /**
    * On return from the background an expandable playlist is refreshed: expanded again when the
    * manager's status is EXPANDED, loaded when SAVED and older than a day.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio316462_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Codes 1 to 3 set the sound for the stored pendingTrackIndex when granted; the pending state
    * is cleared after every result, including codes passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Code 50 is the return from the write-settings screen; permission is checked again with
    * canWriteSettings rather than taken from resultCode, and a granted pending request goes on to
    * the storage check.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
               checkStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Writes the keys onCreate reads back; the scroll position of the info description is taken
    * only while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", shoutcastInfo);
      outState.putString("TrackInfoDescription", trackDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the player with a START intent unless a binding exists or is pending, binds the cache
    * service, registers the three receivers once each, and refreshes the seek bar; each step is
    * undone in onStop.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.renvovik.kambi.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.renvovik.kambi.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      Intent startCache = new Intent("com.renvovik.kambi.AudioCache.action.START", null, this, AudioCacheService.class);
      // The flag takes bindService's return, so a refused bind is never unbound in onStop.
      cacheServiceBound = bindService(startCache, cacheConnection, Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.renvovik.kambi.broadcast.STATE_CHANGED");
         filter.addAction("com.renvovik.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.renvovik.kambi.broadcast.POSITION_CHANGED");
         filter.addAction("com.renvovik.kambi.broadcast.TRACK_CHANGED");
         filter.addAction("com.renvovik.kambi.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.renvovik.kambi.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.renvovik.kambi.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.renvovik.kambi.Audio316462.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }

      updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache check before unbinding the services it uses, then unregisters the receivers registered
    * in onStart.
    */
   @Override
   protected void onStop() {
      super.onStop();

      //
      // Auto-save playlist
      //
      if (playlistExpandable && !Audio316462_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound || serviceBindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Cached views are dropped so later lookups find the current views.
      trackTitleView = null;
      seekBar = null;
      // The blinker stops with the screen; reconnecting to a paused service starts it again.
      stopBlinking();

      stopRefreshAnimation();
   }

   /**
    * Cancels a running track-info lookup and forgets its item and the service reference.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
   }

   /**
    * A primary color of -1 leaves the controls' background unchanged; selectedColor then colors
    * the controls, where -1 again means take it from the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int selectedColor) {
      if (primaryColor != -1) {
         toolbarColor = primaryColor;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyColorTheme(selectedColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Supplies audio_main, the layout whose views the findViewById calls in this screen look for.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio316462_activity_title);
   }

   /**
    * True for a non-null value that differs from lastBadHtml; e.g. with lastBadHtml null, any
    * non-null URI counts as changed.
    */
   private boolean isHtmlChanged(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   //
   // Fills the track info fields for a live stream.
   //
   private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
      if (info != null && info != ShoutcastInfo.empty()) {
         String newline = System.getProperty("line.separator");
         if (info.getSongTitle().length() > 0) {
            trackTitle = item.title + newline + newline + info.getSongTitle();
         } else {
            trackTitle = item.title;
         }
         shoutcastInfo = new StringBuilder()
               .append(info.online != 0 ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline)).append(newline)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
               .toString();
      } else {
         trackTitle = item.title;
         shoutcastInfo = "";
      }
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = item.description;
   }

   /**
    * Clears the finished lookup, then on the handler's thread replaces the progress dialog with
    * the info dialog, filled from item and info and scrolled to the top.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      trackInfoTask = null;
      pendingInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               setShoutcastTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isHtmlChanged(item.uri);
            }
         });
      }
   }

   //
   // The lookup has ended: the screen may sleep again, and the finished task and its item are
   // forgotten, so a recreation doesn't start the lookup again.
   //
   void cancelWakeLock() {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      trackInfoTask = null;
      pendingInfoItem = null;
   }

   //
   // Keeps the screen on while the info dialog shows, until cancelWakeLock.
   //
   void preventSleep() {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   //
   // Trims the description for the dialog, which starts scrolled to the top.
   //
   void tweakTrackDescription() {
      trackDescription = trackDescription != null ? trackDescription.trim() : "";
      trackInfoScrollY = 0;
   }

   /**
    * Two managed dialogs: 2 shows track info, 3 is the progress dialog for a running lookup. Both
    * buttons of dialog 2 clear showingTrackInfo and the screen-on flag.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            // trackInfoView keeps this content view, which onPrepareDialog fills and
            // onSaveInstanceState reads for the scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  showingTrackInfo = false;
                  cancelWakeLock();
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
                  cancelWakeLock();
               }
            }).create();
            break;

         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress stops the lookup and removes dialog 3, so the next request
            // builds a fresh one; with no task running it only closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Dialog 2 shows each section, with its heading, line and text together, only when its text is
    * non-empty. Dialog 3 starts the lookup for pendingInfoItem, also when the system shows it
    * again after recreation.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               if (trackTitle != null && trackTitle.length() > 0) {
                  titleView.setText(trackTitle);
               } else {
                  titleView.setText(getString(R.string.track_has_no_title));
               }
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.VISIBLE);
               }
               if (artistTextView != null) {
                  artistTextView.setText(trackArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.GONE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.GONE);
               }
               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(View.VISIBLE);
               }
               if (albumTextView != null) {
                  albumTextView.setText(trackAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.GONE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(View.GONE);
               }
               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(View.VISIBLE);
               }
               if (yearTextView != null) {
                  yearTextView.setText(trackYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.GONE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(View.GONE);
               }
               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.VISIBLE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(shoutcastInfo);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.GONE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.VISIBLE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setText(trackDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the scroll is restored after the new text has been laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.GONE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.GONE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         final AudioItem item = pendingInfoItem;
         if (item != null) {
            // Live streams fetch station metadata when isHtmlChanged says the URI differs from
            // lastBadHtml; otherwise the dialog opens at once with empty station info.
            if (item.type.isLive()) {
               if (isHtmlChanged(item.uri)) {
                  pendingInfoItem = item;
                  MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio316462DownloadListener(this, item));
                  trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.uri});
               } else {
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            } else {
               pendingInfoItem = item;
               TrackInfoCallback listener = new Audio316462TrackInfoCallback(this, item);
               if (item.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                  trackInfoTask = assetTask;
                  try {
                     String fileName = item.uri;
                     String folder = playlist.folder;
                     // E.g. folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty
                     // folder opens "a.mp3". openFd throws for a missing asset, and for a
                     // compressed one.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  } catch (IOException ioex) {
                     // A failed open clears the lookup and posts the runnable built from this
                     // activity and item, so no task is left running.
                     ioex.printStackTrace();
                     trackInfoTask = null;
                     pendingInfoItem = null;
                     if (handler != null) {
                        handler.post(new Audio316462NoTrackInfoRunnable(this, item));
                     }
                  }
               } else {
                  FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(listener);
                  trackInfoTask = fileTrackInfoTask;
                  fileTrackInfoTask.execute(new String[]{item.uri});
               }
            }
         } else if (handler != null) {
            // Without an item there is nothing to look up; the progress dialog is removed in a
            // posted task, after this prepare call returns.
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
               }
            });
         }
      }
   }
}
