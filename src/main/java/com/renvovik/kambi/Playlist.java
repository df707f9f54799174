/*
 * Holds an ordered list of AudioItems with a current index and the play modes that steer moving
 * through it, for screens and AudioService to share. PlaylistBuilder makes one from parallel
 * resource arrays and replaces remote M3U or PLS entries with the tracks they list. PlaylistFile
 * saves and restores one as JSON in app-private storage. Both helpers can be stopped from another
 * thread through a volatile flag or state that they check between steps. Moving and shuffling keep
 * currentIndex at -1 or at a valid index.
 */
package com.renvovik.kambi;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a screen. One instance is shared by an activity and AudioService, which keeps
 * the current index and playbackState up to date on it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceTrigger { MANUAL }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    // Asset folder of the tracks; null or "" means none
    public String folder;
    /**
     * These are read and written from more than one thread, so each is volatile; a single write is
     * seen at once, but two fields are not updated together.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description, homepage, author, artwork;
    public long created, modified;
    public int version;

    /**
     * Only PlaylistBuilder.build() and PlaylistFile.load() add items; they reach this field as
     * nested classes. No public method adds or removes items, and shuffle() only reorders them.
     */
    private final ArrayList<AudioItem> items = new ArrayList<>();
    // -1 means no current track
    private volatile int currentIndex = -1;

    // Called before the service's list is compared; there is nothing to check
    public static void checkState() {
    }

    // True when the arrays hold a remote playlist file that the manager must expand
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        // The entry must be exactly "playlist", so "Playlist" or " playlist" is not counted here.
        return Arrays.asList(context.getResources().getStringArray(typesArrayResId)).contains("playlist");
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index outside 0 ... size() - 1, including -1, gives null rather than throwing;
        // getCurrentItem relies on this when there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // Any index outside -1 ... size() - 1 is ignored
    public void setCurrentIndex(int index) {
        // Example with 3 items: 2 and -1 are taken, while 3 or -2 leave the index as it was.
        if (index == -1 || isValidIndex(index)) currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    // First item equal in all fields
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1; an entry whose uri is null never matches,
        // because the comparison is made on the argument.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    // Same identity (id), even for a reloaded or expanded copy
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same, because TextUtils.equals treats
        // two nulls as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    // Same tracks in the same order
    public boolean isSameContent(Playlist other) {
        if (other == this) return true;
        if (other == null || other.size() != size()) return false;
        // The order matters: [a, b] against [b, a] fails at index 0 even though both hold the same
        // tracks.
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    // The very same object
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    // The current item stays current, at its new index
    public void shuffle() {
        // The current item is taken before the shuffle; otherwise currentIndex would point at
        // whatever item lands in that slot.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // indexOf finds the first equal item, so when two items are equal the current track may
        // take the other one's position.
        if (current != null) currentIndex = items.indexOf(current);
    }

    // One back; at the start it wraps only when repeating all tracks
    public void previous() {
        // Example with 3 items: 2 goes to 1, and 0 goes to 2 under ALL_TRACKS but stays 0
        // otherwise. From -1 the index stays -1 unless ALL_TRACKS jumps it to the last item.
        // ONE_TRACK behaves like OFF here.
        if (currentIndex > 0) currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) currentIndex = items.size() - 1;
    }

    // One forward; at the end it wraps only when repeating all tracks
    public void advance(AdvanceTrigger trigger) {
        // Example with 3 items: -1 goes to 0, and 2 goes to 0 under ALL_TRACKS but stays 2
        // otherwise. On an empty list size() - 1 is -1, so an index of -1 is not below it and
        // stays -1.
        if (currentIndex < items.size() - 1) currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) currentIndex = 0;
    }

    /**
     * Builds a Playlist from the four resource arrays. A "playlist" entry is a remote M3U or PLS
     * file that build() fetches and replaces with its entries, so it runs on a worker thread when
     * the arrays hold one. cancel() comes from another thread, hence the volatile state.
     */
    public static class PlaylistBuilder {
        /**
         * This becomes Playlist.id, which isSamePlaylist compares.
         */
        public String playlistKey;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String description, homepage, author, artwork;
        public long created, modified;
        public int version;

        private String title;
        private String[] files, titles, descriptions, types;
        /**
         * cancelled is never reset, so once cancel() is called, this builder gives null from every
         * later build().
         */
        private volatile boolean started, building, cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistKey = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            return withEntries(c.getResources().getStringArray(filesResId), c.getResources().getStringArray(titlesResId),
                    c.getResources().getStringArray(descriptionsResId), c.getResources().getStringArray(typesResId));
        }

        /**
         * The arrays are kept as given, not copied, and build() reads them later, so they should
         * not change in between.
         */
        public PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            started = true;
            return this;
        }

        // Null when a remote playlist can't be read, or after cancel()
        public Playlist build() {
            started = false;
            building = true;
            // building is cleared in finally, so it drops even when a fetch throws or a cancel
            // makes build() return early.
            try {
                Playlist playlist = new Playlist();
                playlist.id = playlistKey;
                playlist.title = title;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.homepage = homepage;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.created = created;
                playlist.modified = modified;
                playlist.version = version;
                // The files array drives the loop. titles, descriptions and types are read at the
                // same index, so each must be at least as long as files. A null files array gives
                // an empty playlist.
                for (int i = 0; files != null && i < files.length; i++) {
                    // The flag is checked before each entry, so a cancel takes effect between
                    // entries; a remote fetch that is already running finishes first.
                    if (cancelled) return null;
                    // Locale.US keeps the upper-casing independent of the device language; in a
                    // Turkish locale "playlist" would get a dotted İ. A name that is not in
                    // TrackType throws IllegalArgumentException, which the catch below does not
                    // take, so it leaves build().
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US));
                    // One resource row of type "playlist" becomes all the tracks its file lists,
                    // in order, which may be many or none.
                    if (type == AudioItem.TrackType.PLAYLIST)
                        playlist.items.addAll(readRemotePlaylist(files[i], titles[i], descriptions[i]));
                    else
                        playlist.items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                }
                // The flag is checked again because a cancel can arrive during the last entry's
                // fetch.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                building = false;
            }
        }

        /**
         * The remote files an M3U ("#EXTINF:seconds,Title" before each uri) or PLS ("FileN=uri",
         * "TitleN=title") file names. An entry without a title takes the playlist entry's title.
         */
        private List<AudioItem> readRemotePlaylist(String url, String title, String description) throws IOException {
            // entries keeps the output order. plsEntries maps a PLS number such as "2" to its
            // item, so the File2 and Title2 lines fill the same item in either order.
            List<AudioItem> entries = new ArrayList<>();
            Map<String, AudioItem> plsEntries = new HashMap<>();
            // The matcher is made once on empty input and reset for each line. Group 1 is File or
            // Title (any case), group 2 is the number and group 3 is the value.
            Matcher pls = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)").matcher("");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                // This is the title for the next M3U uri. It is reset after each uri, so an
                // #EXTINF line labels only the uri that follows it.
                String m3uTitle = title;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:215,Artist - Song" gives "Artist - Song". Without a comma,
                        // indexOf is -1, so the whole line, "#EXTINF:" included, becomes the
                        // title.
                        m3uTitle = line.substring(line.indexOf(',') + 1);
                    } else if (pls.reset(line).matches()) {  // PLS
                        AudioItem item = plsEntries.get(pls.group(2));
                        if (item == null) {
                            // The item is created and placed at the first File or Title line of
                            // its number. A Title line that comes first leaves the uri null until
                            // its File line arrives. A number that never gets a Title line keeps
                            // the playlist entry's title.
                            item = new AudioItem(AudioItem.TrackType.REMOTE, null, title, description);
                            plsEntries.put(pls.group(2), item);
                            entries.add(item);
                        }
                        if (pls.group(1).equalsIgnoreCase("File")) item.uri = new URL(new URL(url), pls.group(3)).toString();
                        else item.title = pls.group(3);
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {  // M3U uri
                        // Only lines that are not empty, not # comments, not section headers such
                        // as "[playlist]" and not key=value pairs such as "NumberOfEntries=2" get
                        // here, so PLS header lines never become tracks.
                        entries.add(new AudioItem(AudioItem.TrackType.REMOTE, new URL(new URL(url), line).toString(), m3uTitle, description));
                        m3uTitle = title;
                    }
                }
            } finally {
                // The reader is closed first, then the connection is released, on failure too.
                connection.disconnect();
            }
            return entries;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        // Entries handed over, build() not yet started
        public boolean isStarted() {
            return started;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. state may be set to CANCELLED from
     * another thread; load and save then stop.
     */
    public static class PlaylistFile {
        /**
         * Once an operation is running, CANCELLED set from outside is never replaced by DONE or
         * FAILED.
         */
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        // When the loaded file was last written (epoch ms)
        public volatile long lastModified;

        private Playlist playlist;

        public PlaylistFile() {
        }

        /**
         * save() writes this playlist.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException when the file is absent; malformed JSON leaves isFailed()
        public void load(Context c, String filename) throws IOException {
            // Setting READING here also clears a CANCELLED state left from an earlier run.
            state = State.READING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(c.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                // A cancel stops reading between 4096-char chunks. The text read so far is still
                // parsed, and any JSON error that follows leaves CANCELLED in place.
                for (int n; state != State.CANCELLED && (n = reader.read(buffer)) != -1; )
                    text.append(buffer, 0, n);
            }
            // lastModified is set even when the JSON then fails to parse or the load was
            // cancelled.
            lastModified = c.getFileStreamPath(filename).lastModified();
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                // optString with a null fallback gives null for a missing key. org.json drops a
                // key that is put with null, so a null field written by save() reads back as null.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                // These keys are required. A missing one throws JSONException and an unknown enum
                // name throws IllegalArgumentException; both end in FAILED unless the load was
                // cancelled.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.description = json.optString("description", null);
                p.homepage = json.optString("homepage", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.created = json.getLong("created");
                p.modified = json.getLong("modified");
                p.version = json.getInt("version");
                JSONArray items = json.getJSONArray("items");
                // A cancel stops the loop between items; p is then dropped by the state check
                // below.
                for (int i = 0; state != State.CANCELLED && i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("type")), o.optString("uri", null),
                            o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                p.currentIndex = json.getInt("currentIndex");
                if (state != State.CANCELLED) {
                    // The held playlist is replaced only on success. A failed or cancelled load
                    // keeps what was there before, such as the playlist given to the constructor.
                    playlist = p;
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (state != State.CANCELLED) state = State.FAILED;
            }
        }

        // The loaded playlist; null if nothing was loaded
        public Playlist toPlaylist(Context c) {
            return playlist;
        }

        public void save(Context c, String filename) throws IOException {
            state = State.WRITING;
            JSONObject json = new JSONObject();
            try {
                // currentIndex is written as the raw field, so a saved -1 reloads as no current
                // track.
                json.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("description", playlist.description).put("homepage", playlist.homepage)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("created", playlist.created).put("modified", playlist.modified).put("version", playlist.version);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                json.put("items", items);
            } catch (JSONException e) {
                // The state is set to FAILED before the rethrow, so isFailed() reports the failure
                // to other threads.
                state = State.FAILED;
                throw new IOException(e);
            }
            // A cancel before this point leaves the existing file untouched. After it, the whole
            // file is written even if a cancel arrives, and only the state shows the cancel.
            if (state == State.CANCELLED) return;
            // MODE_PRIVATE replaces any earlier file with this name.
            try (OutputStreamWriter writer = new OutputStreamWriter(c.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(json.toString());
            }
            if (state != State.CANCELLED) state = State.DONE;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
