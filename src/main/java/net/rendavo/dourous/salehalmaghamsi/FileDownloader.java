/*
 * Runs each download request through a single worker queue. The worker validates the request,
 * honours pending cancels, skips a complete existing file and checks the HTTP answer and type. It
 * then streams into a .part file, sending progress broadcasts no more often than the interval
 * allows, and renames the file into place. Cancels are recorded in a shared map the moment they
 * arrive on the main thread, and the worker checks that map before connecting and after every
 * read. Each cancel is also queued, and when its turn comes it discards its own entry, so a cancel
 * outlives only the requests queued before it.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request after another on a worker
 * thread. The file is written as TO_PATH + ".part" and renamed when complete, so TO_PATH never
 * holds a partial file. Replies are local broadcasts that carry every extra of the request:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; 0 = unknown), DOWNLOADED, CANCELLED and
 * ERROR (ERROR_MESSAGE). An answer that is not 2xx, or whose Content-Type is one of
 * UNACCEPTABLE_MIME_TYPES, is an ERROR. The CANCEL action is handled at once, on the main
 * thread, so it reaches a download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "net.rendavo.dourous.salehalmaghamsi";

    /**
     * Sent through startService with FROM_URI and, optionally, TIMESTAMP; without TIMESTAMP the
     * arrival time is used.
     */
    public static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PREFIX + ".FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + ".FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + ".FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = PREFIX + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PREFIX + ".extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = PREFIX + ".extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = PREFIX + ".extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = PREFIX + ".extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = PREFIX + ".extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PREFIX + ".extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    /**
     * The read timeout applies to each blocking read, so a stalled body fails after 30 s even
     * mid-download.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * At most one PROGRESS broadcast per half second, apart from the final one.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * URI -> TIMESTAMP of its latest cancel request. A download requested no later than that is
     * dropped, queued or running; the entry is removed once a download honoured it.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the request joins the queue, so a running download
        // sees the cancel on its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A later cancel for the same uri replaces an earlier one, keeping the newest
                // timestamp.
                cancelRequests.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is queued too, so the service stops only after the work queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run: a cancel nobody honoured is stale.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // The two-argument remove deletes the entry only while it still holds this
                // cancel's timestamp, so a newer cancel for the uri stays in force.
                cancelRequests.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
            return;
        }
        download(intent);
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A missing source or target is answered with ERROR at once, before any cancel check.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            reply(BROADCAST_ERROR, request, getString(R.string.service_download_failed, String.valueOf(fromUri)));
            return;
        }
        // Checked before connecting, so a request cancelled while queued never opens a connection.
        if (isCancelled(fromUri, timestamp)) {
            reply(BROADCAST_CANCELLED, request, null);
            return;
        }
        File target = new File(toPath);
        // Unless OVERWRITE is set, a non-empty file already at TO_PATH is reported as DOWNLOADED
        // without fetching.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.isFile() && target.length() > 0) {
            // Only complete files are ever renamed to TO_PATH.
            reply(BROADCAST_DOWNLOADED, request, null);
            return;
        }
        // Every failure or cancel below deletes this file, so no partial file is left behind.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Anything outside 200–299, including a redirect that isn't followed, ends the request
            // with ERROR.
            if (code < 200 || code > 299) {
                reply(BROADCAST_ERROR, request, getString(R.string.service_download_http_error, code, fromUri));
                return;
            }
            // Both sides are reduced to a lower-case bare type, so "Text/HTML; charset=utf-8"
            // matches a refused "text/html"; with no Content-Type, any type passes.
            String mimeType = mimeType(connection.getContentType());
            List<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && refused != null) {
                for (String type : refused) {
                    if (type != null && mimeType.equals(mimeType(type))) {
                        reply(BROADCAST_ERROR, request, getString(R.string.service_download_refused_type, mimeType));
                        return;
                    }
                }
            }
            // Read before the body so the length check after the copy can compare against it.
            long total = contentLength(connection);
            // Sent only after the status and type checks pass, so DOWNLOADING means the body is
            // about to be copied.
            reply(BROADCAST_DOWNLOADING, request, null);

            File folder = target.getParentFile();
            if (folder != null) {
                // The result is ignored: if the folder can't be made, opening the part file
                // throws, and the catch below reports ERROR.
                folder.mkdirs();
            }
            long bytes = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    // Starting the clock now means the first PROGRESS comes only after half a
                    // second of copying.
                    long lastProgress = SystemClock.elapsedRealtime();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Polled after each read of up to 16 KiB, so a cancel takes effect within
                        // one chunk or one read timeout.
                        if (isCancelled(fromUri, timestamp)) {
                            // Closed before the delete so the file is no longer open; the second
                            // close in the finally does nothing more.
                            out.close();
                            partial.delete();
                            reply(BROADCAST_CANCELLED, request, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            progress(request, bytes, total);
                        }
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
            // With a known length, a body of the wrong size is an ERROR; e.g. 900 of 1000 bytes
            // deletes the part file. With length 0, any size is accepted.
            if (total > 0 && bytes != total) {
                partial.delete();
                reply(BROADCAST_ERROR, request, getString(R.string.service_download_incomplete, bytes, total));
                return;
            }
            // A final PROGRESS, sent regardless of the interval, so listeners see the full byte
            // count.
            progress(request, bytes, total);
            // An old target is deleted first because renameTo may fail onto an existing file; if
            // either step fails, the part file goes too.
            if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
                partial.delete();
                reply(BROADCAST_ERROR, request, getString(R.string.service_download_failed, toPath));
                return;
            }
            reply(BROADCAST_DOWNLOADED, request, null);
        }
        catch (IOException | RuntimeException e) {
            // Any IOException or RuntimeException, such as a malformed URL or a failed file open,
            // becomes ERROR with the exception's message or, lacking one, its class name.
            partial.delete();
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            reply(BROADCAST_ERROR, request, getString(R.string.service_download_failed, reason));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** True, and the cancel consumed, when a cancel came at or after the request's TIMESTAMP. */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelRequests.get(fromUri);
        // E.g. a cancel stamped 1200 stops a request stamped 1000 but not one stamped 1500; a
        // request without TIMESTAMP counts as 0 and yields to any cancel.
        if (cancelTime != null && cancelTime >= timestamp) {
            // Consuming it means one cancel stops one download; a second queued request for the
            // same uri then proceeds.
            cancelRequests.remove(fromUri, cancelTime);
            return true;
        }
        return false;
    }

    /** "text/html; charset=utf-8" gives "text/html". */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    private static long contentLength(HttpURLConnection connection) {
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                // A negative length is treated as unknown, like a missing or unparsable header.
                return Math.max(Long.parseLong(length.trim()), 0);
            }
            catch (NumberFormatException e) {
                // unknown
            }
        }
        return 0;
    }

    private void progress(Intent request, long bytes, long total) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        // Every request extra is copied so receivers can tell which download the progress belongs
        // to.
        intent.putExtras(request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Sends the reply with all the request's extras, and ERROR_MESSAGE when given. */
    private void reply(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        // With CATEGORY_DEFAULT added, only receivers whose filters list that category get the
        // broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
