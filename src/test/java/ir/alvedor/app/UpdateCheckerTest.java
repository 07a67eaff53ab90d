/*
 * Robolectric tests of the in-app update flow, driven by a local Panel that serves canned
 * responses. The first test launches MainActivity and checks the version prompt. Clicking its
 * positive button must save the served bytes under files/updates, post a notification and start an
 * install intent whose content URI reads back the same bytes. The second test checks that the APK
 * provider refuses names that do not name a file inside the updates folder. Panel.settle runs
 * after every test.
 */
package ir.alvedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Fake APK payload: it starts with the ZIP local-file signature, and the tests compare it byte
     * for byte.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 'a', 'p', 'k'};

    @After
    public void settle() throws InterruptedException {
        Panel.settle();
    }

    @Test
    public void newerVersionPromptsDownloadsAndStartsTheInstaller() throws Exception {
        try (Panel panel = new Panel()) {
            // The push route answers with an empty JSON array. The update manifest offers
            // versionCode 2, and its url is the third route.
            panel.serve(AppConfig.PUSH_PATH, "[]")
                .serve(AppConfig.UPDATE_PATH, "{\"versionCode\":2,\"versionName\":\"2.0\",\"url\":\"/app/avapanel.apk\"}")
                .serve("/app/avapanel.apk", APK);
            MainActivity activity = Panel.launch(null).get();
            Panel.settle();

            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            assertEquals(activity.getString(R.string.update_notify_body, "2.0"),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Panel.settle();

            // The saved name carries the versionCode from the manifest, so version 2 gives
            // update-2.apk.
            File saved = new File(new File(activity.getFilesDir(), "updates"), "update-2.apk");
            assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
            Notification ready = Panel.notifications().get(0);
            assertEquals(activity.getString(R.string.update_ready_title), ready.extras.getString(Notification.EXTRA_TITLE));

            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // Without the read grant, the installer could not open the content URI.
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals("content://ir.alvedor.app.apk/update-2.apk", install.getDataString());
            // Reading through the content resolver checks that the provider returns the downloaded
            // file.
            try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Http.copy(in, out);
                assertArrayEquals(APK, out.toByteArray());
            }
        }
    }

    @Test
    public void apkProviderRefusesNamesOutsideTheUpdatesFolder() throws Exception {
        File dir = new File(Panel.context().getFilesDir(), "updates");
        dir.mkdirs();
        // secret.apk sits one level above updates, where the encoded ../ name would lead.
        Files.write(new File(Panel.context().getFilesDir(), "secret.apk").toPath(), APK);
        // Each name must throw FileNotFoundException: an encoded traversal, a bare parent
        // reference and an absent file. fail(name) reports which one was opened.
        for (String name : new String[] {"..%2Fsecret.apk", "..", "missing.apk"}) {
            try {
                Panel.context().getContentResolver()
                    .openInputStream(Uri.parse("content://ir.alvedor.app.apk/" + name)).close();
                fail(name);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }
}
