package ir.alvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void cachedOriginServesAndIsDroppedOnItsFirstFailure() throws Exception {
        Context context = Panel.context();
        try (Panel panel = new Panel()) {
            panel.serve(AppConfig.PUSH_PATH, "[]");
            assertEquals("[]", AppConfig.get(context, AppConfig.PUSH_PATH));
            assertEquals(panel.base(), AppConfig.panelBase(context));
            try {
                AppConfig.get(context, AppConfig.UPDATE_PATH);
                fail("nothing serves update.json");
            } catch (IOException expected) {
                // the cached origin answered 404, and the fixed origin is unreachable here
            }
            assertEquals("https://site-host.example", AppConfig.panelBase(context));
            assertFalse(AppConfig.knownOrigins(context).contains(panel.base()));
        }
    }
}
