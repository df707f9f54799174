package com.renvovik.kambi;

// Tags read from an asset or file; a field is null when the file lacks it
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
