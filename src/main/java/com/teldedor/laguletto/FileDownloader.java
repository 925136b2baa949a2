package com.teldedor.laguletto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, each download on a thread of its own, and tells
 * each step by local broadcast. The CANCEL action with FROM_URI stops that download.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.teldedor.laguletto.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.teldedor.laguletto.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.teldedor.laguletto.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.teldedor.laguletto.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.teldedor.laguletto.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.teldedor.laguletto.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.teldedor.laguletto.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.teldedor.laguletto.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.teldedor.laguletto.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.teldedor.laguletto.extra.ERROR_MESSAGE";

    /**
     * The URIs being downloaded, each with its cancel flag.
     */
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel only sets the flag. The download's own thread sees it before its next read and
        // does the cleanup.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            AtomicBoolean cancelled = downloads.get(fromUri);
            if (cancelled != null) {
                cancelled.set(true);
            }
        } else if (fromUri != null) {
            begin(intent, fromUri);
        }
        // Not sticky: downloads lost with the process are not restarted.
        return START_NOT_STICKY;
    }

    /**
     * Starts and finish share the lock, so the service does not stop under a download just begun.
     */
    private synchronized void begin(final Intent intent, final String fromUri) {
        // A URI already downloading is ignored, so a repeated request never opens a second writer
        // on the same file.
        if (!downloads.containsKey(fromUri)) {
            final AtomicBoolean cancelled = new AtomicBoolean();
            downloads.put(fromUri, cancelled);
            new Thread(() -> {
                // finish runs after download has sent its last broadcast, so the entry is removed
                // only after that.
                download(intent, cancelled);
                finish(fromUri);
            }, "FileDownloader").start();
        }
    }

    private synchronized void finish(String fromUri) {
        downloads.remove(fromUri);
        if (downloads.isEmpty()) {
            // begin and finish share a lock, so a download begun between the isEmpty check and the
            // stop cannot be lost.
            stopSelf();
        }
    }

    private void download(Intent request, AtomicBoolean cancelled) {
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // DOWNLOADING goes out before connecting, so listeners hear of it even when the connection
        // then fails.
        send(broadcast(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 304 or 404, is an error.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "Audio/MPEG; charset=x" matches "audio/mpeg", so
            // the list entries must be lower case.
            if (contentType != null && unacceptable != null && unacceptable.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + contentType);
            }
            // This is -1 when the server sends no length, and is passed on as the total unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // The flag is checked before each read, so a cancel stops at most one 16384-byte
                // buffer later.
                for (int n; !cancelled.get() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast goes out per buffer, with the bytes so far and the
                    // total.
                    Intent progress = broadcast(request, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    send(progress);
                }
            }
            if (cancelled.get()) {
                // A cancelled download leaves no partial file.
                file.delete();
                send(broadcast(request, "CANCELLED"));
            } else {
                Intent downloaded = broadcast(request, "DOWNLOADED");
                // DOWNLOADED carries every extra of the request, not only the three that broadcast
                // copies.
                downloaded.putExtras(request);
                send(downloaded);
            }
        } catch (IOException e) {
            // A failed download also removes its partial file, including one written before the
            // error.
            file.delete();
            Intent error = broadcast(request, "ERROR");
            // Some exceptions have no message. Then toString gives at least the class name.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(Intent request, String event) {
        // The action is the prefix plus the event, e.g. "...broadcast.PROGRESS".
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        // An intent with a category matches only filters that list it, so receivers must add
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
