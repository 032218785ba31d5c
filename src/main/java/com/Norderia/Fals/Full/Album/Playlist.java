/*
 * Keeps a screen's tracks, the current index and the repeat and shuffle settings, and computes the
 * next and previous track for AudioService. Movement happens through play positions: at() maps a
 * position to a list index (identity when sequential, a shuffled order array otherwise), and
 * position() finds where the current index sits. PlaylistExpander builds a Playlist from resource
 * arrays, fetching remote playlist files into stream entries. PlaylistFile saves and restores a
 * Playlist as JSON in app-private storage. Both carry a volatile task state that another thread
 * can cancel or poll.
 */
package com.Norderia.Fals.Full.Album;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A screen's tracks with its play modes. Shuffling keeps its own play order; the list itself is never reordered. */
class Playlist {
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL, the next button, wraps past the end whatever the repeat mode and ignores ONE_TRACK.
     * AUTOMATIC, track completion, honours both.
     */
    enum AdvanceTrigger { MANUAL, AUTOMATIC }

    enum PlaylistSource { AUTOMATIC }

    String id, name, folder, ownerClassName;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Kept in step by AudioService whenever its state changes or it takes this playlist.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /**
     * order[p] is the list index played at position p. A null array, or one whose length differs
     * from the list, makes at() redraw it.
     */
    private int[] order;

