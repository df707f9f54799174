package com.renvovik.kambi;

// The app's download choices: plain values, as nothing lets the user change them
public final class AudioPreferences {

    // Audio may be downloaded to the cache
    public static boolean isDownloadAllowed() {
        return true;
    }

    // The screens don't download QUEUED entries by themselves
    public static boolean isQueuedDownloadEnabled() {
        return false;
    }
}
