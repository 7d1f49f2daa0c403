/*
 * Holds the tracks of one list with its metadata, a current index and the repeat, shuffle and
 * update modes. next() and previous() walk the list in play order, which is either the item order
 * or, while shuffling, the shuffleOrder permutation; positionOf() and indexAt() map between item
 * indexes and play positions. PlaylistExpander collects tracks from resource arrays or RSS feeds
 * and build() turns them into a Playlist. PlaylistLoader writes a Playlist as JSON to a private
 * file and rebuilds it through a PlaylistExpander, and its state and the expander's flags are
 * volatile so that another thread can poll or cancel them.
 */
package com.garlenix.yassenmichary;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position and repeat and shuffle modes. It is made by a
 * PlaylistExpander and saved and read back by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Whether the list is refreshed on its own or only when asked. */
    public enum UpdateMode { AUTOMATIC, MANUAL }

    /** Who moves to the next track: the user, or the end of the current track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One Random shared by all lists, so prepareShuffle() affects every later shuffle().
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String date;
    /** The activity the list was made for. */
    public String className;
    /** The part of the id before '/', the name shared by the classes of one screen. */
    public String classNameKey;
    /** The asset folder the asset tracks are in; null for the assets root. */
    public String audioFolder;
    public UpdateMode updateMode;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The play order of the item indexes while shuffling; null until shuffle() runs. */
    public List<Integer> shuffleOrder;
    public List<AudioItem> items;
    /**
     * -1 means that no track is current; getCurrentItem() then returns null.
     */
    private int currentIndex = -1;

    /**
     * Private, so lists are made only through PlaylistExpander.build().
     */
    private Playlist(String id, String className, List<AudioItem> items) {
        this.id = id;
        this.className = className;
        // The key is the id up to the first '/': "stories/3" gives "stories", and an id without a
        // '/' is its own key.
        this.classNameKey = id == null ? null : id.split("/")[0];
        this.items = items;
    }

    /** True when a row of the track types array is a feed that must be fetched to make the list. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only rows present in both arrays are checked, and a type name that is not an
        // AudioItem.Type constant makes valueOf throw IllegalArgumentException.
        final String[] types = context.getResources().getStringArray(typesRes);
        final String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i].trim()) == AudioItem.Type.RSS_FEED) {
                return true;
            }
        }
        return false;
    }

    /** Reseeds the random source of shuffle(). */
    public static void prepareShuffle() {
        random.setSeed(System.nanoTime());
    }

    public boolean isSameAs(Playlist other) {
        // Ids are compared with TextUtils.equals, so two null ids count as equal; the items are
        // not compared.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list with the same items in the same order. */
    public boolean matches(Playlist other) {
        // Ids and sizes are compared first, then each item pairwise with AudioItem.isSameAs, so
        // the same tracks in another order do not match.
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).isSameAs(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: any int is stored, and getCurrentItem() returns null for an
        // index out of range.
        currentIndex = index;
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches the uri with TextUtils.equals, so a null uri finds the first item whose uri is null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The cache key (uri) of the item at the index. */
    public String keyAt(int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the next track in play order. A track that ended repeats under ONE_TRACK; at the end
     * of the list an ended track stops the list (index -1) unless it repeats, and the user wraps to
     * the first track.
     */
    public void next(AdvanceType type) {
        // ONE_TRACK holds an ended track only while the current index is valid; with no current
        // track the list advances as usual.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // positionOf(-1) is -1 in both orders (shuffleOrder.indexOf finds no -1), so with no
        // current track the next position is 0, the first track in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            // For example, with three items, sequential order and current index 2, position 3 is
            // past the end: an ended track under OFF gives -1 and the list stops, while ALL_TRACKS
            // or a user skip wraps to 0.
            position = type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF ? -1 : 0;
        }
        // In an empty list position 0 is invalid, so the index becomes -1.
        currentIndex = isValidIndex(position) ? indexAt(position) : -1;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        // With no current track the position is -2 and wraps to the last track; for example,
        // sequential order with 4 items and current index 0 gives -1, which becomes 3.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = isValidIndex(position) ? indexAt(position) : -1;
    }

    /** Draws a new random play order. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses the shared Random, so reseeding it through prepareShuffle() changes the orders
        // drawn afterwards.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        // The size check makes an order drawn before the items changed fall back to the item order
        // instead of mapping to missing or stray indexes.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int positionOf(int index) {
        // Item index to play position: where the index sits in shuffleOrder, or the index itself.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Writes the list fields and, for each item, the AudioItem fields that fromJson reads back;
     * currentIndex, shuffleOrder, playerState, audioFolder and classNameKey are not saved.
     * JSONObject.put drops a key whose value is null, and the modes are written as their names.
     */
    private JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("type", item.type).put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("published", item.published).put("genre", item.genre).put("durationSeconds", item.durationSeconds));
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("imageUrl", imageUrl).put("author", author).put("date", date).put("className", className)
                .put("updateMode", updateMode).put("repeatMode", repeatMode).put("shuffleMode", shuffleMode)
                .put("items", array);
    }

    /**
     * Rebuilds the list through a PlaylistExpander so that the rules of build() apply:
     * classNameKey is derived again from the id, and a SHUFFLE list gets a freshly drawn order.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        final PlaylistExpander expander = new PlaylistExpander(text(json, "id"), text(json, "title"));
        expander.description = text(json, "description");
        expander.imageUrl = text(json, "imageUrl");
        expander.author = text(json, "author");
        expander.date = text(json, "date");
        expander.activityClassName = text(json, "className");
        expander.updateMode = mode(json, "updateMode", UpdateMode.class);
        expander.repeatMode = mode(json, "repeatMode", RepeatMode.class);
        expander.shuffleMode = mode(json, "shuffleMode", ShuffleMode.class);
        // A missing items array throws JSONException, which read() turns into an IOException.
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                    AudioItem.Type.valueOf(o.getString("type")));
            item.artist = text(o, "artist");
            item.album = text(o, "album");
            item.year = text(o, "year");
            item.published = text(o, "published");
            item.genre = text(o, "genre");
            item.durationSeconds = o.optInt("durationSeconds");
            expander.items.add(item);
        }
        return expander.build();
    }

    private static String text(JSONObject json, String key) {
        // isNull is true for a missing key as well as for a JSON null, and both give null here.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static <E extends Enum<E>> E mode(JSONObject json, String key, Class<E> type) {
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant of
        // the type.
        return json.isNull(key) ? null : Enum.valueOf(type, json.optString(key));
    }

    /**
     * Makes playlists: from the four parallel track arrays (files, titles, descriptions, types), where
     * an RSS_FEED row is fetched and its episodes become the tracks.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String date;
        public String activityClassName;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started is true only while expand() runs and expanding only while a feed is read;
         * cancelled and failed are never cleared once set, so build() then returns null. All of
         * them are volatile so that another thread can poll them.
         */
        private volatile boolean started;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed connection in use, kept here so that cancel() on another thread can disconnect
         * it and make a blocked read fail.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track a row of the arrays. Callers use it only for lists with no feed row
         * (isExpandable false), so nothing is fetched on their thread.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds the tracks of the rows; a feed row is fetched and parsed, so this runs on a worker thread. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Rows are taken by index from all four arrays, so titles, descriptions and types need
            // at least as many entries as files. Adding stops once the expander is cancelled, and
            // an IOException or parse error from a feed marks it failed and skips the remaining
            // rows.
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.Type type = AudioItem.Type.valueOf(types[i].trim());
                    if (type == AudioItem.Type.RSS_FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // started returns to false even after a failure, so isStarted() reports only a run
                // in progress.
                started = false;
            }
            return this;
        }

        /** Null when expanding failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // The items are copied into a new list, so later expand() calls do not change a list
            // already built.
            final Playlist playlist = new Playlist(id, activityClassName, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.date = date;
            playlist.updateMode = updateMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A SHUFFLE list gets its play order drawn here, so each call to build() draws its own
            // order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops the expansion; a feed being read is disconnected. */
        public void cancel() {
            // The flag is set first so that the loops in expand() and readFeed() stop; the field
            // is copied to a local because readFeed() may set it to null at the same time.
            cancelled = true;
            final HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a track; the channel fills the
         * list's title, description, author, image and date where they are not set.
         */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // With namespaces off, prefixed tags such as itunes:author keep their prefix in
            // getName() and so match the case labels below.
            expanding = true;
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the XML declaration or
                // the bytes.
                parser.setInput(in, null);
                String channelTitle = null;
                String channelAuthor = null;
                // Non-null only between an item's start and end tags: tags seen then fill the
                // track, and all other tags fill the channel fields.
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    final String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        // Each item starts as a REMOTE_FILE with the channel title as album and
                        // the channel author as artist, as far as those were read before it; an
                        // itunes:author inside the item replaces the artist.
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
                        item.album = channelTitle;
                        item.artist = channelAuthor;
                    } else if (item != null) {
                        switch (name) {
                            case "title": item.title = parser.nextText(); break;
                            case "description": item.description = parser.nextText(); break;
                            case "pubDate": item.published = parser.nextText(); break;
                            case "category": item.genre = parser.nextText(); break;
                            case "itunes:author": item.artist = parser.nextText(); break;
                            case "itunes:duration": item.durationSeconds = seconds(parser.nextText()); break;
                            case "enclosure": item.uri = parser.getAttributeValue(null, "url"); break;
                        }
                    } else {
                        // Channel values fill only the list fields still null, so values set
                        // before expand() or by an earlier feed are kept; the channel title and
                        // author are still read for the items that follow.
                        switch (name) {
                            case "title": channelTitle = parser.nextText(); title = title == null ? channelTitle : title; break;
                            case "description": description = description == null ? parser.nextText() : description; break;
                            case "itunes:author": channelAuthor = parser.nextText(); author = author == null ? channelAuthor : author; break;
                            // Any url tag outside an item, such as the one inside the channel's
                            // image element, sets imageUrl.
                            case "url": imageUrl = imageUrl == null ? parser.nextText() : imageUrl; break;
                            // The first pubDate or lastBuildDate seen outside the items sets date,
                            // stored as the raw text of the feed.
                            case "pubDate": case "lastBuildDate": date = date == null ? parser.nextText() : date; break;
                        }
                    }
                }
            } finally {
                // Runs even when parsing throws or cancel() has already disconnected, so the
                // connection is always released and expanding is reset.
                connection.disconnect();
                connection = null;
                expanding = false;
            }
        }

        /** "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
        private static int seconds(String duration) {
            // Each part multiplies the running total by 60 before it is added; for example
            // "1:02:05" gives (1*60+2)*60+5 = 3725, and any part that is not a number gives 0.
            int seconds = 0;
            try {
                for (String part : duration.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to an app-private file as JSON, {"timestamp": ms, "playlist": {...}}, and reads it back.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Written by the thread doing the work and read elsewhere, hence volatile; no method here
         * sets CANCELLED, so it can only be set directly through this field.
         */
        public volatile State state = State.IDLE;
        /** When the file was saved, in ms. */
        public long timestamp;
        private Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the time the file was saved; throws FileNotFoundException when there is no such file. */
        public void open(Context context, String fileName) throws IOException {
            // Parses the whole file only to read the timestamp; a file without one gives 0, and
            // the state ends as DONE or FAILED.
            this.fileName = fileName;
            timestamp = readFile(context).optLong("timestamp");
        }

        /** Reads the playlist of the file that open() found. */
        public Playlist read(Context context) throws IOException {
            // Reads and parses the file again, using the fileName stored by open(); a JSON error
            // in the playlist part turns the DONE that readFile left into FAILED and is rethrown
            // as an IOException.
            final JSONObject json = readFile(context);
            try {
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                finish(false);
                throw new IOException(e);
            }
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            begin(State.SAVING);
            boolean done = false;
            // MODE_PRIVATE replaces any earlier file with that name, and the state ends as DONE
            // once the text has been written, or as FAILED when building the JSON or writing it
            // throws.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8"));
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private JSONObject readFile(Context context) throws IOException {
            begin(State.LOADING);
            boolean done = false;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8 KB reads still decodes correctly.
            try (InputStream in = context.openFileInput(fileName)) {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, count);
                }
                final JSONObject json = new JSONObject(text.toString("UTF-8"));
                done = true;
                return json;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        /** A cancel set from another thread is kept. */
        private void begin(State next) {
            // For example, a load that is cancelled while reading ends as CANCELLED, not as DONE
            // or FAILED.
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        private void finish(boolean done) {
            // done is still false whenever an exception left the try block, so that path ends as
            // FAILED.
            begin(done ? State.DONE : State.FAILED);
        }
    }
}
