/*
 * Keeps a track list and a cursor into it, and steps the cursor according to the shuffle and
 * repeat modes. PlaylistExpander builds a playlist on a worker thread from resource arrays,
 * fetching RSS feeds and turning their items into tracks. PlaylistLoader writes a playlist to
 * internal storage as JSON and reads it back through toJson and fromJson. Both helpers expose a
 * state that another thread may cancel, and they check it between steps rather than interrupting
 * work in flight. The cursor is -1 while the list is empty and is set to the first track whenever
 * a build or load yields tracks.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An ordered list of tracks with a current index, the modes that step through it, and the
 * playback state the audio service last reported for it.
 */
public class Playlist {
    /** Track type codes of the PodcastNNNNN_track_types arrays. */
    public static final String TYPE_FEED = "feed";
    /**
     * Also the type build assumes for a track that has no entry in the types array.
     */
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_LIVE = "live";
    public static final String TYPE_ASSET = "asset";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionSource { MANUAL }

    /**
     * Shared by every playlist; prepare() replaces it.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String category;
    /** The feed's copyright line, image address, web page and cover image address. */
    public String copyright;
    public String imageUrl;
    public String link;
    public String coverImage;
    /** The feed's language code, e.g. "ar". */
    public String language;
    /** The assets folder that asset tracks are read from. */
    public String folder = "audio";
    /** The screen that owns this playlist, and a part of its name that also identifies it. */
    public String activityClassName;
    /**
     * Set only by PlaylistExpander.build and not written by toJson, so a loaded playlist has none.
     */
    public CharSequence classNameFragment;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not saved with the playlist; a loaded one starts Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track is kept.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 is never current, even though it equals currentIndex on an empty list.
     */
    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        // Uses AudioItem.equals, unlike the uri comparison of the overload below.
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // A null uri matches nothing and returns -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id and the same tracks in the same order. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == this) {
            return true;
        }
        // A playlist without an id is never the same as another instance, even one with the same
        // tracks.
        if (other == null || id == null || !id.equals(other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            // Compared pairwise in order, so the same tracks reordered count as different.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. Returns false at the end of the
     * list when nothing repeats. A manual step always moves, even with ONE_TRACK.
     */
    public boolean next(ExpansionSource source) {
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK, an automatic step (null source) keeps the current track and reports
        // success; a MANUAL step falls through.
        if (repeatMode == RepeatMode.ONE_TRACK && source == null && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle picks any other index at random, so it never ends the list and ignores OFF; with
        // one track it falls back to the sequential steps below.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int index;
            // The loop ends because at least two indices exist; from -1 the first pick always
            // stands.
            do {
                index = random.nextInt(items.size());
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            ++currentIndex;
            return true;
        }
        // E.g. three tracks at index 2: OFF with an automatic step returns false and stays at 2,
        // while ALL_TRACKS or a MANUAL step wraps to 0.
        if (repeatMode != RepeatMode.OFF || source != null) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track, wrapping from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From index 0, or from -1 when nothing is current, it goes to the last track; e.g.
            // four tracks at 0 give 3.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /** Starts a new shuffle order. */
    public static void prepare() {
        random = new Random();
    }

    /**
     * True when the arrays name a track that must be expanded over the network (a feed), so the
     * list comes from its PlaylistManager rather than straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only the first min(types, files) entries are looked at; a feed type past the end of the
        // files array doesn't count.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (TYPE_FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so unset fields are absent from the file and
        // read back as null by fromJson.
        json.put("id", id).put("name", name).put("title", title).put("author", author)
                .put("description", description).put("category", category).put("folder", folder)
                .put("copyright", copyright).put("imageUrl", imageUrl).put("link", link).put("coverImage", coverImage)
                .put("language", language)
                .put("activityClassName", activityClassName)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            // Each track keeps its type by enum name, which fromJson turns back with valueOf.
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("date", item.date)
                    .put("artist", item.artist).put("album", item.album).put("location", item.location)
                    .put("subtitle", item.subtitle).put("duration", item.duration)
                    .put("type", item.type.name()));
        }
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.coverImage = json.optString("coverImage", null);
        playlist.language = json.optString("language", null);
        // A missing folder keeps the default rather than becoming null.
        playlist.folder = json.optString("folder", playlist.folder);
        playlist.activityClassName = json.optString("activityClassName", null);
        // Unlike the optional fields, the modes, the items array and each item's type are
        // required; a missing one throws JSONException.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
            item.date = o.optString("date", null);
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.location = o.optString("location", null);
            item.subtitle = o.optString("subtitle", null);
            // A missing duration reads as 0.
            item.duration = o.optInt("duration");
            playlist.items.add(item);
        }
        // No saved index is read; a restored playlist with tracks starts at its first.
        if (!playlist.items.isEmpty()) {
            playlist.currentIndex = 0;
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file in internal storage, or loads one back with the time it was
     * saved. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set from another thread is seen by load and save between their
         * steps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Returns the playlist given to the constructor or the last one loaded; the context isn't
         * used.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public Playlist load(Context context, String filename) throws IOException {
            // A loader cancelled before starting does nothing and returns null.
            if (!begin()) {
                return null;
            }
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
                    Playlist loaded = fromJson(json.getJSONObject("playlist"));
                    // A cancel that came during the read discards the result: timestamp and
                    // playlist keep their earlier values.
                    if (isCancelled()) {
                        return null;
                    }
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    end(LoaderState.DONE);
                    return loaded;
                } finally {
                    in.close();
                }
            } catch (JSONException e) {
                // A JSON error is rethrown as IOException, so callers handle one exception type;
                // the state becomes FAILED unless it is already CANCELLED.
                end(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // Cancelled before starting: nothing is written.
            if (!begin()) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                // The save time becomes the timestamp a later load exposes.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Playlist not saved to " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Synchronized with end; once the state is CANCELLED, neither method changes it.
         */
        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void end(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays. Feed entries are expanded: the feed is
     * fetched and each of its items becomes a track. cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        public String name;
        public String title;
        public String author;
        public String description;
        public String category;
        public String copyright;
        public String imageUrl;
        public String link;
        public String coverImage;
        public String language;
        public ExpansionSource expansionSource;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that shows one track of the list. */
        public String itemClassName;
        private String id;
        private String activityClassName;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile: cancel() may be called from another thread while build runs on a worker.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean started;

        /** A screen's expander: the playlist is the screen's own. */
        public PlaylistExpander(Context context) {
            // The playlist records the screen's class name, and build derives classNameFragment
            // from it.
            activityClassName = context.getClass().getName();
        }

        /** A playlist manager's expander for the loaded playlist with this id. */
        public PlaylistExpander(String id, String title) {
            // No activity class is set, so the built playlist has neither activityClassName nor
            // classNameFragment.
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The four arrays are matched by position; files sets the track count.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet building. */
        public boolean isPending() {
            // False once build has started or after a cancel, even one that came before build.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Returns the playlist, or null when cancelled or when a feed can't be fetched or read.
         * Runs on a worker thread: feeds are fetched over HTTP.
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                // id and name fall back to each other, so a screen's expander with only a name
                // gets that name as its id too.
                playlist.id = id != null ? id : name;
                playlist.name = name != null ? name : id;
                playlist.title = title;
                playlist.author = author;
                playlist.description = description;
                playlist.category = category;
                playlist.copyright = copyright;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.coverImage = coverImage;
                playlist.language = language;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.activityClassName = activityClassName;
                if (activityClassName != null) {
                    // The simple class name, e.g. "a.b.MainActivity" gives "MainActivity"; a name
                    // without dots is kept whole.
                    playlist.classNameFragment = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
                }
                for (int i = 0; i < files.length; ++i) {
                    // Checked before each track, so a cancel takes effect between tracks or feed
                    // fetches, not during one.
                    if (cancelled) {
                        return null;
                    }
                    // Arrays shorter than files are tolerated: a missing type means audio, and a
                    // missing title or description is null.
                    String type = i < types.length ? types[i] : TYPE_AUDIO;
                    String itemTitle = i < titles.length ? titles[i] : null;
                    String itemDescription = i < descriptions.length ? descriptions[i] : null;
                    if (TYPE_FEED.equals(type)) {
                        // One feed that can't be fetched or read fails the whole build.
                        if (!expandFeed(files[i], playlist.items)) {
                            return null;
                        }
                    } else {
                        playlist.items.add(new AudioItem(files[i], itemTitle, itemDescription,
                                AudioItem.TrackType.fromCode(type)));
                    }
                }
                // A cancel during the last track's work still discards the result.
                if (cancelled) {
                    return null;
                }
                if (!playlist.items.isEmpty()) {
                    playlist.currentIndex = 0;
                }
                return playlist;
            } finally {
                // Reset on every exit, including the null returns and exceptions.
                running = false;
            }
        }

        /** Adds the feed's items; false when it can't be fetched or parsed. */
        private boolean expandFeed(String feedUrl, List<AudioItem> into) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Only a plain 200 is accepted; any other code, including a redirect that
                    // isn't followed, fails the feed.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    InputStream in = connection.getInputStream();
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // A malformed feed ends the expansion through the exception, without a report.
                    builder.setErrorHandler(new DefaultHandler());
                    Document document = builder.parse(in);
                    // A well-formed document without a channel element isn't treated as a feed.
                    if (document.getElementsByTagName("channel").getLength() == 0) {
                        return false;
                    }
                    // Item elements are found at any depth, in document order.
                    NodeList nodes = document.getElementsByTagName("item");
                    for (int i = 0; i < nodes.getLength(); ++i) {
                        Element element = (Element) nodes.item(i);
                        Element enclosure = firstChild(element, "enclosure");
                        // Items without an enclosure URL are skipped rather than failing the feed.
                        if (enclosure == null || enclosure.getAttribute("url").length() == 0) {
                            continue;
                        }
                        AudioItem item = new AudioItem(enclosure.getAttribute("url"), childText(element, "title"),
                                childText(element, "description"), AudioItem.TrackType.AUDIO);
                        // pubDate is kept as raw text.
                        item.date = childText(element, "pubDate");
                        item.artist = childText(element, "author");
                        into.add(item);
                    }
                    return true;
                } finally {
                    // Disconnected on every path, including the early false returns.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Any exception, whether a bad URL, an I/O error or a parse error, means the feed
                // failed.
                return false;
            }
        }

        private static Element firstChild(Element parent, String tag) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Only direct children are searched and the name must match exactly, so a prefixed
                // tag such as itunes:author is not taken for author.
                if (node instanceof Element && tag.equals(node.getNodeName())) {
                    return (Element) node;
                }
            }
            return null;
        }

        private static String childText(Element parent, String tag) {
            Element child = firstChild(parent, tag);
            // The text is trimmed; a missing child gives null.
            return child != null ? child.getTextContent().trim() : null;
        }
    }

    /**
     * Reads until the end of the stream and leaves closing to the caller; the whole body is held
     * in memory.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
