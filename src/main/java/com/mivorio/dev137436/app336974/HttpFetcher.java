package com.mivorio.dev137436.app336974;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens HTTP connections and downloads their bodies to files.
 */
public final class HttpFetcher {
    private static final int MAX_REDIRECTS = 5;

    /** Told the size of a download, and its progress. */
    public interface FetchListener {
        /** Returns true to cancel the download. */
        boolean onProgress(long bytesDownloaded);

        void addBytes(long bytes);
    }

    private HttpFetcher() {
    }

    /**
     * Connects to the URL, following redirects, also between http and https; an HTTP error status
     * is an IOException.
     */
    public static HttpURLConnection open(String url, String accept, String userAgent, int connectTimeout, int readTimeout)
            throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setInstanceFollowRedirects(false);
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                conn.disconnect();
                target = new URL(target, location);
            } else if (status >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + status + " for " + target);
            } else {
                return conn;
            }
        }
    }

    /** Whether the response's content type is one of the types. */
    public static boolean hasUnacceptableType(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /** Streams the body to the file; a cancel or a failure leaves no file. */
    public static void download(HttpURLConnection conn, File file, FetchListener listener) throws IOException {
        long total = conn.getContentLengthLong();
        if (total > 0) {
            listener.addBytes(total);
        }
        boolean complete = false;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                if (listener.onProgress(done)) {
                    return;
                }
            }
            complete = true;
        } finally {
            conn.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
