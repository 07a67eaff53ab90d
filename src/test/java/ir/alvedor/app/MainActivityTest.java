package ir.alvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://site-host.example";

    @After
    public void settle() throws InterruptedException {
        Panel.settle();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void startLoadsHomeWithBridgeAndSavedTheme() {
        ThemeManager.set(Panel.context(), ThemeManager.PINK);
        ThemeManager.Theme pink = ThemeManager.byId(ThemeManager.PINK);
        MainActivity activity = Panel.launch(null).get();
        ShadowWebView web = web(activity);

        assertEquals(HOME, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("AvaPanel") instanceof NativeBridge);
        assertEquals(pink.statusBarColor(), activity.getWindow().getStatusBarColor());
        assertEquals(pink.text, ((Button) activity.findViewById(R.id.btn_home)).getCurrentTextColor());
        assertEquals(pink.onAccent(), ((Button) activity.findViewById(R.id.btn_retry)).getCurrentTextColor());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        WebViewClient client = web.getWebViewClient();
        WebView view = activity.findViewById(R.id.webview);
        client.onPageStarted(view, HOME, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        client.onPageFinished(view, HOME);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(ThemeManager.injectScript(pink), web.getLastEvaluatedJavascript());
    }

    @Test
    public void glassBarNavigates() {
        MainActivity activity = Panel.launch(null).get();
        ShadowWebView web = web(activity);

        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(AppConfig.GAME_URL, web.getLastLoadedUrl());
        activity.findViewById(R.id.btn_home).performClick();
        assertEquals(HOME, web.getLastLoadedUrl());

        web.setCanGoBack(true);
        activity.findViewById(R.id.btn_back).performClick();
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeSheetSavesAndAppliesTheChoice() {
        MainActivity activity = Panel.launch(null).get();
        activity.findViewById(R.id.btn_theme).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());

        ViewGroup list = sheet.findViewById(R.id.theme_list);
        assertEquals(ThemeManager.all().length, list.getChildCount());
        // Only the active palette (main, the default) carries the check mark.
        assertEquals(3, ((ViewGroup) list.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) list.getChildAt(2)).getChildCount());

        list.getChildAt(2).performClick();
        ThemeManager.Theme pink = ThemeManager.byId(ThemeManager.PINK);
        assertEquals(pink.id, ThemeManager.getTheme(activity).id);
        assertEquals(pink.statusBarColor(), activity.getWindow().getStatusBarColor());
        assertEquals(ThemeManager.injectScript(pink), web(activity).getLastEvaluatedJavascript());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void loadErrorShowsErrorViewAndRetryReloads() {
        MainActivity activity = Panel.launch(null).get();
        ShadowWebView web = web(activity);
        View errorView = activity.findViewById(R.id.error_view);

        web.getWebViewClient().onReceivedError(activity.findViewById(R.id.webview), -2, "offline", HOME);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.webview).getVisibility());

        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void panelLinksStayInsideOthersOpenElsewhere() {
        MainActivity activity = Panel.launch(null).get();
        WebView view = activity.findViewById(R.id.webview);
        WebViewClient client = web(activity).getWebViewClient();
        shadowOf(activity).getNextStartedActivity(); // the notification permission request

        assertFalse(client.shouldOverrideUrlLoading(view, HOME + "/servers"));
        assertFalse(client.shouldOverrideUrlLoading(view, AppConfig.GAME_URL));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/help"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://other.example/help", started.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/help"));
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationExtrasOpenTheUrlAndCheckForUpdates() throws Exception {
        Intent extras = new Intent().putExtra(NotificationHelper.EXTRA_NOTIFY_URL, HOME + "/news");
        ActivityController<MainActivity> controller = Panel.launch(extras);
        MainActivity activity = controller.get();
        assertEquals(HOME + "/news", web(activity).getLastLoadedUrl());

        try (Panel panel = new Panel()) {
            panel.serve(AppConfig.UPDATE_PATH, "{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"/app/a.apk\"}");
            Panel.settle();
            controller.pause().newIntent(new Intent().putExtra(NotificationHelper.EXTRA_CHECK_UPDATE, true)).resume();
            Panel.settle();
            assertEquals(activity.getString(R.string.update_none), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void bridgeReportsVersionNotifiesAndChecks() throws Exception {
        MainActivity activity = Panel.launch(null).get();
        NativeBridge bridge = (NativeBridge) web(activity).getJavascriptInterface("AvaPanel");

        assertEquals("1.0", bridge.versionName());

        bridge.notifyMessage(" ", "", null);
        assertTrue(Panel.notifications().isEmpty());
        bridge.notifyMessage("Hi", "A new season starts", HOME + "/season");
        Notification posted = Panel.notifications().get(0);
        assertEquals("Hi", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(HOME + "/season", open.getStringExtra(NotificationHelper.EXTRA_NOTIFY_URL));

        bridge.checkForUpdate();
        Panel.settle();
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumePollsWhileVisibleAndTheJobIsScheduled() throws Exception {
        Context context = Panel.context();
        try (Panel panel = new Panel()) {
            panel.serve(AppConfig.PUSH_PATH, "[{\"id\":\"m1\",\"title\":\"Welcome\",\"body\":\"Hello\"}]")
                .serve(AppConfig.UPDATE_PATH, "{\"versionCode\":3,\"versionName\":\"3.0\",\"url\":\"/app/a.apk\"}");
            ActivityController<MainActivity> controller = Panel.launch(null);
            Panel.settle();
            // Visible: the message is posted, the update is asked in the app rather than announced.
            assertEquals(List.of("Welcome"), Panel.titles());

            // Hidden: the newer version is announced, and only once.
            controller.pause();
            PushCenter.checkNow(context);
            PushCenter.checkNow(context);
            assertEquals(List.of("Welcome", context.getString(R.string.update_available_title)), Panel.titles());
        }
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName service = new ComponentName(context, PushPollJobService.class);
        assertEquals(service, jobs.getAllPendingJobs().get(0).getService());
        assertEquals("android.permission.BIND_JOB_SERVICE",
            context.getPackageManager().getServiceInfo(service, 0).permission);
    }
}
