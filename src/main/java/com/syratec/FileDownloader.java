/*
 * Downloads run one after another on IntentService's single worker thread, while cancels are
 * recorded at once in onStartCommand on the main thread. The two synchronized sets are shared by
 * those threads, and the read loop polls cancelled before every chunk. Both sets are keyed by
 * address, so two requests for the same address share one cancel mark. Each local broadcast copies
 * all of the request's extras, so receivers can tell requests apart by FROM_URI.
 */
package com.syratec;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads an address (FROM_URI) to a file (TO_PATH) over HTTP, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL stops
 * a queued or running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.syratec.FileDownloader.action.CANCEL";

    /** Addresses asked for and not yet done, and those of them cancelled. */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here on the main thread: onHandleIntent would see it only after the download.
        String uri = intent.getStringExtra("com.syratec.extra.FROM_URI");
        // A cancel is recorded only for an address still queued, so a stray cancel leaves no mark
        // that could stop a later request for that address.
        if (CANCEL.equals(intent.getAction())) {
            if (queued.contains(uri)) {
                cancelled.add(uri);
            }
        } else {
            queued.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra("com.syratec.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.syratec.extra.TO_PATH"));
        String result = "DOWNLOADED";
        String message = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.syratec.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any status but 200 fails: a 404, for example, gives the message "404 Not Found:
                // " followed by the address.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + from);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syratec.extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut off before the check, so "audio/mpeg; charset=x" is compared
                // as "audio/mpeg".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException(type + ": " + from);
                }
                // This is -1 when the server sends no length, and it goes out unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                send(event(intent, "DOWNLOADING"));
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long sent = 0;
                    int n;
                    // The cancel mark is checked before each read, so a cancel stops the copy at
                    // the next chunk boundary.
                    while (!cancelled.contains(from) && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // The first chunk, then at most two progress reports a second.
                        if (done == n || SystemClock.uptimeMillis() - sent >= 500) {
                            sent = SystemClock.uptimeMillis();
                            send(event(intent, "PROGRESS").putExtra("com.syratec.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.syratec.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancel that arrives after the last chunk still counts, so even a complete file is
            // deleted and CANCELLED is sent.
            if (cancelled.contains(from)) {
                result = "CANCELLED";
                file.delete();
            }
        } catch (IOException e) {
            // This also covers a malformed address and write failures; any partial file is removed
            // and the exception's message is reported.
            result = "ERROR";
            message = e.getMessage();
            file.delete();
        }
        // Both marks are cleared whatever the result, so the address can be requested again
        // without a stale cancel.
        queued.remove(from);
        cancelled.remove(from);
        send(event(intent, result).putExtra("com.syratec.extra.ERROR_MESSAGE", message));
    }

    private Intent event(Intent request, String name) {
        // The action ends in the event name, for example ...broadcast.PROGRESS, and putExtras
        // copies every extra of the request onto it.
        return new Intent("com.syratec.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
