/*
 * Keeps the tracks in list order, plus a lazily made shuffled order that maps play steps to track
 * indexes. next and previous work in steps and convert with trackAt and stepOf, while currentIndex
 * stays a track index. The builders copy their public fields and tracks into a new Playlist, and
 * the expander first fetches M3U entries on a worker thread. PlaylistLoader saves with toJson and
 * reads back with fromJson, keeping the current index and the shuffled order. Expander and loader
 * share LoaderState, and their finish never replaces CANCELLED.
 */
package com.calvotia.rezpectordev;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of AudioItems with a current index and the shuffle and repeat modes that move it.
 * Its id names the list: a reloaded or re-expanded copy has the same id (see matches). The screens
 * build it with PlaylistBuilder; the playlist managers expand it with PlaylistExpander and keep it
 * in a JSON file with PlaylistLoader.
 */
public class Playlist
{
    /**
     * Under SHUFFLE, next and previous follow the order array; under SEQUENTIAL they follow the
     * list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * next checks ONE_TRACK before moving; OFF and ALL_TRACKS differ only at the two ends of the
     * order.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * The only expand mode; it is saved and loaded by name like the other modes.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the list moves on: a request of the user, or the end of the track that played.
     * RepeatMode.ONE_TRACK holds the list on its track only for COMPLETED.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String title;
    /** The assets folder of the ASSET tracks; null or empty when they sit at the top. */
    public String folder;
    /**
     * A null mode is saved as an absent key and loads back as the default shown here.
     */
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The screen that owns the list. */
    public String ownerClassName;
    /** The playback service's state, copied in when the list is handed to it; not saved. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The list's own texts, which the playlist managers carry over into an expanded list. */
    public String titles, trackTypes, descriptions, description, artwork, author, tags, genre, notes,
            creator, info, annotation, image, coverArt;

    /**
     * Filled only by the builders and fromJson; this class has no method that adds or removes
     * tracks later.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A track index into items, not a step of the play order; it stays -1 until a track is chosen.
     */
    private int currentIndex = -1;
    /** The shuffled play order, track indexes; made by shuffle(), or when first needed. */
    private int[] order;

    /**
     * Package-private, so playlists come only from the builders or fromJson.
     */
    Playlist() {
    }

    /**
     * The screens call this before comparing their list with the playback service's. The lists
     * keep no shared state, so there is nothing to bring up to date.
     */
    public static void sync() {
    }

    /**
     * Whether any entry of the parallel track arrays is a remote playlist (an M3U file at a url or
     * stream entry), which only PlaylistExpander turns into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);

        // Walks the files array. types must have at least as many entries, since both arrays are
        // read at the same index.
        for (int i = 0; i < files.length; i++) {
            if (isRemotePlaylist(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isRemotePlaylist(String type, String file) {
        String path = Uri.parse(file).getPath();

        return AudioItem.Type.of(type).isRemote() && (path != null) && path.toLowerCase(Locale.US).endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * @return the item, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);

        return (item == null) ? null : item.uri;
    }

    /**
     * @return -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes the index as given, with no range check. An out-of-range value reads as no current
     * track in getCurrentItem and makes next and previous restart at the first step.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the first index of an item that matches the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the first index of an item with that uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals also matches two null uris.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list by id, whether or not it is the same object. False for null.
     */
    public boolean matches(Playlist other) {
        // TextUtils.equals makes two lists with null ids match each other.
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /**
     * The very same object.
     */
    public boolean sameAs(Playlist other) {
        return (this == other);
    }

    /**
     * The same tracks in the same play order, each list's shuffle mode applied.
     */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        // Compares step by step, so two SHUFFLE lists match only when their orders give the same
        // tracks. Calling this may create a missing order for either list. Two empty lists count
        // as the same.
        for (int step = 0; step < size(); step++) {
            if (!AudioItem.areSame(items.get(trackAt(step)), other.items.get(other.trackAt(step)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, used while the shuffle mode is SHUFFLE. The list itself and
     * its indexes stay as they are.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Collections.shuffle uses its own default random source, so each call gives an
        // independent order. The result is always a permutation of 0 to size-1.
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. With no current track it moves to the first.
     * RepeatMode.ONE_TRACK keeps the current track when the reason is COMPLETED; at the end
     * ALL_TRACKS starts over and the other modes stay on the last track.
     *
     * @return false when there is no track to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            // A fresh start takes the first step of the play order, whatever the reason or the
            // repeat mode; under SHUFFLE that is order[0], not track 0.
            currentIndex = trackAt(0);
            return true;
        }
        // Returns true without moving, so the same track stays current.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL)) {
            return true;
        }
        // Example under SHUFFLE with order [2,0,1]: current track 0 is step 1, so the next step,
        // 2, gives track 1. From track 1, step 3 is past the end, and ALL_TRACKS wraps to step 0,
        // which is track 2.
        int step = stepOf(currentIndex) + 1;
        if (step >= items.size()) {
            // The other modes return false and leave currentIndex on the last step.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = trackAt(step);
        return true;
    }

    /**
     * Moves to the previous track of the play order; at the start ALL_TRACKS goes to the last one
     * and the other modes stay on the first.
     *
     * @return false when there is no track to move to.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        // previous ignores ONE_TRACK: a step back always either moves or returns false.
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = items.size() - 1;
        }
        currentIndex = trackAt(step);
        return true;
    }

    /**
     * Remakes the order when there is none or when the track count has changed, for example after
     * loading an order of the wrong length. So trackAt never indexes past the order's end.
     */
    private int[] playOrder() {
        if ((order == null) || (order.length != items.size())) {
            shuffle();
        }
        return order;
    }

    private int trackAt(int step) {
        // Under SEQUENTIAL a step is its own track index.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder()[step] : step;
    }

    /**
     * The inverse of trackAt: a linear search of the shuffled order on each call. An index not
     * found in the order falls back to itself.
     */
    private int stepOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] playOrder = playOrder();
            for (int step = 0; step < playOrder.length; step++) {
                if (playOrder[step] == index) {
                    return step;
                }
            }
        }
        return index;
    }

