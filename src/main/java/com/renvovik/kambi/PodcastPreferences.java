package com.renvovik.kambi;

import android.content.Context;

public final class PodcastPreferences {

    // The player the audio screens use: they always stream
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
