package com.renvovik.kambi;

public interface TrackInfoCallback {
    // trackInfo is null when nothing could be read
    void onTrackInfo(TrackInfo trackInfo);
}
