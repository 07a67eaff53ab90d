/*
 * Fetches endpoints from the panel server through a fallback chain: an origin remembered in shared
 * preferences, then the fixed https origin, then an origin found by scanning the fixed home page.
 * get drives the chain. discoverBase fetches the home page, extractTarget tries three patterns in
 * turn, and originOf cuts a hit down to scheme, host and port, accepting https only. A found
 * origin is saved only after it has really served the request, and a cached origin is dropped on
 * its first failure, so the cache holds at most one origin. panelBase and knownOrigins read that
 * same cache without any network access.
 */
package ir.alvedor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves endpoints under /app/* (update.json, push.json).
 *
 * Requests go to a cached panel origin first, then to the fixed domain. When the
 * fixed domain fails, its home page is scanned for a target URL (a targetUrl
 * assignment, a meta refresh or a known tunnel host); that origin is then used,
 * cached, and reused until it stops answering.
 */
public final class AppConfig {
    public static final String HOME_URL = "https://site-host.example/";
    public static final String UPDATE_PATH = "/app/update.json";
    public static final String PUSH_PATH = "/app/push.json";
    public static final String GAME_URL = "http://site-host.example/app/avtiles";

    private static final String PREFS = "avapanel_prefs";
    private static final String KEY_BASE = "panel_base_url";

    private static final Pattern TARGET = Pattern.compile(
        "targetUrl\\s*=\\s*[\"'](https?://[^\"']+)[\"']");
    private static final Pattern TUNNEL = Pattern.compile(
        "(https?://[A-Za-z0-9][A-Za-z0-9.-]*\\.(?:trycloudflare\\.com|lhr\\.life"
            + "|localhost\\.run|serveo\\.net|ngrok\\.io|ngrok-free\\.app|ngrok\\.app))");
    /**
     * Captures the url= value inside a refresh meta tag's content, matching case-insensitively and
     * stopping at a quote, '>' or whitespace.
     */
    private static final Pattern META = Pattern.compile(
        "http-equiv\\s*=\\s*[\"']refresh[\"'][^>]*content\\s*=\\s*[\"'][^\"']*url=([^\"'>\\s]+)",
        Pattern.CASE_INSENSITIVE);

    private AppConfig() {}

    /** Fetches path from the panel, falling back to a discovered panel origin. */
    static String get(Context context, String path) throws IOException {
        // With a null context every cache read and write below is skipped, so each call goes to
        // the fixed origin and may rediscover.
        Context app = context == null ? null : context.getApplicationContext();

        String cached = cachedBase(app);
        if (cached != null) {
            try {
                return Http.get(cached + path);
            } catch (IOException ignored) {
                // Any failure of the cached origin clears it, so the next call starts from the
                // fixed origin again.
                forgetBase(app);
            }
        }

        try {
            return Http.get("https://site-host.example" + path);
        } catch (IOException first) {
            String base = discoverBase();
            // When discovery finds nothing, the fixed origin's own error is rethrown; when the
            // discovered origin also fails, its error propagates and nothing is saved.
            if (base == null) throw first;
            String body = Http.get(base + path);
            saveBase(app, base);
            return body;
        }
    }

    /** Origin of the target found on the home page, or null if none/unreachable. */
    private static String discoverBase() {
        String html;
        try {
            html = Http.get(HOME_URL);
        } catch (IOException e) {
            return null;
        }
        String target = extractTarget(html);
        return target == null ? null : originOf(target);
    }

    private static String extractTarget(String html) {
        if (html == null) return null;
        Matcher m = TARGET.matcher(html);
        // The first pattern that matches wins: a targetUrl assignment, then a meta refresh, then a
        // tunnel host.
        if (m.find()) return m.group(1);
        m = META.matcher(html);
        if (m.find()) return m.group(1);
        m = TUNNEL.matcher(html);
        if (m.find()) return m.group(1);
        return null;
    }

    private static String originOf(String target) {
        try {
            URL u = new URL(target);
            String proto = u.getProtocol();
            // Only https survives here, so an http hit from any pattern makes discovery return
            // null.
            if (!"https".equalsIgnoreCase(proto)) return null;
            String host = u.getHost();
            if (host == null || host.isEmpty()) return null;
            int port = u.getPort();
            return port > 0 ? proto + "://" + host + ":" + port : proto + "://" + host;
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String cachedBase(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        if (sp == null) return null;
        String base = sp.getString(KEY_BASE, "");
        if (base == null) return null;
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base.isEmpty() ? null : base;
    }

    private static void saveBase(Context ctx, String base) {
        SharedPreferences sp = prefs(ctx);
        if (sp != null) sp.edit().putString(KEY_BASE, base).apply();
    }

    private static void forgetBase(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        if (sp != null) sp.edit().remove(KEY_BASE).apply();
    }

    /** The panel origin most likely to serve /app/*. */
    static String panelBase(Context context) {
        String base = cachedBase(context);
        return base != null ? base : "https://site-host.example";
    }

    /** Known panel origins: the cached one first, then the fixed one. */
    static Set<String> knownOrigins(Context context) {
        Set<String> out = new LinkedHashSet<>();
        String cached = cachedBase(context);
        if (cached != null) out.add(cached);
        out.add("https://site-host.example");
        return out;
    }
}
