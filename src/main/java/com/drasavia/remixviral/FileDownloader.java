/*
 * Downloads run in onHandleIntent on the IntentService worker thread, while onStartCommand records
 * each cancel on the main thread as soon as it arrives. The two threads share the cancels map and
 * the volatile currentRequest and currentConnection fields. onHandleIntent sets those fields
 * during a download and clears them in its finally block, so a cancel can find the connection
 * under way and disconnect it. Each download outcome is sent through newBroadcast, which copies
 * the request's extras, so a receiver can match each broadcast to its request.
 */
package com.drasavia.remixviral;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time on the worker thread. The data is
 * written to a partial file that is moved to EXTRA_TO_PATH when whole. The progress and the outcome are sent as
 * local broadcasts carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 * ACTION_CANCEL (FROM_URI and TIMESTAMP) stops the downloads of that address requested at or before TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.drasavia.remixviral.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.drasavia.remixviral.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.drasavia.remixviral.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.drasavia.remixviral.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.drasavia.remixviral.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.drasavia.remixviral.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.drasavia.remixviral.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.drasavia.remixviral.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.drasavia.remixviral.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.drasavia.remixviral.extra.TIMESTAMP";
    /**
     * The bytes written so far and the Content-Length, which is -1 when the server sends none.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.drasavia.remixviral.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.drasavia.remixviral.extra.TOTAL_BYTES";

    /**
     * Address to the TIMESTAMP of its latest cancel. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * The request being downloaded and its open connection, or null between downloads;
     * onStartCommand reads both to decide whether a new cancel hits the download under way.
     */
    private volatile Intent currentRequest;
    private volatile HttpURLConnection currentConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here, on the main thread, at once: onHandleIntent would only see it after the
        // download under way has ended. The intent still goes to the queue, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without TIMESTAMP counts as made now, so it stops every request for
                // this address stamped at or before this moment; a later cancel replaces the
                // earlier time.
                cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                // The volatile fields are read once into locals, so the worker clearing them
                // between the null check and the disconnect can't cause a NullPointerException.
                Intent request = currentRequest;
                HttpURLConnection connection = currentConnection;
                if (request != null && connection != null && isCancelled(request))
                    connection.disconnect();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when its address has a recorded cancel at or after the request's
     * TIMESTAMP, and a missing TIMESTAMP counts as 0. Example: a request stamped 1000 is cancelled
     * by a cancel stamped 1000 but not by one stamped 999.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancels were already acted on in onStartCommand, so their queued copies are dropped
        // here.
        if (ACTION_CANCEL.equals(request.getAction()))
            return;
        // A request cancelled while it waited in the queue is reported without opening a
        // connection.
        if (isCancelled(request)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File toFile = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Data goes to toFile plus PARTIAL_SUFFIX, so toFile only appears once the download is
        // whole.
        File partialFile = new File(toFile.getPath() + AudioCacheMap.PARTIAL_SUFFIX);
        // currentRequest alone doesn't let a cancel disconnect, because currentConnection is set
        // only once the stream is open; a cancel before then is caught by the isCancelled checks
        // in the read loop or after it.
        currentRequest = request;
        broadcast(BROADCAST_DOWNLOADING, request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 ends as an error; for example, a 404 gives the reason
            // "HTTP 404".
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Only the media type before any parameters counts, lower-cased: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(request, mimeType);
                    return;
                }
            }
            long total = connection.getContentLength();
            long position = 0;
            int lastPercent = -1;
            InputStream in = connection.getInputStream();
            // From here a cancel also closes the connection, ending a read that waits for data
            currentConnection = connection;
            OutputStream out = new FileOutputStream(partialFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check runs before each read, so a cancel stops the loop at the next
                // chunk even when no disconnect happened.
                while (!isCancelled(request) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    position += n;
                    // With a known length, progress is told once per percent
                    int percent = total > 0 ? (int) (position * 100 / total) : -1;
                    if (percent < 0 || percent != lastPercent) {
                        lastPercent = percent;
                        Intent progress = newBroadcast(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, position);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // Closing here, before the rename, releases the partial file whether the loop
                // ended normally or by an exception.
                out.close();
                in.close();
            }
            // A cancel that ended the loop early leaves an incomplete partial file, which is
            // deleted instead of being moved into place.
            if (isCancelled(request)) {
                partialFile.delete();
                broadcast(BROADCAST_CANCELLED, request);
            } else if (partialFile.renameTo(toFile)) {
                broadcast(BROADCAST_DOWNLOADED, request);
            } else {
                partialFile.delete();
                broadcastError(request, toFile.getPath());
            }
        } catch (IOException e) {
            partialFile.delete();
            if (isCancelled(request))
                broadcast(BROADCAST_CANCELLED, request);
            else
                broadcastError(request, e.toString());
        } finally {
            // The fields are cleared first, so a cancel arriving now can't touch a finished
            // request; the connection is then released on every path, early returns included.
            currentConnection = null;
            currentRequest = null;
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // A filter matches only intents whose categories it all lists, so receivers must add
        // CATEGORY_DEFAULT, as the test's filters do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                request.<Parcelable>getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(action, request));
    }

    /**
     * The message is unable_to_download formatted with the address and a reason: "HTTP 404", the
     * refused media type, the target path or the exception's text.
     */
    private void broadcastError(Intent request, String reason) {
        Intent intent = newBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_download, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI), reason));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
