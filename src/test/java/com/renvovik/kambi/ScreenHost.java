package com.renvovik.kambi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.renvovik.kambi.stubs.RadioStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Android's part for the screens under Robolectric: the stub station, the bound services
 * with their real binders, the started services run, and the media of the screens' tracks.
 * Shared by the screen tests and AppHost.
 */
public class ScreenHost {

    static final String STATION = "http://localhost:8000/";
    static final int TRACK_MS = 60000;  // how long each file track plays

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> bound = new HashMap<>();
    // The screens bind AudioService with several intents: its binder answers every bind
    final AudioService audioService = bind(AudioService.class, null);
    final AudioCacheService cacheService = bind(AudioCacheService.class, "com.renvovik.kambi.AudioCache.action.START");
    final List<Intent> started = new ArrayList<>();  // every intent run so far

    ScreenHost() throws Exception {
        RadioStation.startDefault();
        // AudioService plays an asset from its file descriptor, known here by its offset in the APK
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor intro = app.getAssets().openFd("intro.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + intro.getStartOffset()), new MediaInfo(TRACK_MS, 0));
        intro.close();
        for (String file : new String[] {"one.mp3", "two.mp3", "three.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + file), new MediaInfo(TRACK_MS, 0));
        }
        // The live stream has no length and never ends
        MediaInfo live = new MediaInfo(-1, 0);
        live.events.clear();
        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + "stream"), live);
    }

    // Creates the service and registers its real binder for bindService with action, or any bind
    private <T extends Service> T bind(Class<T> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        T service = Robolectric.buildService(cls, intent).create().get();
        if (action == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        bound.put(cls, service);
        return service;
    }

    // Starts the screen as the launcher does, and runs what it starts
    <A extends Activity> ActivityController<A> launch(Class<A> cls) throws Exception {
        ActivityController<A> controller = Robolectric.buildActivity(cls).setup();
        runServices();
        return controller;
    }

    // Runs the started services until none is left: a bound service's command on its instance,
    // an IntentService's on a new one; the main looper runs the broadcasts in between
    void runServices() throws Exception {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            started.add(intent);
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (bound.containsKey(cls)) {
                bound.get(cls).onStartCommand(intent, 0, 1);
                continue;
            }
            IntentServiceController<? extends IntentService> service =
                    Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create();
            // A cancel is for the running service's onStartCommand; its worker skips it
            if (String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                service.get().onStartCommand(intent, 0, 1);
            } else {
                service.handleIntent();
            }
            service.destroy();
        }
    }

    // A FileDownloader whose download, once it announces itself, gets the user's cancel as
    // Android hands it over: to the running service's onStartCommand
    public static class CancelledDownloader extends FileDownloader {
        Runnable user;  // what the user does to cancel

        @Override
        public void sendBroadcast(Intent intent) {
            super.sendBroadcast(intent);
            if (intent.getAction().endsWith(".DOWNLOADING")) {
                shadowOf(Looper.getMainLooper()).idle();
                user.run();
                onStartCommand(shadowOf(getApplication()).getNextStartedService(), 0, 2);
            }
        }
    }

    // What the screen shows. The toolbar holds the title and the options menu (it is the
    // support action bar)
    static Toolbar toolbar(Activity screen) {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    // Every row's title, as the list's adapter draws it (the screen shows only the first few)
    @SuppressWarnings("unchecked")
    static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(text(row.itemView, R.id.row_title));
        }
        return rows;
    }
}
