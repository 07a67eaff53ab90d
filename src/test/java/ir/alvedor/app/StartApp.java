package ir.alvedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app the way its host does, against the panel stand-in in stubs/panel, and prints
 * what a user would see. Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Panel.pointAt(System.getProperty("panel", "http://127.0.0.1:8765"));
        MainActivity activity = Panel.launch(null).get();
        Panel.settle();

        System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        System.out.println("theme: " + ThemeManager.getTheme(activity).id);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()) {
            System.out.println("prompt: " + ((TextView) prompt.findViewById(android.R.id.message)).getText());
        }
        for (String title : Panel.titles()) System.out.println("notification: " + title);
    }
}
