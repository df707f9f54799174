package com.renvovik.kambi;

/**
 * A station's statistics from its Shoutcast status line. empty() is a singleton that stands for
 * "no statistics" and is compared by reference.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    private final String songTitle;

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
