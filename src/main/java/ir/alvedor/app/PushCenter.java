/*
 * Polls the server for message notifications and for a newer app version, and keeps in shared
 * preferences what has already been shown. maybeCheckAsync throttles on a stored last-check time
 * and runs checkNow on a new thread. checkNow runs the message check and then the update check,
 * each isolated so that one failure does not stop the other. Shown message ids are kept as a set
 * so each message appears once, and the last announced version name is stored so each version is
 * announced once. appVisible is set from the UI and suppresses the update notice. The preferences
 * file is the same one AppConfig uses.
 */
package ir.alvedor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-driven notifications.
 *
 * - Message push: notifications pulled from /app/push.json.
 * - Update notice: when a newer version exists and the app is not visible,
 *   an update notification is shown once per version.
 *
 * Async checks run no more than once every 10 minutes unless forced.
 */
final class PushCenter {
    private static final String PREFS = "avapanel_prefs";
    private static final String KEY_LAST_CHECK = "push_last_check";
    private static final String KEY_SEEN = "push_seen_ids";
    private static final String KEY_UPDATE_NOTICE = "update_notice_version";
    /**
     * Ten minutes, i.e. 600,000 ms.
     */
    private static final long CHECK_GAP_MS = 10 * 60 * 1000L;
    private static final int MAX_SEEN = 1000;

    /**
     * Volatile because the UI thread writes it while worker threads read it.
     */
    private static volatile boolean appVisible = false;

    private PushCenter() {}

    static void setAppVisible(boolean visible) {
        appVisible = visible;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Runs at most once every 10 minutes on a background thread. force skips the gap. */
    static void maybeCheckAsync(Context context, boolean force) {
        SharedPreferences sp = prefs(context);
        long now = System.currentTimeMillis();
        // The time is stored before the check starts, so a check that fails still counts and the
        // next unforced attempt waits the full gap.
        if (!force && now - sp.getLong(KEY_LAST_CHECK, 0) < CHECK_GAP_MS) return;
        sp.edit().putLong(KEY_LAST_CHECK, now).apply();
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                checkNow(app);
            }
        }, "AvaPanel-push").start();
    }

    /** Checks messages and the update notice on the calling thread; errors are ignored. */
    static void checkNow(Context context) {
        try { checkMessages(context); } catch (Throwable ignored) {}
        try { checkUpdateNotice(context); } catch (Throwable ignored) {}
    }

    private static void checkMessages(Context context) throws IOException {
        String raw = AppConfig.get(context, AppConfig.PUSH_PATH);
        List<JSONObject> messages = parse(raw);
        if (messages.isEmpty()) return;

        SharedPreferences sp = prefs(context);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> seen = new HashSet<>(sp.getStringSet(KEY_SEEN, new HashSet<String>()));
        Set<String> added = new HashSet<>();
        int installed = UpdateChecker.installedVersionCode(context);
        // True only when no seen-id set has ever been stored.
        boolean firstRun = !sp.contains(KEY_SEEN);
        boolean shownOnFirstRun = false;

        for (JSONObject m : messages) {
            int minV = m.optInt("minVersionCode", 0);
            int maxV = m.optInt("maxVersionCode", 0);
            // An installed code of 0 skips the minimum check, and a maxVersionCode of 0 means no
            // upper limit; for example min 5, max 0, installed 4 skips the message.
            if (installed > 0 && installed < minV) continue;
            if (maxV > 0 && installed > maxV) continue;

            String title = m.optString("title", "").trim();
            // The body falls back to the "message" key when "body" is absent.
            String body = m.optString("body", m.optString("message", "")).trim();
            if (title.isEmpty() && body.isEmpty()) continue;
            if (title.isEmpty()) title = context.getString(R.string.notify_default_title);

            String rawId = m.optString("id", "").trim();
            String id = rawId.isEmpty()
                ? Integer.toHexString((title + "|" + body).hashCode()) : rawId;
            if (seen.contains(id)) continue;
            seen.add(id);
            added.add(id);

            // First run: avoid flooding older messages — only notify the first one.
            if (firstRun && shownOnFirstRun) continue;
            NotificationHelper.showMessage(context, id, title, body, m.optString("url", "").trim());
            shownOnFirstRun = true;
        }

        // Preferences are rewritten only when a new id was added.
        if (!added.isEmpty()) remember(sp, seen);
    }

    private static List<JSONObject> parse(String raw) {
        List<JSONObject> out = new ArrayList<>();
        if (raw == null) return out;
        String text = raw.trim();
        if (text.isEmpty()) return out;
        try {
            // Accepted shapes: a bare array; an object holding a notifications, messages or items
            // array, taken in that order; or a single object with a title or body.
            if (text.startsWith("[")) {
                addObjects(new JSONArray(text), out);
            } else {
                JSONObject root = new JSONObject(text);
                JSONArray arr = root.optJSONArray("notifications");
                if (arr == null) arr = root.optJSONArray("messages");
                if (arr == null) arr = root.optJSONArray("items");
                if (arr != null) addObjects(arr, out);
                else if (root.has("title") || root.has("body")) out.add(root);
            }
        } catch (Exception ignored) {
            // Invalid JSON → no notifications.
        }
        return out;
    }

    private static void addObjects(JSONArray arr, List<JSONObject> out) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
    }

    private static void remember(SharedPreferences sp, Set<String> seen) {
        List<String> list = new ArrayList<>(seen);
        // Keeps at most 1000 ids; since the set has no insertion order, the ones kept are simply
        // the last in its iteration order.
        if (list.size() > MAX_SEEN) list = list.subList(list.size() - MAX_SEEN, list.size());
        sp.edit().putStringSet(KEY_SEEN, new HashSet<>(list)).apply();
    }

    private static void checkUpdateNotice(Context context) {
        // Only notify while the app is not visible.
        if (appVisible) return;
        UpdateChecker.Info info = UpdateChecker.fetch(context);
        if (info == null) return;
        // Stops unless the server's version code is strictly greater than the installed one.
        if (info.versionCode <= UpdateChecker.installedVersionCode(context)) return;

        SharedPreferences sp = prefs(context);
        // The announced version name is stored after posting, so the same version never produces a
        // second notice.
        if (info.versionName.equals(sp.getString(KEY_UPDATE_NOTICE, ""))) return;

        NotificationHelper.showUpdate(context, info.versionName);
        sp.edit().putString(KEY_UPDATE_NOTICE, info.versionName).apply();
    }
}
