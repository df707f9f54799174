/*
 * Checks AudioService's playback against Robolectric's ShadowMediaPlayer, using the service that
 * ScreenHost binds and a playlist built from Audio316459's resource arrays. Commands go in through
 * onStartCommand with the action strings the service itself reports. The main looper is advanced
 * by hand, so player events and position updates happen only when a test idles. Outcomes are read
 * from the service's getters, the playlist's state and the broadcasts the application recorded.
 */
package com.renvovik.kambi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Bound as the screens bind it, with the media of the screens' tracks
        service = new ScreenHost().audioService;
        // Audio316459's asset, remote file, live stream and its station playlist's two files
        playlist = new Playlist.PlaylistBuilder(context).withResources(context, R.array.Audio316459_track_files,
                R.array.Audio316459_track_titles, R.array.Audio316459_track_descriptions, R.array.Audio316459_track_types).build();
        // The start index is set and autostart turned off, so the first STATE_CHANGED a test sees
        // comes from its own play command.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    private void command(String action, int trackIndex) {
        // The tests pass -1 as TRACK_INDEX with commands that act on the current track.
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra("com.renvovik.kambi.extra.TRACK_INDEX", trackIndex), 0, 1);
        // Idling zero milliseconds runs only what is already due, such as the player's prepare
        // callback, without moving the clock.
        idle(0);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The given extra of every broadcast sent with the given action
    private List<Object> sent(String action, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (intent.getAction().equals("com.renvovik.kambi.broadcast." + action)) {
                // A broadcast without extras counts as null, so the list keeps one entry per
                // matching broadcast.
                values.add(intent.getExtras() == null ? null : intent.getExtras().get("com.renvovik.kambi.extra." + extra));
            }
        }
        return values;
    }

    private Object last(List<Object> values) {
        // Throws IndexOutOfBoundsException when no broadcast matched.
        return values.get(values.size() - 1);
    }

    @Test
    public void playsTheTrackItIsToldAndReportsIt() {
        assertSame(playlist, service.getPlaylist());
        // Index 1 is Sunrise, a remote track, which the service reports as streaming.
        command(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        // TRACK_CHANGED is checked by count only; its STATE extra is not compared.
        assertEquals(1, sent("TRACK_CHANGED", "STATE").size());
        assertEquals(Arrays.asList("Sunrise"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.hasTrack() && service.isPlaying() && service.isStreaming());
        assertEquals("Sunrise", service.getTrackTitle());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The duration matches the length ScreenHost gives the media of the screens' tracks.
        assertEquals(ScreenHost.TRACK_MS, service.getDuration());

        // Seeking to 1000 and then idling 600 ms gives 1600, while the newest POSITION_CHANGED
        // holds 1500, behind what the player reports.
        service.seekTo(1000);
        idle(600);
        assertEquals(1600, service.getPosition());
        assertEquals(1500, last(sent("POSITION_CHANGED", "SEEK_POSITION")));
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Index 0 is the asset track, which is not streaming.
        assertFalse(service.isStreaming());
        idle(1000);

        command(service.getPauseAction(), -1);
        idle(1000);
        assertTrue(service.isPaused());
        // The position holds at 1000 through a second of pause.
        assertEquals(1000, service.getPosition());

        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getPosition());
        // Resuming sends no second Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), sent("STATE_CHANGED", "STATE"));

        command(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("Sunrise", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());

        command(service.getPrevAction(), -1);
        assertEquals("Morning Intro", service.getTrackTitle());
        assertEquals(0, playlist.getCurrentIndex());

        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop, position and duration both read -1 and there is no track.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void playsAFileTheCacheAnnouncesWithAutoplay() {
        // The cached path gets 2 seconds of media so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/one.mp3"), new MediaInfo(2000, 0));
        // Both announcements must be handled alike.
        for (String announcement : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE"}) {
            Intent intent = new Intent("com.renvovik.kambi.AudioCache.broadcast." + announcement)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.renvovik.kambi.extra.FROM_URI", playlist.getItem(1).uri)
                    .putExtra("com.renvovik.kambi.extra.TO_PATH", "/cache/one.mp3");
            // Without AUTOPLAY the announcement leaves the service stopped.
            context.sendBroadcast(intent.putExtra("com.renvovik.kambi.extra.AUTOPLAY", false));
            idle(0);
            assertTrue(service.isStopped());

            context.sendBroadcast(intent.putExtra("com.renvovik.kambi.extra.AUTOPLAY", true));
            idle(0);
            assertTrue(service.isPlaying());
            // Playing from the local path is not streaming, and the current index moves to the
            // announced track.
            assertFalse(service.isStreaming());
            assertEquals(1, playlist.getCurrentIndex());
            // Stopped again, so the second announcement starts from the same state.
            command(service.getStopAction(), -1);
        }
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // 100 ms past the track's length, so the completion is due.
        final int end = ScreenHost.TRACK_MS + 100;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        command(service.getPlayAction(), 1);
        idle(end);
        // ONE_TRACK replays index 1: the index holds and a second TRACK_CHANGED is sent.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2, sent("TRACK_CHANGED", "STATE").size());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 4, to 0 and keeps playing.
        command(service.getPlayAction(), 4);
        idle(end);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, the end of track 3 moves on to 4, and the end of 4, the last track, stops
        // playback with the index left at 4.
        command(service.getPlayAction(), 3);
        idle(end);
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(end);
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotPlayGivesErrorAndStopped() {
        // An IOException registered for that uri makes the play command fail at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("refused"));
        command(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last(sent("STATE_CHANGED", "STATE")));
        // The error message names the track's title.
        assertEquals(Arrays.asList("Unable to play Sunrise"), sent("ERROR", "ERROR_MESSAGE"));

        // A stream that fails while playing ends the same way
        MediaInfo failing = new MediaInfo(2000, 0);
        // The error fires 500 ms into playback, so idling 600 ms passes it.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(2).uri), failing);
        command(service.getPlayAction(), 2);
        idle(600);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertEquals("Unable to play Kambi Radio Live", last(sent("ERROR", "ERROR_MESSAGE")));
    }
}