    /**
     * Android's JSONObject.put removes a key whose value is null, so null fields leave no key.
     * fromJson's text treats a missing key and a JSON null alike.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("expandMode", (expandMode == null) ? null : expandMode.name());
        json.put("shuffleMode", (shuffleMode == null) ? null : shuffleMode.name());
        json.put("repeatMode", (repeatMode == null) ? null : repeatMode.name());
        json.put("ownerClassName", ownerClassName);
        json.put("titles", titles);
        json.put("trackTypes", trackTypes);
        json.put("descriptions", descriptions);
        json.put("description", description);
        json.put("artwork", artwork);
        json.put("author", author);
        json.put("tags", tags);
        json.put("genre", genre);
        json.put("notes", notes);
        json.put("creator", creator);
        json.put("info", info);
        json.put("annotation", annotation);
        json.put("image", image);
        json.put("coverArt", coverArt);
        // The current index and the shuffled order are both written, so a reloaded list resumes at
        // the same track in the same order.
        json.put("currentIndex", currentIndex);
        if (order != null) {
            JSONArray playOrder = new JSONArray();
            for (int index : order) {
                playOrder.put(index);
            }
            json.put("order", playOrder);
        }

        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("uri", item.uri);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            // The type is stored by its enum name and read back with valueOf, not with Type.of.
            track.put("type", (item.type == null) ? null : item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * The modes keep their defaults when a key is absent or null. currentIndex and items are
     * required, and a missing one throws JSONException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();

        playlist.id = text(json, "id");
        playlist.title = text(json, "title");
        playlist.folder = text(json, "folder");
        if (!json.isNull("expandMode")) {
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        }
        if (!json.isNull("shuffleMode")) {
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        }
        if (!json.isNull("repeatMode")) {
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        }
        playlist.ownerClassName = text(json, "ownerClassName");
        playlist.titles = text(json, "titles");
        playlist.trackTypes = text(json, "trackTypes");
        playlist.descriptions = text(json, "descriptions");
        playlist.description = text(json, "description");
        playlist.artwork = text(json, "artwork");
        playlist.author = text(json, "author");
        playlist.tags = text(json, "tags");
        playlist.genre = text(json, "genre");
        playlist.notes = text(json, "notes");
        playlist.creator = text(json, "creator");
        playlist.info = text(json, "info");
        playlist.annotation = text(json, "annotation");
        playlist.image = text(json, "image");
        playlist.coverArt = text(json, "coverArt");
        playlist.currentIndex = json.getInt("currentIndex");
        // A saved order is taken as is; if its length does not match the tracks, playOrder makes a
        // new one on first use.
        JSONArray playOrder = json.optJSONArray("order");
        if (playOrder != null) {
            playlist.order = new int[playOrder.length()];
            for (int i = 0; i < playlist.order.length; i++) {
                playlist.order[i] = playOrder.getInt(i);
            }
        }

        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            String type = text(track, "type");
            AudioItem item = new AudioItem(text(track, "title"), text(track, "uri"), text(track, "description"),
                    (type == null) ? null : AudioItem.Type.valueOf(type));
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Gives null for a missing key as well as for a JSON null value.
     */
    private static String text(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Builds a Playlist: the screens set its fields and add the tracks of their resource arrays.
     */
    public static class PlaylistBuilder {
        /**
         * build copies these public fields into the Playlist, so set them before calling it; build
         * can run more than once.
         */
        public String id;
        public String title;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String titles, trackTypes, descriptions, description, artwork, author, tags, genre, notes,
                creator, info, annotation, image, coverArt;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder() {
        }

        /**
         * Adds one track for each entry of the four parallel string arrays, as they stand: an M3U
         * entry is not fetched here (see PlaylistExpander).
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] trackTitles = resources.getStringArray(titlesResId);
            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);

            // Loops over files. The title, description and type arrays must be at least as long,
            // with entry i of each making track i.
            for (int i = 0; i < files.length; i++) {
                add(files[i], trackTitles[i], trackDescriptions[i], types[i]);
            }
            return this;
        }

        void add(String uri, String trackTitle, String trackDescription, String type) {
            // The type string goes through AudioItem.Type.of, the same mapping that
            // isRemotePlaylist uses.
            items.add(new AudioItem(trackTitle, uri, trackDescription, AudioItem.Type.of(type)));
        }

        /**
         * Each build gets its own item list holding the same AudioItem objects, with no current
         * track (-1) and no shuffled order yet.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();

            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.titles = titles;
            playlist.trackTypes = trackTypes;
            playlist.descriptions = descriptions;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.tags = tags;
            playlist.genre = genre;
            playlist.notes = notes;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.coverArt = coverArt;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Builds a Playlist from the track arrays on a worker thread: a remote playlist entry (an M3U
     * file at a url or stream entry) is fetched and replaced by its tracks, which take the entry's
     * type, description and, without an #EXTINF title, its title. cancel() may come from another
     * thread; it is checked between network steps. build() gives null after a failed fetch or a
     * cancel.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        /**
         * Volatile because cancel may be called from another thread while expand runs; it stays
         * PENDING until expand starts.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Runs on the calling thread and blocks on the network for each remote entry. The first
         * IOException ends the whole expansion as FAILED, so build gives null even for tracks
         * already added.
         */
        public PlaylistExpander expand(String[] files, String[] trackTitles, String[] trackDescriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // A cancel stops the loop before the next entry, and finish then keeps CANCELLED
                // instead of DONE.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    if (isRemotePlaylist(types[i], files[i])) {
                        addRemoteTracks(files[i], trackTitles[i], trackDescriptions[i], types[i]);
                    }
                    else {
                        add(files[i], trackTitles[i], trackDescriptions[i], types[i]);
                    }
                }
                finish(PlaylistLoader.LoaderState.DONE);
            }
            catch (IOException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private void addRemoteTracks(String uri, String trackTitle, String trackDescription, String type) throws IOException {
            URL playlistUrl = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection)playlistUrl.openConnection();

            try {
                // An http error status makes getInputStream throw, which fails the expansion. The
                // body is read as UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String extinfTitle = null;
                String line;

                while (!isCancelled() && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" gives the title "Artist - Song", the text after
                    // the first comma; it applies only to the next track line.
                    if (line.startsWith("#EXTINF:") && (line.indexOf(',') >= 0)) {
                        extinfTitle = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if ((line.length() > 0) && !line.startsWith("#")) {
                        add(new URL(playlistUrl, line).toString(), (extinfTitle != null) ? extinfTitle : trackTitle,
                                trackDescription, type);
                        // Reset so that the next track without its own #EXTINF falls back to the
                        // entry's title.
                        extinfTitle = null;
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }

        /**
         * CANCELLED is final: a late DONE or FAILED does not overwrite it.
         */
        private void finish(PlaylistLoader.LoaderState end) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = end;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return (state == PlaylistLoader.LoaderState.CANCELLED);
        }

        public boolean isPending() {
            return (state == PlaylistLoader.LoaderState.PENDING);
        }

        public boolean isRunning() {
            return (state == PlaylistLoader.LoaderState.RUNNING);
        }

        @Override
        public Playlist build() {
            // Anything but DONE gives null: still pending, still running, failed or cancelled.
            return (state == PlaylistLoader.LoaderState.DONE) ? super.build() : null;
        }
    }

    /**
     * Writes a Playlist as JSON to a file of the app's private storage, or reads one back with the
     * file's modification time. Its state may be set to CANCELLED from another thread; a load that
     * finds it so gives no playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by finish, which then keeps
         * it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's modification time, in milliseconds since the epoch, set by load. */
        public long timestamp;

        /**
         * Set only by the saving constructor; a loader made without a playlist has nothing to
         * save.
         */
        private Playlist playlist;
        /**
         * The raw file text, kept by load for read.
         */
        private String text;

        /** A loader that loads. */
        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its time; read then makes the Playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // load and read are split: load does the file I/O and records the time, and read
            // parses. read needs a successful load first.
            state = LoaderState.RUNNING;
            try {
                File file = context.getFileStreamPath(filename);
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                }
                finally {
                    in.close();
                }
                // The time is taken after the contents are read, from the same private file.
                timestamp = file.lastModified();
            }
            catch (IOException e) {
                // The state is set before rethrowing, so a caller polling isFailed sees it; a
                // cancel that was already set stays.
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.DONE);
        }

        /**
         * Only parses. On success the state stays as load left it; bad JSON text sets FAILED and
         * comes out as an IOException.
         */
        public Playlist read(Context context) throws IOException {
            try {
                return fromJson(new JSONObject(text));
            }
            catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves any
                // existing file untouched.
                byte[] json = playlist.toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                }
                finally {
                    out.close();
                }
            }
            catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.DONE);
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return (state == LoaderState.PENDING);
        }

        public boolean isRunning() {
            return (state == LoaderState.RUNNING);
        }

        public boolean isCancelled() {
            return (state == LoaderState.CANCELLED);
        }

        public boolean isFailed() {
            return (state == LoaderState.FAILED);
        }
    }
}
