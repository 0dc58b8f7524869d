package com.galnerio.santridigital;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A list of tracks with the track that is current, the order it is played in and what happens at
 * a track's end. A playlist is built from the track arrays by a PlaylistExpander, and saved and
 * loaded as a JSON file by a PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Management { AUTOMATIC }

    /**
     * Why the playlist moves on: the listener asked, or the track came to its end.
     */
    public enum MoveReason { MANUAL, TRACK_ENDED }

    public String name;
    public String id;
    public String ownerClassName;
    public String folder;
    public String source;
    public Management management = Management.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public Map<String, String> options;
    public Map<String, String> attributes;
    public Map<String, String> metadata;
    public Map<String, String> properties;

    /**
     * -1 means no current track. setCurrentIndex() does not check its value, so any out-of-range
     * index makes getCurrentItem() return null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist the loader has read; version 0 is the only file format there is.
     */
    public Playlist(PlaylistLoader loader, Context context, byte version) throws IOException {
        // A missing key, a wrong type or an unknown enum name all become one IOException.
        try {
            JSONObject json = loader.json;
            name = string(json, "name");
            id = string(json, "id");
            ownerClassName = string(json, "ownerClassName");
            folder = string(json, "folder");
            source = string(json, "source");
            // Enum constants are stored by name(), so renaming one makes files written before the
            // rename unreadable.
            management = Management.valueOf(json.getString("management"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // This value is not checked against the number of items read.
            currentIndex = json.getInt("currentIndex");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                    string(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a playlist file", e);
        }
    }

    /**
     * Whether the playlist goes through the playlist manager (loaded from its file and
     * refreshable) rather than being built directly from the track arrays.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index outside 0 to size-1, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        // False whenever the current index is out of range, even if the two numbers are equal.
        return (index == currentIndex) && isValidIndex(index);
    }

    /**
     * The same playlist, perhaps rebuilt: playlists match by id.
     */
    public boolean matches(Playlist other) {
        // Two playlists without an id never match, not even a playlist with itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Makes a new random order of the item indexes.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // The order is replaced as a whole rather than reshuffled in place, so a list that
        // playOrder() returned earlier keeps its order.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in the play order. At a track's end ONE_TRACK stays on it; after the
     * last track only ALL_TRACKS goes back to the first. Returns false when it does not move.
     */
    public boolean moveToNext(MoveReason reason) {
        // ONE_TRACK repeats only at a track's natural end; a manual next still moves on. With no
        // valid current track it falls through and moves.
        if ( (reason == MoveReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex) ) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current index is not in the order (for example -1 before
        // playing), so position 0 is chosen: the first track in play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
        } else if ( (repeatMode == RepeatMode.ALL_TRACKS) && (order.size() > 0) ) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in the play order; before the first only ALL_TRACKS goes round
     * to the last. Returns false when it does not move.
     */
    public boolean moveToPrevious() {
        List<Integer> order = playOrder();
        // When the current index is not found this gives -2. Then only ALL_TRACKS moves, to the
        // last track.
        int position = order.indexOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = order.get(position);
        } else if ( (repeatMode == RepeatMode.ALL_TRACKS) && (order.size() > 0) ) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    private List<Integer> playOrder() {
        // The shuffle order is remade when it is absent or when the item count changed, for
        // example 5 items after 4 were shuffled.
        if ( (shuffleMode == ShuffleMode.SHUFFLE) && ( (shuffleOrder == null) || (shuffleOrder.size() != items.size()) ) ) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * JSONObject.put with a null value drops the key, so a null field is written as absent.
     * isNull() is true for absent keys as well, so it reads back as null instead of throwing.
     */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Builds a playlist from the track arrays: files (URIs), titles, descriptions and track type
     * names, one entry each.
     */
    public static class PlaylistExpander {
        public enum SourceType { RESOURCES }

        public enum ExpanderState { IDLE, EXPANDING, EXPANDED, SAVING, CANCELLED }

        public String name;
        public Management management = Management.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public SourceType sourceType = SourceType.RESOURCES;
        /**
         * Volatile, so a cancel() from another thread is seen by the loop in expand().
         */
        public volatile ExpanderState state = ExpanderState.IDLE;
        public Map<String, String> options;
        public Map<String, String> attributes;
        public Map<String, String> metadata;
        public Map<String, String> properties;

        private String id;
        private String source;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        /**
         * Rebuilds the playlist with this id.
         */
        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            expand(files, titles, descriptions, trackTypes);
        }

        /**
         * Makes an item of each file, stopping early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.EXPANDING;
            // Cleared first, so a second expand replaces the items rather than adding to them.
            items.clear();
            // The other arrays are read by the index of files, so they must be at least as long.
            // An unknown track type name throws IllegalArgumentException.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            // A cancelled expander stays CANCELLED and keeps the items made before the cancel.
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /**
         * The playlist; its id is the given one, else its name.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            // Without a given id the name is used, so two built playlists with the same name
            // match.
            playlist.id = (id != null) ? id : name;
            playlist.ownerClassName = className;
            playlist.source = source;
            playlist.management = management;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // addAll copies the references: the list belongs to the playlist, but the AudioItem
            // objects are shared with the expander.
            playlist.items.addAll(items);
            playlist.options = options;
            playlist.attributes = attributes;
            playlist.metadata = metadata;
            playlist.properties = properties;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) of the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile for the same reason as ExpanderState: another thread may set CANCELLED during
         * load().
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file was written.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * A loader that writes this playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it is not a
         * playlist file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            // When there is no file, openFileInput throws FileNotFoundException, which passes out
            // of load() as an IOException.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without "timestamp" throws JSONException and so ends as FAILED.
                timestamp = json.getLong("timestamp");
                // Only LOADING becomes LOADED, so a cancel made during reading stays CANCELLED.
                if (state == LoaderState.LOADING) {
                    state = LoaderState.LOADED;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        /**
         * Writes the playlist, stamped with the time now.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("trackType", item.trackType.name()));
                }
                // The write time in milliseconds since the epoch; load() reads it back into
                // timestamp.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                    .put("name", playlist.name).put("id", playlist.id).put("ownerClassName", playlist.ownerClassName)
                    .put("folder", playlist.folder).put("source", playlist.source)
                    .put("management", playlist.management.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("items", array);
                // Raw UTF-8 bytes with no length prefix, matching the UTF-8 decoding in load().
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers of write() handle only IOException.
                throw new IOException(e);
            }
        }
    }
}
