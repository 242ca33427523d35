/*
 * Keeps a station's tracks in one list, together with a current index that advance and previous
 * move through a play order. That order is either plain index order or a shuffled order kept until
 * a pass ends or the track count changes. An index of -1 means no current track, and out-of-range
 * indexes become -1 or null rather than throwing. PlaylistExpander builds a new playlist from four
 * parallel resource arrays, and PlaylistLoader writes a playlist to a JSON file in internal
 * storage and reads it back. Each keeps a state that another thread may poll or cancel.
 */
package com.ixlevan.usaindiana;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A station's tracks, its current index and its shuffle and repeat modes. The activity and
 * AudioService may share one instance, and with it the current index and the playback state.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is the Next button; TRACK_COMPLETED the player reaching the end of a track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The owner activity's class name: the player's notification reopens it. */
    public String id;
    /** The folder of the playlist's assets: an asset opens as folder + "/" + uri. */
    public String folder;
    public PlaylistSource source;
    public String description;
    public String author;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stored here so that every holder of the playlist sees the same state; nothing in this class
     * changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were read from the resources; a saved copy keeps it, so its age is the list's. */
    long timestamp;

    /**
     * Only the builders in this file fill the list; no method here adds or removes a track.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 while no track is current; any other value is a valid index into items.
     */
    private int currentIndex = -1;
    /** The play order under SHUFFLE, made anew for each pass through the list. */
    private List<Integer> shuffleOrder;

    /** Whether the resource arrays hold tracks that a manager can expand the playlist into. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        int count = res.getStringArray(filesResId).length;
        // Only the files and types arrays are compared, not titles or descriptions. The argument
        // order here is types before files, unlike withResources.
        return count > 0 && count == res.getStringArray(typesResId).length;
    }

    /** Runs before a playlist is swapped into the service; nothing needs preparing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same station's playlist: loaded, expanded or built, it carries its owner's id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same, even when they are one instance.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS, and otherwise there is no current track.
     */
    public void advance(AdvanceReason reason) {
        // Only a finished track repeats: a manual advance under ONE_TRACK still moves on, and with
        // no current track the normal order applies.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so the move lands on the first track in play
        // order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // The pass is over, so the shuffle is dropped and the index cleared before a new order
            // is made, which lets the new shuffle pin no track to the front. Example with three
            // tracks in order and index 2: OFF leaves -1, and ALL_TRACKS gives 0.
            shuffleOrder = null;
            currentIndex = -1;
            // An empty list stops here even under ALL_TRACKS, so order.get(0) is never reached.
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return;
            }
            order = playOrder();
            position = 0;
        }
        currentIndex = order.get(position);
    }

    /** Moves to the previous track in play order: from the first, to the last under ALL_TRACKS. */
    public void previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return;
        }
        // From no current track, indexOf gives -1 and the position is -2.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Before the first position, this wraps to the last track only under ALL_TRACKS with a
            // current track; otherwise it goes to the first, so previous on the first track stays
            // there.
            position = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
    }

    private List<Integer> playOrder() {
        // A kept shuffle is reused while its size still matches the list; a different size makes a
        // new one.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size()) {
            return shuffleOrder;
        }
        // SEQUENTIAL builds the plain order on every call and stores nothing, so a shuffle kept
        // from before can be reused when SHUFFLE comes back with the same track count.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order);
            // The track playing now stays first, so the pass plays every other track after it.
            if (order.remove(Integer.valueOf(currentIndex))) {
                order.add(0, currentIndex);
            }
            // Kept so that later calls in this pass move through the same order.
            shuffleOrder = order;
        }
        return order;
    }

    /**
     * Builds a playlist: on a station from its resource arrays at once (withResources), or in its
     * PlaylistManager by expanding a seed playlist with the arrays' tracks (expand), which a cancel
     * from another thread stops between tracks.
     */
    public static class PlaylistExpander {
        /** The playlist's folder. */
        public String key;
        /** The owner activity's class name, the playlist's id. */
        public String ownerClassName;
        public PlaylistSource source;
        public String description;
        public String author;
        public String category;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by expand, and each call appends, so expanding twice keeps both sets of tracks.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile, like cancelled, so a cancel or a status poll from another thread is seen while
         * expand runs.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when expand returns, even after a cancel.
         */
        private boolean done;

        /**
         * Leaves the id and folder null, so a playlist built from it matches no other in
         * isSamePlaylist.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            ownerClassName = id;
            key = folder;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // The arrays are passed in the order files, titles, descriptions, types, and the whole
            // expansion runs on the calling thread.
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds one track per entry of the four parallel arrays. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // Each index is read from all four arrays, so titles, descriptions and types need at
            // least as many entries as files. The cancel flag is checked before each track.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            running = false;
            done = true;
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !done && !running && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // A cancel at any time, even after expand has finished, makes build return null.
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.folder = key;
            playlist.source = source;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A built playlist is stamped with the time of build, not the time of expansion.
            playlist.timestamp = System.currentTimeMillis();
            // The track references are copied into the new playlist's own list, so later expand
            // calls leave it unchanged.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's internal storage. Setting state to
     * CANCELLED from another thread stops a read between tracks.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the reading loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist's tracks were read from the resources, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // A missing file throws FileNotFoundException, which is an IOException, and leaves
                // the state FAILED.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is read into memory first, then parsed as UTF-8 JSON.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.folder = json.optString("folder", null);
                loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                // timestamp and each track's type are required. A missing key, or a source or type
                // name that matches no constant, is reported as an IOException with state FAILED.
                loaded.timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (state == LoaderState.CANCELLED) {
                        // A cancelled read returns with state CANCELLED and leaves playlist and
                        // timestamp as they were.
                        return;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    // These fields read as an empty string when the key is absent.
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    loaded.items.add(item);
                }
                // Only a complete read replaces the playlist. Shuffle and repeat modes are not
                // stored, so a loaded playlist starts SEQUENTIAL with repeat OFF.
                playlist = loaded;
                timestamp = loaded.timestamp;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            // null until a load completes, unless the saving constructor supplied a playlist; the
            // context is not used.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value stores no key, so null fields are absent from
                // the file. load reads them back as null, except artist, album and year, which
                // come back as empty strings.
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("timestamp", playlist.timestamp);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