    static boolean isExpandable(Context c, int typesResId, int filesResId) {
        String[] types = c.getResources().getStringArray(typesResId);
        String[] files = c.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length; i++)
            if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : "").isExpandable()) return true;
        return false;
    }

    static void syncState() {}

    int size() { return items.size(); }

    boolean isValidIndex(int i) { return i >= 0 && i < items.size(); }

    AudioItem getItem(int i) { return isValidIndex(i) ? items.get(i) : null; }

    String getUri(int i) { return isValidIndex(i) ? items.get(i).uri : null; }

    AudioItem getCurrentItem() { return getItem(currentIndex); }

    int getCurrentIndex() { return currentIndex; }

    /**
     * An index out of range, including any index on an empty list, means no current track (-1).
     */
    void setCurrentIndex(int i) { currentIndex = isValidIndex(i) ? i : -1; }

    boolean isCurrentIndex(int i) { return i == currentIndex; }

    /**
     * Matching uses isSameTrack, so only uri, title and type decide.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isSameTrack(item)) return i;
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).uri.equals(uri)) return i;
        return -1;
    }

    /**
     * A playlist without an id never matches, not even itself.
     */
    boolean isSamePlaylist(Playlist p) { return p != null && id != null && id.equals(p.id); }

    boolean matches(Playlist p) { return p == this; }

    boolean sharesOrderWith(Playlist p) { return p == this; }

    /** Draws a new play order that starts with the current track. */
    void shuffle() {
        List<Integer> l = new ArrayList<Integer>();
        // For example, four items with current index 2 leave [0, 1, 3] to shuffle, say into [3, 0,
        // 1], and the result is [2, 3, 0, 1]. With no current track, all indices are shuffled.
        for (int i = 0; i < items.size(); i++) if (i != currentIndex) l.add(i);
        Collections.shuffle(l);
        if (isValidIndex(currentIndex)) l.add(0, currentIndex);
        order = new int[l.size()];
        for (int p = 0; p < order.length; p++) order[p] = l.get(p);
    }

    private int at(int p) {
        if (shuffleMode != ShuffleMode.SHUFFLE) return p;
        // A changed list size forces a new order. In SEQUENTIAL mode the order array is neither
        // used nor cleared.
        if (order == null || order.length != items.size()) shuffle();
        return order[p];
    }

    private int position() {
        // A linear scan that returns -1 when there is no current track. next() then starts at
        // position 0, and previous() falls to the first position, or the last with ALL_TRACKS.
        for (int p = 0; p < items.size(); p++) if (at(p) == currentIndex) return p;
        return -1;
    }

    /** Moves to the next track of the play order; -1 when the end is reached and nothing repeats. */
    int next(AdvanceTrigger t) {
        int n = items.size();
        if (n == 0) return -1;
        // ONE_TRACK repeats only on completion. With no current track this returns -1 and playback
        // stops.
        if (t == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return currentIndex;
        int p = position() + 1;
        if (p >= n) {
            // For example, with three tracks and the current one at position 2, AUTOMATIC with OFF
            // returns -1, while MANUAL or ALL_TRACKS wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && t != AdvanceTrigger.MANUAL) return -1;
            p = 0;
        }
        // The chosen index becomes current here, before the player has opened the track.
        return currentIndex = at(p);
    }

    int previous() {
        int n = items.size();
        if (n == 0) return -1;
        int p = position() - 1;
        // At the first position, previous stays there unless ALL_TRACKS wraps to the last.
        if (p < 0) p = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
        return currentIndex = at(p);
    }

    /** Builds a playlist from the track arrays; a PLAYLIST entry is fetched (.m3u/.pls) and split into streams. */
    static class PlaylistExpander {
        String path, name, ownerClassName;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel() from another thread is seen between entries. It reuses
         * PlaylistFile's state enum.
         */
        private volatile PlaylistFile.FileTaskState state = PlaylistFile.FileTaskState.PENDING;

        /**
         * This constructor leaves path and name null, so the built playlist has no id and no
         * folder.
         */
        PlaylistExpander(Context c) {}

        PlaylistExpander(String id, String name) {
            path = id;
            this.name = name;
        }

        PlaylistExpander addTracks(Context c, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources r = c.getResources();
            return expand(r.getStringArray(filesId), r.getStringArray(titlesId), r.getStringArray(descriptionsId), r.getStringArray(typesId));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) return this;
            state = PlaylistFile.FileTaskState.RUNNING;
            // The loop stops before the next entry once cancelled, and a cancelled expander never
            // reaches FINISHED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A missing title or description becomes "", and a missing type is parsed from "".
                // Only the files array sets the number of entries.
                String title = i < titles.length ? titles[i] : "", description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : "", files[i]);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], title, description, type));
                    continue;
                }
                try {
                    List<String> urls = fetch(files[i]);
                    // Each fetched URL becomes a STREAM track, and titles are numbered from the
                    // second one on, e.g. "Radio", "Radio (2)", "Radio (3)".
                    for (int n = 0; n < urls.size(); n++)
                        items.add(new AudioItem(urls.get(n), n > 0 ? title + " (" + (n + 1) + ")" : title, description, AudioItem.TrackType.STREAM));
                } catch (IOException e) {
                    // A playlist URL that cannot be read adds no tracks, and the remaining entries
                    // are still processed.
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) state = PlaylistFile.FileTaskState.FINISHED;
            return this;
        }

        private static List<String> fetch(String url) throws IOException {
            List<String> urls = new ArrayList<String>();
            BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    // A ".pls" line such as "File2=…" (key matched case-insensitively) gives the
                    // text after the first '='. Any other line is taken whole if it contains "://"
                    // and does not start with "#", as in ".m3u".
                    if (line.matches("(?i)file\\d+=.*")) urls.add(line.substring(line.indexOf('=') + 1).trim());
                    else if (!line.startsWith("#") && line.contains("://")) urls.add(line);
                }
            } finally {
                in.close();
            }
            return urls;
        }

        Playlist build() {
            Playlist p = new Playlist();
            // The id doubles as the folder that AudioService puts in front of asset paths.
            p.id = p.folder = path;
            p.name = name;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            // The items are copied into the playlist's own list, so further expansion does not
            // alter a built playlist.
            p.items.addAll(items);
            return p;
        }

        void cancel() { state = PlaylistFile.FileTaskState.CANCELLED; }

        boolean isPending() { return state == PlaylistFile.FileTaskState.PENDING; }

        boolean isRunning() { return state == PlaylistFile.FileTaskState.RUNNING; }

        boolean isCancelled() { return state == PlaylistFile.FileTaskState.CANCELLED; }
    }

    /** A playlist saved as JSON in the app's files; timestamp is the save time in epoch ms. */
    static class PlaylistFile {
        enum FileTaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Read and written from different threads, hence volatile.
         */
        volatile FileTaskState state = FileTaskState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {}

        PlaylistFile(Playlist playlist) { this.playlist = playlist; }

        boolean isPending() { return state == FileTaskState.PENDING; }

        boolean isRunning() { return state == FileTaskState.RUNNING; }

        boolean isCancelled() { return state == FileTaskState.CANCELLED; }

        boolean hasFailed() { return state == FileTaskState.FAILED; }

        /**
         * Returns the loaded or given playlist, or null if there is neither.
         */
        Playlist toPlaylist(Context c) { return playlist; }

        void load(Context c, String filename) throws IOException {
            if (isCancelled()) return;
            state = FileTaskState.RUNNING;
            // A missing file throws here, before the try, and the exception reaches the caller.
            InputStream in = c.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // Optional fields default to null. source, both modes, items, each item's uri and
                // type, and timestamp are required.
                p.id = o.optString("id", null);
                p.name = o.optString("name", null);
                p.folder = o.optString("folder", null);
                p.ownerClassName = o.optString("ownerClassName", null);
                p.source = PlaylistSource.valueOf(o.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                JSONArray a = o.getJSONArray("items");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject j = a.getJSONObject(i);
                    AudioItem item = new AudioItem(j.getString("uri"), j.optString("title", null), j.optString("description", null),
                            AudioItem.TrackType.valueOf(j.getString("type")));
                    item.artist = j.optString("artist", null);
                    item.album = j.optString("album", null);
                    item.year = j.optString("year", null);
                    p.items.add(item);
                }
                // Goes through setCurrentIndex, so a saved index outside the item list becomes -1.
                p.setCurrentIndex(o.optInt("currentIndex", -1));
                timestamp = o.getLong("timestamp");
                playlist = p;
                // A cancel during loading keeps CANCELLED, although the playlist has already been
                // kept.
                if (!isCancelled()) state = FileTaskState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON or an unknown enum name marks the file FAILED instead of
                // throwing. Callers check hasFailed().
                state = FileTaskState.FAILED;
            } finally {
                in.close();
            }
        }

        void save(Context c, String filename) throws IOException {
            state = FileTaskState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray a = new JSONArray();
                // org.json's put drops a key whose value is null, so a null title or artist is
                // left out and load reads it back as null through optString.
                for (AudioItem item : playlist.items)
                    a.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex).put("items", a);
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = FileTaskState.FINISHED;
            } catch (JSONException e) {
                state = FileTaskState.FAILED;
                // JSON errors are marked FAILED, then rethrown as IOException.
                throw new IOException(e);
            }
        }
    }
}
