/*
 * Holds the tracks a screen plays, the current position among them and the play modes, and steps
 * through the tracks in sequential or shuffled order. PlaylistBuilder turns the screen's parallel
 * string arrays into items and a timestamp, then builds the Playlist, which shuffles at once in
 * SHUFFLE mode. PlaylistFile copies a playlist's stored fields to and from a private JSON file,
 * and the Playlist constructor that takes a PlaylistFile rebuilds a playlist from it. Builders and
 * files carry a volatile state, so another thread can cancel a long build or read between items.
 */
package com.gallefen.safare.net;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track (position), its play modes and its shuffle
 * order (a permutation of the item indexes).
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public String name;
    public String id;
    public PlaylistSource source;
    public String folder;
    /**
     * The play modes start as SEQUENTIAL and OFF and are set only from a builder, so a playlist
     * made from a file keeps these defaults.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    /**
     * position may hold any int; getCurrentIndex turns a value outside the items into -1.
     */
    public int position;
    public List<AudioItem> items;
    /**
     * A permutation of 0 to size()-1, used in SHUFFLE mode. playOrder replaces it when its length
     * no longer matches the items.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public int options;

    /**
     * The builder's item list is shared, not copied, so a change made through either one shows in
     * the other.
     */
    Playlist(PlaylistBuilder builder) {
        name = builder.name;
        id = builder.id;
        source = builder.source;
        folder = builder.folder;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        position = builder.position;
        items = builder.items;
        options = builder.options;
        // Makes the shuffle order at once, so that playOrder finds one of the right length.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** A playlist as its file was read; the play modes are not in the file. */
    public Playlist(PlaylistFile file, Context context) {
        name = file.name;
        id = file.id;
        source = file.source;
        folder = file.folder;
        timestamp = file.timestamp;
        position = file.position;
        items = file.items;
        // The stored shuffle order is kept as read; playOrder replaces it only when its length
        // differs from the item count.
        shuffleOrder = file.shuffleOrder;
    }

    /**
     * A screen's playlist is expandable (kept in a file and rebuilt on refresh) when its track
     * types array, named after the screen's class, holds a track from the network.
     */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        // The resource name comes from the runtime class: a context of class MainActivity looks up
        // the array MainActivity_track_types. getIdentifier returns 0 when there is no such array.
        int typesId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
                context.getPackageName());
        if (typesId != 0) {
            for (String type : resources.getStringArray(typesId)) {
                // Any type other than ASSET makes the playlist expandable. A missing array, or one
                // holding only ASSET types, does not.
                if (AudioItem.ItemType.valueOf(type) != AudioItem.ItemType.ASSET) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Brings the running player's playlist up to date with its playback state before it is compared. */
    public static void beginSync() {
        // Passes null when no player service instance is running.
        AudioService.syncPlaybackState(AudioService.instance != null ? AudioService.instance.getPlaylist() : null);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        // -1 stands for no current track, which happens for an empty playlist or a position out of
        // range.
        return isValidIndex(position) ? position : -1;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            position = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an invalid position from matching a caller's -1.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The play order: the shuffle order in SHUFFLE mode, else the items' own order. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made for a different item count, is replaced, so the shuffle
            // order resets whenever the number of items changes.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In sequential mode a new list is built on each call, such as [0, 1, 2] for three items.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Moves to the track before the current one in play order, wrapping round at the start. */
    public void previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return;
        }
        // indexOf gives -1 when there is no current track.
        int at = order.indexOf(getCurrentIndex());
        // Example: with order [2, 0, 1] and track 2 current at index 0, the move wraps to the last
        // entry and position becomes 1. When there is no current track (-1), the move also goes to
        // the last entry.
        position = order.get(at <= 0 ? order.size() - 1 : at - 1);
    }

    /**
     * Moves to the next track in play order. At the end of the list a manual move, or a repeat of
     * all tracks, wraps round to the start; a track that ended with repeat off stays and false is
     * returned.
     */
    public boolean next(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // When there is no current track, at is -1, so the move goes to the first entry in play
        // order.
        int at = order.indexOf(getCurrentIndex());
        if (at + 1 < order.size()) {
            position = order.get(at + 1);
            return true;
        }
        // The repeat mode is consulted only at the end of the order, where ONE_TRACK returns false
        // just as OFF does. For example, with order [2, 0, 1] at track 1, MANUAL moves to track 2,
        // while TRACK_ENDED moves there only under ALL_TRACKS.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            position = order.get(0);
            return true;
        }
        return false;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses the default random source of Collections.shuffle, so each call gives a new order.
        // position is left as it was.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The same screen's playlist, whatever its tracks and state now. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public static class PlaylistBuilder {
        public enum BuildState {
            PENDING,
            RUNNING,
            LOADING,
            LOADED,
            CANCELLED
        }

        public String name;
        public String id;
        public String folder;
        public List<AudioItem> items;
        public long timestamp;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int position;
        public int options;
        /**
         * Volatile, so a cancel() from another thread is seen by a running addTracks loop.
         */
        public volatile BuildState buildState = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Builds the items from four parallel arrays (file, title, description, item type name),
         * as the screen does; arrays of different lengths give no items, and a
         * cancelled builder adds none.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before the call keeps its previous items, state and timestamp.
            if (isCancelled()) {
                return this;
            }
            buildState = BuildState.RUNNING;
            // Cleared first, so that mismatched or missing arrays leave no items, which the
            // Playlist sees as size 0.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel midway leaves the items added so far, with the state CANCELLED and
                    // the timestamp unchanged.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // valueOf needs the exact name of an enum constant; an unknown name throws
                    // IllegalArgumentException out of addTracks.
                    item.type = AudioItem.ItemType.valueOf(types[i]);
                    items.add(item.build());
                }
            }
            // The timestamp and the LOADED state are set only on a run that was not cancelled,
            // including a run that produced no items.
            timestamp = System.currentTimeMillis();
            buildState = BuildState.LOADED;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's files: name, id, source, folder, timestamp,
     * position, items and shuffle order. The play modes are not stored.
     */
    public static class PlaylistFile {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile, so a cancel from another thread reaches the item loop in read.
         */
        public volatile State state = State.PENDING;
        public String name;
        public String id;
        public PlaylistSource source;
        public String folder;
        public long timestamp;
        public int position;
        public List<AudioItem> items;
        public List<Integer> shuffleOrder;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            name = playlist.name;
            id = playlist.id;
            source = playlist.source;
            folder = playlist.folder;
            timestamp = playlist.timestamp;
            position = playlist.position;
            // These lists are shared with the playlist, not copied.
            items = playlist.items;
            shuffleOrder = playlist.shuffleOrder;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the state FAILED, and a cancel during the read leaves it CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            // A cancel before the call leaves every field as it was.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // Reads line by line and rejoins the lines with '\n', which the JSON parser treats as
            // whitespace.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // optString with a null fallback gives null for a key absent from the file.
                // JSONObject.put leaves out keys whose value is null, so null fields round-trip as
                // null.
                name = json.optString("name", null);
                id = json.optString("id", null);
                String sourceName = json.optString("source", null);
                source = sourceName != null ? PlaylistSource.valueOf(sourceName) : null;
                folder = json.optString("folder", null);
                // timestamp, items and each item's type are required. A missing one throws
                // JSONException and the state becomes FAILED, but fields already read are left
                // replaced.
                timestamp = json.getLong("timestamp");
                position = json.optInt("position", 0);
                JSONArray itemArray = json.getJSONArray("items");
                items = new ArrayList<>(itemArray.length());
                for (int i = 0; i < itemArray.length(); i++) {
                    // A cancel between items returns with the state CANCELLED and a partial item
                    // list.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = itemArray.getJSONObject(i);
                    items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            AudioItem.ItemType.valueOf(item.getString("type"))));
                }
                JSONArray orderArray = json.optJSONArray("shuffleOrder");
                // Cleared so that an older order does not survive a file that has none.
                shuffleOrder = null;
                if (orderArray != null) {
                    shuffleOrder = new ArrayList<>(orderArray.length());
                    for (int i = 0; i < orderArray.length(); i++) {
                        shuffleOrder.add(orderArray.getInt(i));
                    }
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // This catch also covers IllegalArgumentException, thrown when a source or type
                // name is not an enum constant.
                state = State.FAILED;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("id", id);
                json.put("source", source != null ? source.name() : null);
                json.put("folder", folder);
                json.put("timestamp", timestamp);
                json.put("position", position);
                JSONArray itemArray = new JSONArray();
                if (items != null) {
                    for (AudioItem item : items) {
                        JSONObject itemJson = new JSONObject();
                        itemJson.put("uri", item.uri);
                        itemJson.put("title", item.title);
                        itemJson.put("description", item.description);
                        itemJson.put("artist", item.artist);
                        itemJson.put("album", item.album);
                        itemJson.put("year", item.year);
                        itemJson.put("type", item.type.name());
                        itemArray.put(itemJson);
                    }
                }
                json.put("items", itemArray);
                if (shuffleOrder != null) {
                    // Stored only when an order exists, so read gives a null shuffleOrder
                    // otherwise.
                    json.put("shuffleOrder", new JSONArray(shuffleOrder));
                }
                // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
                try (Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(json.toString());
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors are marked FAILED and rethrown as IOException, so callers handle a
                // single exception type.
                throw new IOException(e);
            }
        }
    }
}
