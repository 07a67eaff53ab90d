/*
 * Methods the panel page's JavaScript can call inside the WebView: report the installed version
 * name, post a local notification, and start an update check. JavaScript calls arrive on a WebView
 * background thread, so checkForUpdate moves to the UI thread before prompting.
 */
package ir.alvedor.app;

import android.webkit.JavascriptInterface;

/** JavaScript interface exposed to the panel page inside the WebView. */
final class NativeBridge {
    private final MainActivity activity;

    NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String versionName() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure returns an empty string instead of throwing into the page.
            return "";
        }
    }

    @JavascriptInterface
    public void notifyMessage(String title, String body, String url) {
        String t = title == null ? "" : title.trim();
        String b = body == null ? "" : body.trim();
        if (t.isEmpty() && b.isEmpty()) return;
        if (t.isEmpty()) t = activity.getString(R.string.notify_default_title);
        String u = url == null ? "" : url.trim();
        // The id comes from the text, so the same title and body map to the same notification id
        // and replace each other instead of stacking.
        String id = "js-" + Integer.toHexString((t + "|" + b).hashCode());
        NotificationHelper.showMessage(activity.getApplicationContext(), id, t, b, u);
    }

    @JavascriptInterface
    public void checkForUpdate() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                UpdateChecker.checkAndPrompt(activity, true);
            }
        });
    }
}
