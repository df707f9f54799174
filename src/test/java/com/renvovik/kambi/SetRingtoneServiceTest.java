/*
 * Runs SetRingtoneService directly on an intent like the one the screens send, then checks the
 * copied file, the MediaStore insert and the default sound it sets, or the error broadcast.
 * setSound builds the intent from an AudioItem, a null folder and a ringtone type, runs
 * handleIntent on the test thread and returns the last broadcast action. assertSet then compares
 * the saved file with its source byte for byte and reads the first recorded insert. The remote
 * case needs the radio station on port 8000 running first.
 */
package com.renvovik.kambi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvovik.kambi.stubs.RadioStation;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Its shadow records the broadcasts the service sends and the content inserts it makes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Runs the service as the screens start it; returns the action it broadcast
    private String setSound(String uri, AudioItem.TrackType trackType, int type) {
        // The app targets 28, whose MediaStore takes a DATA path; Robolectric's FakeMediaProvider
        // acts for scoped storage and refuses it, so inserts are only recorded
        ShadowContentResolver.registerProviderInternal("media", null);
        // Only the track type and uri vary between tests.
        final AudioItem item = new AudioItem(trackType, uri, "Track", "");
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_ITEM", item);
        // The cast makes Java pick the String overload of putExtra for the null value.
        intent.putExtra("com.renvovik.kambi.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.renvovik.kambi.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so it has finished when this
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the service's result; any earlier ones are ignored.
        return sent.get(sent.size() - 1).getAction();
    }

    // The file holds the source, and the default sound is the MediaStore row made for that file
    private void assertSet(String dir, String name, File source, String flag, int type) throws Exception {
        // The expected copy lives in the public folder for the sound's type, under the track's
        // file name.
        final File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(file.toPath()));
        // The first recorded insert is taken as the service's row.
        final ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The flag column, such as IS_RINGTONE or IS_ALARM, must be set true.
        assertTrue(row.getAsBoolean(flag));
        // Row id 1 is the one the recorded insert stands for, so the default sound must point at
        // it.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()) + "/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, type).toString());
    }

    @Test
    public void assetBecomesRingtone() throws Exception {
        // The asset is read from the app's assets by name; the expected bytes come from
        // src/main/assets relative to the working folder.
        assertEquals("com.renvovik.kambi.SetRingtoneService.RINGTONE_SET",
                setSound("intro.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_RINGTONE));
        assertSet(Environment.DIRECTORY_RINGTONES, "intro.mp3", new File("src/main/assets/intro.mp3"),
                MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void remoteFileBecomesAlarm() throws Exception {
        // The download needs the station running; startDefault starts it once per JVM.
        RadioStation.startDefault();
        assertEquals("com.renvovik.kambi.SetRingtoneService.RINGTONE_SET",
                setSound("http://localhost:8000/one.mp3", AudioItem.TrackType.REMOTE, RingtoneManager.TYPE_ALARM));
        // Compared with the file the station serves from its folder.
        assertSet(Environment.DIRECTORY_ALARMS, "one.mp3", new File("stubs/station/one.mp3"),
                MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void unreadableTrackIsError() {
        // A missing asset gives the ERROR action.
        assertEquals("com.renvovik.kambi.SetRingtoneService.ERROR",
                setSound("missing.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION));
        // After an error no default notification sound is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
