/*
 * Holds an ordered list of AudioItems with a cursor, currentIndex, where -1 means no current
 * track; the navigation methods move only the cursor, by order and repeat mode. Items reach a
 * Playlist only through the nested classes: PlaylistExpander gathers them from resource arrays or
 * by fetching .pls and .m3u files and build() copies them into a new instance, while
 * PlaylistLoader writes one, cursor included, to a JSON file in the app's files and reads it back.
 * Both nested classes keep state flags that another thread can poll or use to stop the work.
 */
package com.caldelor.freemusic2019;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's list of tracks with its cursor, order and repeat mode. Its id is the class name of the screen that
 * owns it, its name and folder the screen's playlist path (the folder its bundled assets live in).
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // Template data the playlist managers carry over to the expander.
    public String description, author, genre, language, tags, category, imageUrl, directory, baseUrl, fileExtension,
            defaultTrackType, title, subtitle, version, homepage, settings, metadata, options, extras, filesPath,
            descriptionsPath, titlesPath, trackTypesPath, artwork, coverImage, currentTrack, shuffleMode,
            trackPosition, rootPath, mediaPath, files, titles, descriptions, trackTypes;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any invalid index into -1 and advance sets
     * it when a list ends.
     */
    private int currentIndex = -1;
    /**
     * Shared by every playlist and used only for shuffle.
     */
    private static final Random random = new Random();

    public int size() { return items.size(); }

    public int getCurrentIndex() { return currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * Out-of-range indexes, -1 included, give null instead of throwing.
     */
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    public boolean isCurrentIndex(int index) { return index == currentIndex && isValidIndex(index); }

    // The same station's list, whichever instance.
    public boolean isSamePlaylist(Playlist other) { return other != null && id != null && id.equals(other.id); }

    // This very instance.
    public boolean matches(Object other) { return this == other; }

    public int indexOf(AudioItem item) { return items.indexOf(item); }

    /**
     * Returns the first item whose uri equals the argument, else -1; items with a null uri are
     * skipped, so a null argument always gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * E.g. 5 on a three-item list clears the cursor to -1 rather than clamping it.
     */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    /**
     * From the first track or from none (-1) it goes to the last track under ALL_TRACKS and to the
     * first otherwise; an empty list is left as is.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    // Moves on by order and repeat mode. A track that finished at the end of a list that does not repeat leaves
    // no current track (-1); a user's "next" there starts over.
    public void advance(AdvanceReason reason) {
        int size = items.size();
        // ONE_TRACK replays a finished track; a manual next still moves on, and with no current
        // track the normal moves below apply.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (order == PlaylistOrder.SHUFFLE && size > 1) {
            // Picks uniformly among the other tracks: with a current track it draws from size - 1
            // slots and shifts draws at or above the current index up by one, so a track never
            // follows itself; e.g. size 4, current 1, draw 1 gives 2. With no current track all
            // size tracks are candidates, and shuffle never ends the list.
            int next = random.nextInt(currentIndex < 0 ? size : size - 1);
            currentIndex = (currentIndex >= 0 && next >= currentIndex) ? next + 1 : next;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (size > 0 && (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    // True when a station's tracks hold a playlist file, which its manager must expand.
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // True at the first type name that maps to PLAYLIST.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    // Nothing to prepare: a playlist is ready once it is built or read.
    public static void prepare() { }

    /**
     * Builds a playlist: on a screen from its station's four track arrays as they are, in a playlist manager by
     * expanding them, that is downloading each playlist file (.pls or .m3u) among them and taking its entries.
     */
    public static class PlaylistExpander {
        /**
         * Matches .pls lines such as File2=..., Title2=... or Length2=-1, capturing the key, the
         * entry number and the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(File|Title|Length)(\\d+)=(.*)");

        public String path;
        public PlaylistSource source;
        public PlaylistOrder order;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description, author, genre, language, tags, category, imageUrl, directory, baseUrl,
                fileExtension, defaultTrackType, title, subtitle, version, homepage, settings, metadata, options,
                extras, filesPath, descriptionsPath, titlesPath, trackTypesPath, artwork, coverImage, currentTrack,
                shuffleMode, trackPosition, rootPath, mediaPath, files, titles, descriptions, trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending clears when expand starts and running spans the expand call; these and cancelled
         * are volatile so another thread can poll them or cancel.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * The connection being read, kept so cancel() can disconnect it from another thread and
         * break a blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) { }

        // A manager's expander, for the playlist with this id and name.
        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            path = name;
        }

        /**
         * Takes the four arrays as they are, with no downloads; they are read by the same index,
         * so titles, descriptions and types must be at least as long as files or an
         * ArrayIndexOutOfBoundsException follows.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        // Runs on the manager's worker thread; cancel() stops it from another.
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each playlist-file track is replaced in place by its entries and other tracks are
            // copied as they are; the same array-length rule as withResources holds.
            pending = false;
            running = true;
            try {
                // cancelled is checked between tracks; a file being read stops at its next line or
                // when cancel() drops its connection.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        readPlaylistFile(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // One failing playlist file ends the whole expansion, and build() then returns
                // null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        // Adds the entries of a .pls or .m3u file; an entry of unknown length (-1) is a live stream.
        private void readPlaylistFile(String url, String title, String description) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before any blocking call so cancel() can reach it while it is in use.
            connection = http;
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + http.getResponseCode());
                }
                // Read as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                List<AudioItem> entries = new ArrayList<>();
                // .pls keys group by their number, so File3 and Title3 fill one entry in any
                // order; entries keeps the order of first appearance.
                Map<String, AudioItem> numbered = new HashMap<>();
                String entryTitle = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    if (pls.matches()) {
                        AudioItem entry = numbered.get(pls.group(2));
                        if (entry == null) {
                            entry = new AudioItem(null, null, description, AudioItem.TrackType.FILE);
                            numbered.put(pls.group(2), entry);
                            entries.add(entry);
                        }
                        if (pls.group(1).equals("File")) {
                            entry.uri = new URL(http.getURL(), pls.group(3).trim()).toString();
                        } else if (pls.group(1).equals("Title")) {
                            entry.title = pls.group(3);
                        } else if (pls.group(3).trim().equals("-1")) {
                            entry.type = AudioItem.TrackType.LIVE_STREAM;
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        // An #EXTINF line describes the next URI line: duration -1 marks it live
                        // and the text after the first comma becomes its title; e.g.
                        // #EXTINF:-1,Night Mix gives a live entry titled Night Mix.
                        live = line.startsWith("#EXTINF:-1");
                        entryTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1) : null;
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
                            && !line.matches("\\w+=.*")) {
                        // Any other line that is not blank, a comment, a [section] header or
                        // key=value is a URI; the pending title and live flag apply to it alone.
                        entries.add(new AudioItem(new URL(http.getURL(), line).toString(), entryTitle, description,
                                live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.FILE));
                        entryTitle = null;
                        live = false;
                    }
                }
                // Entries that never got a File line are dropped; an entry without a title takes
                // the title of the track that named the file.
                for (AudioItem entry : entries) {
                    if (entry.uri != null) {
                        if (entry.title == null || entry.title.isEmpty()) {
                            entry.title = title;
                        }
                        items.add(entry);
                    }
                }
            } finally {
                http.disconnect();
                // Cleared once reading ends, so cancel() only disconnects a connection in use.
                connection = null;
            }
        }

        // null when expanding failed or was cancelled.
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = path;
            playlist.folder = path;
            // A null order or repeatMode keeps the Playlist defaults, SEQUENTIAL and OFF.
            if (order != null) {
                playlist.order = order;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // The new playlist starts with no current track (-1).
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // The flag is set first; any IOException the disconnect causes then marks the
            // expansion failed, and build() returns null either way.
            cancelled = true;
            // Read once into a local, since the worker thread clears the field when it finishes.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() { return cancelled; }

        /**
         * A cancelled expander never counts as pending.
         */
        public boolean isPending() { return pending && !cancelled; }

        public boolean isRunning() { return running; }
    }

    /**
     * Saves a playlist to a file in the app's files with the time it was saved, and reads one back.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED, which setState never overwrites; load
         * checks it before each buffer it reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the file read last was saved, in ms since the epoch.
        public long timestamp;
        private final Playlist playlist;
        /**
         * readPlaylist reads it without a null check, so a load must have succeeded first.
         */
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        // Reads a saved file and the time it was saved; readPlaylist then makes the playlist of it.
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                for (int n; state != LoaderState.CANCELLED && (n = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
                // A cancelled load leaves saved and timestamp as they were.
                if (state != LoaderState.CANCELLED) {
                    saved = new JSONObject(text.toString());
                    // A file without a numeric timestamp throws JSONException and ends as FAILED.
                    timestamp = saved.getLong("timestamp");
                    setState(LoaderState.DONE);
                }
            } catch (JSONException e) {
                // Bad JSON shows only in the state; I/O errors also propagate.
                setState(LoaderState.FAILED);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) {
            Playlist result = new Playlist();
            // Missing keys fall back to null or the Playlist defaults, but an unknown order,
            // repeatMode or track type name makes valueOf throw IllegalArgumentException.
            result.id = saved.optString("id", null);
            result.name = saved.optString("name", null);
            result.folder = saved.optString("folder", null);
            result.order = PlaylistOrder.valueOf(saved.optString("order", PlaylistOrder.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(saved.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = saved.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.optString("type", AudioItem.TrackType.FILE.name())));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                result.items.add(item);
            }
            // The cursor goes through setCurrentIndex, so one beyond the tracks read becomes -1.
            result.setCurrentIndex(saved.optInt("currentIndex", -1));
            return result;
        }

        /**
         * Needs a loader built with a playlist; the no-argument constructor leaves it null.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    "UTF-8")) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // The save time written here is what load later reports as timestamp, and
                // currentIndex is stored so readPlaylist restores the cursor.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                writer.write(json.toString());
                // DONE comes before try-with-resources closes the writer; if closing throws, the
                // state turns FAILED after all.
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // JSON errors surface as IOException, so callers handle one exception type.
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() { return state == LoaderState.CANCELLED; }

        public boolean hasFailed() { return state == LoaderState.FAILED; }

        public boolean isPending() { return state == LoaderState.PENDING; }

        public boolean isRunning() { return state == LoaderState.RUNNING; }
    }
}
