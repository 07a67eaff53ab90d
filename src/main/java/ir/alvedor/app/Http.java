/*
 * Performs GET requests and returns the response body as a UTF-8 string. get tries each address
 * from candidates, which yields only the given URL, and rethrows the last failure. getOnce opens
 * the connection through open, turns any non-2xx status into an IOException, buffers the whole
 * body in memory, and always closes both the stream and the connection. open sets timeouts,
 * follows redirects and sends no-cache headers; it is package-visible for other callers.
 */
package ir.alvedor.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class Http {
    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 12000;
    private static final int READ_TIMEOUT = 20000;

    private Http() {}

    static String get(String url) throws IOException {
        IOException last = null;
        for (String candidate : candidates(url)) {
            try {
                return getOnce(candidate);
            } catch (IOException e) {
                last = e;
            }
        }
        if (last != null) throw last;
        // Reached only if candidates returned an empty array.
        throw new IOException("Empty URL");
    }

    private static String[] candidates(String url) {
        return new String[] { url };
    }

    private static String getOnce(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            // A 304 or 404, for example, becomes IOException("HTTP 404"), which lets callers such
            // as AppConfig.get fall back.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(out.toByteArray(), "UTF-8");
            } finally {
                closeQuietly(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // HttpURLConnection does not follow redirects that switch between http and https, so such
        // a response comes back as a 3xx and fails above.
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache, no-store");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("User-Agent", "AvaPanel-Android");
        return conn;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }

    static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
