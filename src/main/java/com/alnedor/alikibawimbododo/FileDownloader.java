/*
 * Runs download requests on the IntentService worker thread in arrival order and reports each
 * through local broadcasts: DOWNLOADING, PROGRESS at intervals, then one of DOWNLOADED, CANCELLED
 * or ERROR; a request cancelled while still queued gets only CANCELLED. onStartCommand runs on the
 * main thread as each intent arrives and records cancel times in a concurrent map, which the
 * worker reads before connecting, after each read and after the copy.
 */
package com.alnedor.alikibawimbododo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time: into TO_PATH + ".tmp" first, renamed when
 * complete. Every result broadcast carries the request's extras. A CANCEL for FROM_URI stops a
 * queued or running download of it that was asked for before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /**
     * onHandleIntent skips every intent that has an action, so download requests must carry none.
     */
    static final String ACTION_CANCEL = "com.example.alikibawimbododo.FileDownloader.action.CANCEL";
    /**
     * A result name such as PROGRESS or ERROR is appended to this to form each broadcast action.
     */
    private static final String BROADCAST = "com.example.alikibawimbododo.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.alikibawimbododo.extra.";
    // broadcast PROGRESS at most this often
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    // time of the latest cancel, by URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // With no TIMESTAMP the cancel is stamped now, covering every request for this URI
            // stamped up to now; a later cancel replaces the earlier time.
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // a CANCEL is queued too, and ignored by onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Equal times count as cancelled: a request stamped 1000 is stopped by a cancel stamped 1000
     * but not by one stamped 999; entries are never removed, so a newer request for the URI still
     * runs.
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void broadcast(String result, Intent request, String errorMessage) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null)
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        // Checked before connecting, so a request cancelled while queued makes no network call.
        if (isCancelled(uri, requestTime)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);

        // Writing to the temp file leaves any existing file at toPath intact until the copy
        // completes.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any other code, such as a 404, becomes an ERROR with the status text, before the
            // temp file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped and case lowered: "text/html; charset=utf-8" is looked up as
            // "text/html", so list entries must be in that form.
            if (contentType != null && refused != null
                    && refused.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcast("ERROR", intent, "Unacceptable content type " + contentType);
                return;
            }
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always broadcast PROGRESS; later ones wait 500
            // ms, so the last bytes may get no PROGRESS.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(uri, requestTime))
                        break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        // A copy, so the progress extras stay off the request used for the final
                        // broadcast.
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", progress, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Catches both the break above and a cancel after the last read; the partial temp file
            // is deleted.
            if (isCancelled(uri, requestTime)) {
                temp.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            File file = new File(toPath);
            file.delete();
            // A failed rename is handled by the catch below: the temp file is deleted and ERROR
            // broadcast.
            if (!temp.renameTo(file))
                throw new IOException("unable to rename " + temp + " to " + file);
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            temp.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
