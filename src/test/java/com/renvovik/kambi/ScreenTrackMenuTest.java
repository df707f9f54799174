/*
 * Drives each of three screens, named by the test parameter, through its long-press and options
 * menus, and checks what the track-info, share and set-as-sound entries do. Each test launches the
 * screen through ScreenHost with AsyncTask work held in a list, so a test can look at the progress
 * dialog before lookUp runs that work and delivers its results on the main looper. The menu
 * helpers long-press a RecyclerView row, read the entries of the latest AlertDialog, click one by
 * its string resource, then idle the main looper so posted work happens. The permission tests set
 * what is granted with allow, confirm the screen's explanation with agree, and feed the system's
 * result back with answer, in that order.
 */
package com.renvovik.kambi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Jobs 5, 6 and 7 on each screen: track info, share, set as a sound, from the long-press and options menus
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackMenuTest {

    /**
     * The name pattern "{0}" makes each run carry its screen's class name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is a simple class name in com.renvovik.kambi, loaded by reflection in launch;
        // asSubclass throws there if the class is not an Activity.
        return Arrays.asList(new Object[][] {{"Audio316459"}, {"Audio316462"}, {"Audio316465"}});
    }

    /**
     * The one storage permission the screens ask for before saving a sound; element 0 also keys
     * the rationale flag, and the whole array is compared with the requested names.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final String screen;  // its rows: 0 an asset, 1 a remote file, 2 the live stream
    private final List<Runnable> background = new ArrayList<>();  // the lookups' work, run when the test says
    /**
     * Launches screens, runs the services they start and gives access to the application's shadow.
     */
    private ScreenHost host;
    /**
     * Kept so shareTextForms can take the screen through pause, stop and destroy.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Reassigned when shareTextForms relaunches the screen, so later helpers act on the new
     * instance.
     */
    private Activity activity;

    public ScreenTrackMenuTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        // Every paused AsyncTask's work goes into background instead of running, so nothing runs
        // until lookUp drains it; this is set before the screen can start any task.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Mounted storage lets set-as-sound get past the storage check; setAsSoundRefusalsToast
        // removes it to test the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenHost();
        // Builds the full class name from the parameter, for example "Audio316459" becomes
        // com.renvovik.kambi.Audio316459.
        controller = host.launch(Class.forName("com.renvovik.kambi." + screen).asSubclass(Activity.class));
        activity = controller.get();
    }

    private View row(int index) {
        // getChildAt indexes the currently attached views, so this relies on rows 0 to 2 being
        // laid out in order from the top.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    // Long-presses the row: the context menu the screen built
    private AlertDialog menu(int row) {
        row(row).performLongClick();
        // The latest platform AlertDialog is taken to be the context menu the long-press just
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> entries = new ArrayList<>();
        // Each adapter item's toString is the shown text, which pick matches against resource
        // strings.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            entries.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return entries;
    }

    private void pick(AlertDialog menu, int entry) {
        // indexOf gives -1 for an entry the menu lacks, so callers must name an entry the menu
        // shows.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(activity.getString(entry)));
        // Idles so the dialogs, toasts and intents the choice posts exist before the test checks.
        idle();
    }

    private void pick(int row, int entry) {
        pick(menu(row), entry);
    }

    private void idle() {
        // Runs what is queued on the main looper; with the paused looper nothing posted runs
        // otherwise.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The screen's tracks as its resources give them: "files", "titles", "descriptions"
    private String[] tracks(String kind) {
        // Looks up an array named screen + "_track_" + kind, for example
        // "Audio316459_track_titles"; its indices match the row indices used by the tests.
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_" + kind, "array", activity.getPackageName()));
    }

    // Runs the lookup's background work, then what it posted
    private void lookUp() {
        while (!background.isEmpty()) background.remove(0).run();
        // The background work posts its results to the main thread, so idling afterwards is what
        // delivers them to the screen.
        idle();
    }

    // The showing dialog of that id: 3 progress, 2 info (Robolectric's removeDialog only forgets it)
    private Dialog dialog(int id) {
        Dialog dialog = shadowOf(activity).getDialogById(id);
        // getDialogById keeps a dialog after it closes, so isShowing decides whether it counts;
        // closed dialogs give null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    // A field of the info dialog, null when hidden
    private String field(int id) {
        // Dialog 2 must be showing, otherwise dialog(2) is null and this throws.
        View view = dialog(2).findViewById(id);
        // A view that is present but hidden gives null, which lets the assertions tell hidden
        // fields from empty ones.
        return view.isShown() ? ScreenHost.text(view.getRootView(), id) : null;
    }

    @Test
    public void trackInfoShowsStationStatisticsOrTagsWithTitleAndDescription() throws Exception {
        // Row 2 is the live stream.
        pick(2, R.string.audio_context_menu_track_info);
        // The progress dialog is up at once, while the lookup still waits in background.
        assertTrue(dialog(3) instanceof ProgressDialog);
        lookUp();
        assertNull(dialog(3));
        // The title field joins the track title and the station's current song with a blank line.
        assertEquals("Kambi Radio Live\n\nKambi Radio - Morning Show", field(R.id.title_text));
        // Listener counts vary with the live connections, so the regex accepts any digits there
        // and fixes only the settings-driven lines.
        assertTrue(field(R.id.shoutcast_text).matches("Station online\nListeners: \\d+ \\(\\d+ unique\\)\n"
                + "Peak listeners: \\d+\nMax listeners: 32\nBitrate: 128 kbps"));
        // The live stream hides the artist field and shows its description from the resources.
        assertEquals(Arrays.asList(null, tracks("descriptions")[2]), Arrays.asList(field(R.id.artist_text), field(R.id.description_text)));
        // Closed before the next pick, since dialog(2) would otherwise still find this one
        // showing.
        dialog(2).cancel();
        // Android prepares a managed dialog at every show, Robolectric only when it creates it
        activity.removeDialog(2);

        // An asset's tags, then a remote file's
        AssetFileDescriptor fd = activity.getAssets().openFd("intro.mp3");
        // Keyed by the asset's descriptor, start offset and length, the same way TrackInfoTest
        // keys the asset it hands to AssetMetadataTask.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Renvovik");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Kambi");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2015");
        // The remote file is keyed by its URL from the files array and gets only a year, so its
        // artist stays unset.
        ShadowMediaMetadataRetriever.addMetadata(tracks("files")[1], METADATA_KEY_YEAR, "2016");
        // Row 0 is the asset.
        pick(0, R.string.audio_context_menu_track_info);
        lookUp();
        // Files hide the station statistics field, so it reads null here.
        assertEquals(Arrays.asList(tracks("titles")[0], "Renvovik", "Kambi", "2015", null, tracks("descriptions")[0]),
                Arrays.asList(field(R.id.title_text), field(R.id.artist_text), field(R.id.album_text), field(R.id.year_text),
                        field(R.id.shoutcast_text), field(R.id.description_text)));
        dialog(2).cancel();
        // Forgets dialog 2 so the next show creates and prepares it again with the new track's
        // values.
        activity.removeDialog(2);
        // Row 1 is the remote file.
        pick(1, R.string.audio_context_menu_track_info);
        lookUp();
        // Only the year was tagged, so the artist field is hidden.
        assertEquals(Arrays.asList(tracks("titles")[1], null, "2016", tracks("descriptions")[1]),
                Arrays.asList(field(R.id.title_text), field(R.id.artist_text), field(R.id.year_text), field(R.id.description_text)));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() {
        // Starts the live stream lookup, whose work waits in background.
        pick(2, R.string.audio_context_menu_track_info);
        // Cancelling the progress dialog happens before the work has run.
        dialog(3).cancel();
        idle();
        // The work still runs afterwards, and the result it posts must not open the info dialog.
        lookUp();
        assertNull(dialog(2));
    }

    private void assertShared(String text) {
        // getNextStartedActivity consumes the intent, so successive calls check successive shares
        // in order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", text),
                Arrays.asList(sent.getAction(), sent.getType(), sent.getStringExtra(Intent.EXTRA_TEXT)));
    }

    private void shareFromOptionsMenu() {
        // Calls onOptionsItemSelected directly with the toolbar's share item instead of clicking
        // it.
        activity.onOptionsItemSelected(ScreenHost.toolbar(activity).getMenu().findItem(R.id.share));
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        // Sharing from row 1's menu names that row's title followed by its file URL.
        pick(1, R.string.audio_context_menu_share);
        assertShared("Listening to " + tracks("titles")[1] + " " + tracks("files")[1]);
        // Clicking row 0 starts playback; running the services makes the asset the current track.
        row(0).performClick();
        host.runServices();
        shareFromOptionsMenu();
        // The asset's share text has the title and no URL.
        assertShared("Listening to " + tracks("titles")[0]);
    }

    @Test
    public void shareTextForms() throws Exception {
        // Nothing current: the app's name
        shareFromOptionsMenu();
        // With nothing current, the text uses the app's name.
        assertShared("Listening to Kambi");

        // A saved list's tags join the title
        controller.pause().stop().destroy();
        host.runServices();
        // The playlist is stored as screen + "_playlist.json" in the app's files.
        File saved = activity.getFileStreamPath(screen + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Item 1 matches row 1 and gets artist and year fields the screen should read back.
        json.getJSONArray("items").getJSONObject(1).put("artist", "Renvovik").put("year", "2016");
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        // The relaunched screen loads the edited playlist.
        activity = host.launch(activity.getClass()).get();
        pick(1, R.string.audio_context_menu_share);
        // Tags go in parentheses, comma-separated, between the title and the URL.
        assertShared("Listening to " + tracks("titles")[1] + " (Renvovik, 2016) " + tracks("files")[1]);

        // The live stream playing: its title and URL
        row(2).performClick();
        host.runServices();
        shareFromOptionsMenu();
        // The stream's share text is its title, then ScreenHost.STATION followed by "stream".
        assertShared("Listening to Kambi Radio Live " + ScreenHost.STATION + "stream");
    }

    // What the user lets the app do in Android's settings and permission dialogs
    private void allow(boolean writeSettings, boolean storage) {
        // Write settings is an app op rather than a runtime permission, so it is set as this uid
        // and package's mode; MODE_ERRORED refuses it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            // Storage is a runtime permission, granted or denied on the application's shadow.
            shadowOf(host.app).grantPermissions(STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(STORAGE);
        }
    }

    // The screen's dialog tells why it asks; the user agrees
    private void agree(int message) {
        // The explanation is a support-library AlertDialog, which ShadowAlertDialog does not
        // track, hence getLatestDialog and the cast.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message text identifies which reason the screen gave.
        assertEquals(activity.getString(message), ScreenHost.text(ask.getWindow().getDecorView(), android.R.id.message));
        // The positive button agrees; idling lets the screen start its next request.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The system screen the app opened answers; Android's permission dialog with these results
    private Intent answer(int resultCode, int... permissionResults) {
        // The activity started for result is either the write-settings screen or the permission
        // request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The copy keeps the request's permission names and adds the results beside them, so the
        // screen's permission callback sees names paired with results.
        shadowOf(activity).receiveResult(request, resultCode,
                new Intent(request).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, permissionResults));
        // Returned so the caller can check its action or requested names.
        return request;
    }

    @Test
    public void setAsAlarmThroughThePermissionDialogs() throws Exception {
        // As in SetRingtoneServiceTest: Robolectric's MediaStore stand-in refuses DATA paths
        ShadowContentResolver.registerProviderInternal("media", null);
        // Both refused, so the screen must ask for each in turn.
        allow(false, false);
        // Row 0 is the asset.
        pick(0, R.string.audio_context_menu_alarm_sound);
        // Write settings is asked for first.
        agree(R.string.write_settings_permission_request);
        // Granted before the answer arrives, so the screen finds it allowed when it checks on
        // return.
        allow(true, false);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, answer(Activity.RESULT_OK).getAction());
        // Storage likewise granted before Android's result comes back.
        allow(true, true);
        // The request names only the storage permission.
        assertArrayEquals(STORAGE, answer(Activity.RESULT_OK, PackageManager.PERMISSION_GRANTED)
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Runs SetRingtoneService, which the screen started after both grants.
        host.runServices();
        // The asset is copied under its own name into the public Alarms folder.
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "intro.mp3");
        assertTrue(alarm.length() > 0);
        // The default alarm is the MediaStore content URI for that path with row id 1, the insert
        // the service made.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(alarm.getPath()) + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void setAsSoundRefusalsToast() {
        // Both allowed, so only the refusal conditions are tested.
        allow(true, true);
        // The live stream is refused before any permission question.
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // Without a phone the ringtone isn't offered, and is refused if the phone goes while the menu is open
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A menu built while there is no phone leaves out the ringtone entry.
        assertFalse(entries(menu(0)).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // This menu is built while a phone exists, so it offers the ringtone.
        AlertDialog menu = menu(0);
        // The phone goes after the menu is open, so the refusal must come from the check made at
        // pick time.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, R.string.audio_context_menu_ringtone);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

        // Removed storage refuses saving the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage to save the alarm sound to.", ShadowToast.getTextOfLatestToast());
        // No refusal started the service; getNextStartedService would have consumed one.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void refusedPermissionsSetNothingAndTheStorageReasonAsksAgain() {
        // Write settings not granted in the system screen: the request ends there
        allow(false, false);
        pick(1, R.string.audio_context_menu_notification_sound);
        agree(R.string.write_settings_permission_request);
        // The settings screen answers RESULT_CANCELED and write settings stays refused.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, answer(Activity.RESULT_CANCELED).getAction());
        // No storage request followed, so the request ended at the settings screen.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Storage: the reason first, then Android's request; refused, then granted
        allow(true, false);
        // With the rationale flag set, the screen shows its storage reason before each request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // First denied, then granted; each round starts again from the row's menu.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            pick(1, R.string.audio_context_menu_notification_sound);
            agree(R.string.file_save_permission_request);
            answer(Activity.RESULT_OK, result);
        }
        // Only the granted round started the service, so there is exactly one start.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertNull(shadowOf(host.app).getNextStartedService());
        // The service gets row 1's AudioItem, whose uri is that row's file URL.
        assertEquals(tracks("files")[1], ((AudioItem) set.getParcelableExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_ITEM")).uri);
        // The notification entry passes TYPE_NOTIFICATION; the default 0 would show a missing
        // extra.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.renvovik.kambi.SetRingtoneService.RINGTONE_TYPE", 0));
    }
}
