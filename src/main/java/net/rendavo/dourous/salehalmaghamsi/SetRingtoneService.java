/*
 * Requests run one at a time on the IntentService worker thread: onHandleIntent copies the track
 * to a local file, adds that file to MediaStore and sets the resulting content URI as the system
 * default. Any IOException or RuntimeException along the way ends the request with the error
 * broadcast instead. Replies go through LocalBroadcastManager, so only receivers inside this app
 * see them.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_*): the track (an asset of AUDIO_FOLDER, the cached download, or else the
 * remote file) is copied into the app's external media folder, entered in MediaStore and set with
 * RingtoneManager.setActualDefaultRingtoneUri. Replies RINGTONE_SET or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.rendavo.dourous.salehalmaghamsi";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + ".SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + ".SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + ".SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + ".SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + ".SetRingtoneService.ERROR";

    public static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    /** The download cache the screens share; its map is found through AudioCacheService's registry. */
    static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a request, nothing is attempted and no reply is broadcast.
        if (intent == null) {
            return;
        }
        Intent reply;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // These items are refused before anything is written, and reported through the same
            // error reply as any later failure.
            if (item == null || item.isUnavailable() || item.isLiveStream()) {
                throw new IOException("no file to use");
            }
            // A request without a type sets the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copyToMediaFolder(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = insertIntoMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(BROADCAST_RINGTONE_SET);
        }
        catch (IOException | RuntimeException e) {
            reply = new Intent(BROADCAST_ERROR);
            // Exceptions without a message are reported by class name, e.g. a bare
            // NullPointerException yields "NullPointerException".
            reply.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.service_ringtone_failed,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private File copyToMediaFolder(AudioItem item, String assetFolder, int type) throws IOException {
        File base = null;
        // getExternalMediaDirs exists from API 21 on; older devices, or an empty array, fall back
        // to getExternalFilesDir, which can return null when storage is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] mediaDirs = getExternalMediaDirs();
            base = mediaDirs.length > 0 ? mediaDirs[0] : null;
        }
        if (base == null) {
            base = getExternalFilesDir(null);
        }
        if (base == null) {
            throw new IOException("external storage unavailable");
        }
        File folder = new File(base, typeFolder(type));
        // An existing folder is accepted as is; mkdirs is only called, and only fails the request,
        // when the folder is missing.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("unable to create " + folder);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = Integer.toHexString(item.uri.hashCode());
        }
        File target = new File(folder, name.replaceAll("[^A-Za-z0-9._-]", "_"));
        // The source is opened before the target is created, so a track that cannot be opened
        // leaves no empty file behind. The same item always maps to the same target, which is
        // overwritten.
        InputStream in = openTrack(item, assetFolder);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                // The nested finally blocks close the output, then the input, even when a read or
                // write throws.
                out.close();
            }
        }
        finally {
            in.close();
        }
        return target;
    }

    /**
     * Sources are tried in order: bundled asset, shared download cache, network, then a plain file
     * path.
     */
    private InputStream openTrack(AudioItem item, String assetFolder) throws IOException {
        if (item.isLocalFile()) {
            // e.g. folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; a null or empty
            // folder opens the uri as given.
            return getAssets().open(assetFolder != null && assetFolder.length() > 0
                    ? assetFolder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(SHARED_CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isAvailable(item.uri)) {
            // A cache entry is used only if its file still exists; otherwise lookup falls through
            // to the network or the path.
            File cached = new File(cacheMap.getFilePath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request; any status outside 200 to 299, e.g. 404, fails
            // with "HTTP 404" as the reported message.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            return connection.getInputStream();
        }
        String path = item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    private Uri insertIntoMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Each flag tests one bit of the type, so TYPE_NOTIFICATION marks only IS_NOTIFICATION,
        // while TYPE_ALL marks all three.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, (type & RingtoneManager.TYPE_RINGTONE) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, (type & RingtoneManager.TYPE_NOTIFICATION) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, (type & RingtoneManager.TYPE_ALARM) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // getContentUriForPath chooses the media table that matches where the file lives, and the
        // delete below must use that same table to find the earlier row.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // An earlier copy of the same file is replaced, not listed twice.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        // A null insert result means no row was created, so nothing would be set as the default.
        if (uri == null) {
            throw new IOException("not added to the media store");
        }
        return uri;
    }

    /**
     * The ringtone bit wins, then notification; every other type, including TYPE_ALL's lower
     * priority bits and 0, goes to the alarms folder, so TYPE_ALL lands in Ringtones.
     */
    private static String typeFolder(int type) {
        if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
            return Environment.DIRECTORY_RINGTONES;
        }
        if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return Environment.DIRECTORY_ALARMS;
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (lower.endsWith(".m4a") || lower.endsWith(".aac")) {
            return "audio/mp4";
        }
        return "audio/*";
    }
}
