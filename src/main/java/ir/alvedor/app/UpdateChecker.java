/*
 * Reads the panel's /app/update.json, compares its version code with the installed one, and on
 * the user's yes downloads the APK into files/updates and hands it to the package installer
 * through ApkProvider. fetch and installedVersionCode block and are shared with PushCenter;
 * checkAndPrompt runs the network work on its own thread and returns to the UI thread for the
 * dialog, the toasts and the installer. A manual check reports "up to date" or a failure; an
 * automatic one stays silent unless there is something newer.
 */
package ir.alvedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Self-update: version check, prompt, download and install. */
final class UpdateChecker {
    /** The newest version the server offers. */
    static final class Info {
        final int versionCode;
        final String versionName;
        final String url;

        Info(int versionCode, String versionName, String url) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
        }
    }

    private UpdateChecker() {}

    /**
     * The server's offer, or null when the request fails or the JSON lacks a positive versionCode
     * or a url. A relative url resolves against the panel origin that serves /app/*.
     */
    static Info fetch(Context context) {
        try {
            JSONObject o = new JSONObject(AppConfig.get(context, AppConfig.UPDATE_PATH));
            int code = o.optInt("versionCode", 0);
            String url = o.optString("url", "").trim();
            if (code <= 0 || url.isEmpty()) return null;
            URL apk = new URL(new URL(AppConfig.panelBase(context) + "/"), url);
            return new Info(code, o.optString("versionName", String.valueOf(code)), apk.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /** This app's own versionCode, or 0 when it can't be read. */
    static int installedVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Checks off the UI thread and asks the user when the server has a newer version. */
    static void checkAndPrompt(final Activity activity, final boolean manual) {
        new Thread(new Runnable() {
            @Override public void run() {
                final Info info = fetch(activity);
                final boolean newer = info != null && info.versionCode > installedVersionCode(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        if (newer) prompt(activity, info);
                        else if (manual) toast(activity, info == null ? R.string.update_failed : R.string.update_none);
                    }
                });
            }
        }, "AvaPanel-update").start();
    }

    private static void prompt(final Activity activity, final Info info) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(activity.getString(R.string.update_notify_body, info.versionName))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    downloadAndInstall(activity, info);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private static void downloadAndInstall(final Activity activity, final Info info) {
        final Context app = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                File apk = null;
                try {
                    apk = download(app, info);
                    NotificationHelper.showUpdateReady(app, info.versionName);
                } catch (IOException ignored) {
                    // apk stays null and the user is told below.
                }
                final File ready = apk;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        if (ready == null) {
                            toast(activity, R.string.update_failed);
                            return;
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(ApkProvider.uriFor(app, ready), ApkProvider.TYPE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(install);
                    }
                });
            }
        }, "AvaPanel-download").start();
    }

    /** Saves the APK directly in files/updates, the only folder ApkProvider serves. */
    private static File download(Context context, Info info) throws IOException {
        File dir = new File(context.getFilesDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No updates folder");
        File apk = new File(dir, "update-" + info.versionCode + ".apk");
        HttpURLConnection conn = Http.open(info.url);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            InputStream in = conn.getInputStream();
            try (OutputStream out = new FileOutputStream(apk)) {
                Http.copy(in, out);
            } finally {
                Http.closeQuietly(in);
            }
        } finally {
            conn.disconnect();
        }
        return apk;
    }

    private static void toast(Context context, int text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
