package ir.alvedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test side of the panel: a local HTTP server on 127.0.0.1 that the app reaches through its own
 * panel_base_url preference, the launcher's way of starting MainActivity, and a wait for the app's
 * worker threads.
 */
final class Panel implements AutoCloseable {
    private final HttpServer server;

    Panel() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        pointAt(base());
    }

    /** Points the app at a panel origin through its own cached-origin setting. */
    static void pointAt(String base) {
        context().getSharedPreferences("avapanel_prefs", Context.MODE_PRIVATE).edit()
            .putString("panel_base_url", base).commit();
    }

    Panel serve(String path, String body) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    Panel serve(String path, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity from the launcher intent, with extras when given. */
    static ActivityController<MainActivity> launch(Intent extras) {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage("ir.alvedor.app");
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the UI thread's queue, lets the app's worker threads finish, then runs what they posted. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AvaPanel-")) t.join(15000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications();
    }

    static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Notification n : notifications()) out.add(n.extras.getString(Notification.EXTRA_TITLE));
        return out;
    }
}
