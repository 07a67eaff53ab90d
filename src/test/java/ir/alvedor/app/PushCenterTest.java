package ir.alvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushCenterTest {

    @Test
    public void messagesShowOnceFirstRunShowsOneAndVersionFiltersApply() throws Exception {
        Context context = Panel.context();
        try (Panel panel = new Panel()) {
            panel.serve(AppConfig.PUSH_PATH, "{\"messages\":["
                + "{\"id\":\"new\",\"title\":\"Too new\",\"minVersionCode\":2},"
                + "{\"id\":\"a\",\"title\":\"First\"},"
                + "{\"id\":\"b\",\"body\":\"Second\"}]}");
            PushCenter.checkNow(context);
            assertEquals(List.of("First"), Panel.titles());

            PushCenter.checkNow(context);
            assertEquals(1, Panel.notifications().size());
        }
        try (Panel panel = new Panel()) {
            panel.serve(AppConfig.PUSH_PATH, "[{\"id\":\"a\",\"title\":\"First\"},{\"id\":\"c\",\"title\":\"Third\"}]");
            PushCenter.checkNow(context);
            assertEquals(2, Panel.notifications().size());
            assertTrue(Panel.titles().contains("Third"));
        }
    }
}
