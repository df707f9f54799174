package com.renvovik.kambi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * One track of a Playlist. The uri is a URL, a file path, or an asset path relative to the
 * playlist's folder; it is also the cache key.
 */
public class AudioItem implements Parcelable {

    // The kinds of track in the resource arrays' types ("asset", "remote", "live", "playlist")
    public enum TrackType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        // A live stream has no file: it can't be set as a sound and is never downloaded
        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, "", "", "");

    public String title, artist, album, year, description;
    public String uri;
    public TrackType type;

    AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    // The sentinel that is no track: it matches no row
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // A remote file (not a live stream) that AudioCacheService may download
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // Same type and uri; the empty item is the same track only as itself
    public boolean isSameTrack(AudioItem other) {
        return other == this || (other != null && this != EMPTY && other != EMPTY
                && type == other.type && TextUtils.equals(uri, other.uri));
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    // Equal in all fields (Playlist.indexOf)
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year) && TextUtils.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uri, title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
