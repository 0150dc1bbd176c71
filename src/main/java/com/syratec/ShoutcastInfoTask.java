/*
 * Fetches a station's one-line status page on a background thread and turns its comma fields into
 * a TrackResult, with the shared empty marker standing for any failure. Built with Callbacks, it
 * reports like any TrackInfoTask. Built with an ItemCallback, it stores the station address and a
 * failure code in fields during doInBackground and reads them back in onPostExecute on the UI
 * thread.
 */
package com.syratec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a station's server status page, /7.html at the stream address's scheme://host:port, whose
 * body is "currentListeners,status,peak,max,uniqueListeners,bitrate,songtitle": execute(stationUrl).
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * Gets a stream lookup's result on the UI thread. A failed lookup first gives the station's
     * address with -1 (unreachable, or an HTTP error) or -3 (a page that can't be read as a status
     * page), then TrackResult.empty().
     */
    interface ItemCallback {
        void onResult(TrackResult result);

        void onResponse(String url, int code);
    }

    /**
     * Null when the task is built with Callbacks, which selects the parent's reporting instead.
     */
    private ItemCallback itemCallback;
    private String url;
    /**
     * Stays 0 on success, and a failure sets it to -1 or -3. An AsyncTask runs only once, so the
     * value is never reset.
     */
    private int code;

    ShoutcastInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    ShoutcastInfoTask(ItemCallback itemCallback) {
        super(null);
        this.itemCallback = itemCallback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                page = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -1;
            return TrackResult.empty();
        }
        // Tags are stripped, and the split stops at 7 fields so commas in the title survive:
        // "<body>5,1,10,100,3,128,A, B</body>" gives the title "A, B". A null page yields no
        // fields, which gives -3.
        String[] fields = page != null ? page.replaceAll("<[^>]*>", "").split(",", 7) : new String[0];
        try {
            // The page order differs from the constructor order: status becomes online, and unique
            // listeners become totalListeners.
            return new TrackResult(number(fields[1]), number(fields[0]), number(fields[4]), number(fields[2]),
                    number(fields[3]), number(fields[5]), fields[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            code = -3;
            return TrackResult.empty();
        }
    }

    private static int number(String text) {
        // trim allows spaces around a number.
        return Integer.parseInt(text.trim());
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (itemCallback == null) {
            super.onPostExecute(result);
            return;
        }
        if (code != 0) itemCallback.onResponse(url, code);
        itemCallback.onResult(result);
    }
}
