/*
 * Runs the playback tests once for each of three screens on a fresh ScreenHost, with a live
 * AudioService behind the screen. Each action helper clicks a view, taps a row, picks an options
 * item or drags the seek bar, then advances the main looper and runs the services the screen
 * started, so the service and the screen agree before anything is checked. Checks read the
 * service's state, the texts and icons the screen shows, the row icons, and the shared preferences
 * where repeat and shuffle modes are stored by name. Time passes only through idle, so positions
 * and shown times follow the seconds a test lets pass.
 */
package com.renvovik.kambi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// Jobs 2, 3, 4 and 9 on each screen: play, seek, shuffle and repeat, stop and go to current track
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {

    /**
     * Each run is named by the screen's class name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio316459"}, {"Audio316462"}, {"Audio316465"}});
    }

    private final Class<? extends Activity> cls;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenPlaybackTest(String screen) throws Exception {
        // The screen class is resolved once in the constructor; the host and the screen are
        // created anew before each test.
        cls = Class.forName("com.renvovik.kambi." + screen).asSubclass(Activity.class);
    }

    @Before
    public void open() throws Exception {
        // A new host per test means new services, so no playback state carries over between tests.
        host = new ScreenHost();
        controller = host.launch(cls);
        screen = controller.get();
    }

    private void idle(int seconds) throws Exception {
        // Moves the main looper clock on by the given seconds, then runs any services started
        // meanwhile; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.runServices();
    }

    private void tap(int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle(0);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle(0);
    }

    private void menu(int id) throws Exception {
        // Goes through onOptionsItemSelected with the toolbar's own menu item, as the toolbar is
        // the screen's action bar.
        screen.onOptionsItemSelected(ScreenHost.toolbar(screen).getMenu().findItem(id));
        idle(0);
    }

    private String text(int id) {
        return ScreenHost.text(screen.getWindow().getDecorView(), id);
    }

    private String title(int row) {
        return ScreenHost.rows(screen).get(row);
    }

    // The drawable's resource, 0 for none
    private static int icon(Drawable drawable) {
        // Robolectric records the resource id each drawable was created from; that id is compared
        // against R.drawable values.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    // The state icon the row on screen shows
    private int rowIcon(int row) {
        // Reads the row view as shown, not a freshly bound copy, so it shows the icon the screen
        // last gave that row.
        View shown = ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView;
        return icon(((ImageView) shown.findViewById(R.id.row_state)).getDrawable());
    }

    private String pref(String key) {
        // The modes are read from one preference file named after AudioActivity, used by every
        // screen here.
        return screen.getSharedPreferences("com.renvovik.kambi.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private void assertPlaying(int row) {
        // Playing means the service plays, both the service and the screen's header give the row's
        // title, and the row shows the play icon.
        assertTrue(host.audioService.isPlaying());
        assertEquals(title(row), host.audioService.getTrackTitle());
        assertEquals(title(row), text(R.id.track_title));
        assertEquals(R.drawable.ic_play, rowIcon(row));
    }

    private ImageView view(int id) {
        return (ImageView) screen.findViewById(id);
    }

    // A user's drag of the seek bar's thumb to ms
    private void drag(int ms) throws Exception {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's listener is fetched by reflection and called around a progress change
        // flagged as coming from the user, as a finger drag does; setProgress alone would not
        // count as the user's.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(seekBar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(seekBar);
        ReflectionHelpers.callInstanceMethod(seekBar, "setProgressInternal", ClassParameter.from(int.class, ms),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        listener.onStopTrackingTouch(seekBar);
        idle(0);
    }

    @Test
    public void playsTappedRowsAndTheControlsWork() throws Exception {
        // Play with nothing chosen starts row 0.
        click(R.id.play);  // the first track, an asset
        assertPlaying(0);
        tap(1);  // a remote file
        assertPlaying(1);
        // Every file track's media info lasts 60000 ms, shown as "1:00".
        assertEquals("1:00", text(R.id.time_total));
        idle(3);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // After three seconds the bar is held only to a lower bound of 2000, while the time text
        // must read exactly "0:03".
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(R.drawable.ic_pause, rowIcon(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Five seconds pass while paused; the resumed position between 3000 and 4000 shows that
        // paused time does not count.
        idle(5);
        click(R.id.play);
        assertPlaying(1);
        int position = host.audioService.getPosition();
        assertTrue(position >= 3000 && position < 4000);  // resumed where it paused

        // From row 1, next goes to row 2; two steps back return to row 0, and row 2 loses its
        // icon.
        click(R.id.next);  // the live stream
        assertPlaying(2);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0);
        assertEquals(0, rowIcon(2));
    }

    // The paused time blinks while the screen shows, not once it is stopped, and again when it
    // is started
    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsStarted() throws Exception {
        tap(1);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop();
        // The visibility at the moment the screen stops is the reference; it must not change over
        // three half-second steps.
        int stopped = time.getVisibility();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(stopped, time.getVisibility());
        }
        controller.start().resume();
        idle(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Once the screen is started again, a single half second is enough for the blink to change
        // it.
        assertNotEquals(stopped, time.getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tap(1);
        drag(30000);
        // The seek lands exactly on the dragged 30000 ms, and two more seconds of playback show
        // "0:32".
        assertEquals(30000, host.audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        idle(2);
        assertEquals("0:32", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreStoredSurviveARestartAndDecideTheNextTrack() throws Exception {
        // From the default OFF, one tap turns repeat to ONE_TRACK, stored as the enum name.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(view(R.id.indicator_repeat).getDrawable()));
        // The shuffle indicator's filter before any change stands for the sequential look it must
        // come back to.
        ColorFilter sequential = view(R.id.indicator_shuffle).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertNotEquals(sequential, view(R.id.indicator_shuffle).getColorFilter());
        // The options submenu sets a mode directly, and the indicators follow it.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(view(R.id.indicator_repeat).getDrawable()));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(sequential, view(R.id.indicator_shuffle).getColorFilter());
        menu(R.id.shuffle_mode_on);
        ColorFilter shuffled = view(R.id.indicator_shuffle).getColorFilter();
        menu(R.id.repeat_mode_single);

        // Destroying and launching again shows that the modes come back from the stored
        // preferences, both on the indicators and as checked menu items.
        controller.pause().stop().destroy();
        controller = host.launch(cls);
        screen = controller.get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(view(R.id.indicator_repeat).getDrawable()));
        assertEquals(shuffled, view(R.id.indicator_shuffle).getColorFilter());
        Menu options = ScreenHost.toolbar(screen).getMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());

        // Repeating one track plays it again when it ends
        tap(1);
        // Sixty-one seconds run past the 60-second track, and with ONE_TRACK repeat the same row
        // is playing again.
        idle(61);
        assertPlaying(1);
    }

    // Shuffled, the rows show the new order, so a tapped row plays its own track; refreshed,
    // the list is back in order and that track is still its current one
    @Test
    public void aShuffledRowPlaysItsTrackWhichStaysCurrentThroughARefresh() throws Exception {
        List<String> ordered = ScreenHost.rows(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        int row = -1;
        // Shuffles again until some row on screen differs from the original order, since one
        // shuffle can leave every visible row where it was.
        while (row == -1) {
            menu(R.id.shuffle_mode_on);
            for (int i = 0; i < list.getChildCount() && row == -1; i++) {
                if (!ordered.get(i).equals(title(i))) row = i;
            }
        }
        // The title is read from the row's view as shown, so the check proves the tap follows the
        // shuffled order.
        String tapped = ScreenHost.text(list.findViewHolderForAdapterPosition(row).itemView, R.id.row_title);
        tap(row);
        assertEquals(tapped, host.audioService.getTrackTitle());

        menu(R.id.refresh);
        // The refresh puts the rows back in order while the service's current item stays the
        // tapped track.
        assertEquals(ordered, ScreenHost.rows(screen));
        assertEquals(tapped, host.audioService.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void optionsMenuStopsAndGoesToTheCurrentTrack() throws Exception {
        tap(1);
        menu(R.id.stop);
        // After stop the row has no icon, the time reads "0:00" and play is offered again.
        assertTrue(host.audioService.isStopped());
        assertEquals(0, rowIcon(1));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        menu(R.id.goto_current_track);
        // With playback stopped, going to the current track only shows a toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with its toast; the submenu
    // sets a mode directly, and the next tap goes on from there
    @Test
    public void repeatCyclesAndTheMenuSetsModesDirectly() throws Exception {
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Three taps starting from OFF visit ONE_TRACK, ALL_TRACKS and OFF again, each with its
        // toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], pref("REPEAT_MODE"));
        }
        // After the menu sets ALL_TRACKS, the next tap goes on to OFF, as in the cycle.
        menu(R.id.repeat_mode_all);
        click(R.id.indicator_repeat);
        assertEquals("OFF", pref("REPEAT_MODE"));
        menu(R.id.shuffle_mode_on);
        // Shuffle set on by the menu is turned off again by one tap on its indicator.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    // While the service plays another screen's list, this screen neither seeks it nor steers it
    // with next, and shows none of its rows playing
    @Test
    public void anotherScreensListIsLeftPlaying() throws Exception {
        controller.pause().stop().destroy();
        // The other screen is Audio316462 unless this one is it already, in which case Audio316459
        // is used, so the two always differ.
        Class<? extends Activity> other = cls == Audio316459.class ? Audio316462.class : Audio316459.class;
        screen = host.launch(other).get();
        tap(1);
        String playing = host.audioService.getTrackTitle();
        // Launched again while the service still plays the other screen's row 1.
        screen = host.launch(cls).get();
        // The seek bar is disabled, next leaves the playing title alone, play stays offered, and
        // row 0 shows no state icon.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        click(R.id.next);
        assertEquals(playing, host.audioService.getTrackTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(0, rowIcon(0));
    }
}
