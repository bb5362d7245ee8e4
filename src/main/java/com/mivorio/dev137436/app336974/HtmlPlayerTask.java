package com.mivorio.dev137436.app336974;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches a live stream's Shoutcast status page, <stream>/7.html. A page that fails is reported
 * with its stream, and the track then shows without a status.
 */
public class HtmlPlayerTask extends TrackInfoTask<String, TrackResult> {
    /** The page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page is not a status page. */
    static final int ERROR_PAGE = -3;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final PlayerCallbacks.PlayerListener listener;
    private String stream;
    private int error;

    public HtmlPlayerTask(PlayerCallbacks.PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... streams) {
        stream = streams[0];
        try {
            // Shoutcast serves its status page only to browsers.
            HttpURLConnection conn = HttpFetcher.open(AudioItem.normalizeUri(stream) + "/7.html",
                    "text/html", "Mozilla/5.0", 10000, 10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            TrackResult result = TrackResult.parse(page.toString("UTF-8"));
            error = result == null ? ERROR_PAGE : 0;
            return result;
        } catch (IOException e) {
            error = ERROR_FETCH;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            listener.onError(stream, error);
            result = TrackResult.empty();
        }
        listener.onTrackResult(result);
    }
}
