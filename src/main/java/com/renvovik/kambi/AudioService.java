package com.renvovik.kambi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// The player itself is written by its own issue; this holds what Playlist needs now.
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
