/*
 * Starts each activity through its full lifecycle and checks that a view from its layout is
 * present. ControlActivity gets a host extra so it stays open, and MainActivity is checked for its
 * splash dialog with SplashTheme and a gesture-enabled React root view running the JavaScript
 * module named Belsavo.
 */
package belsavo.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belsavo.MainActivity;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        assertNotNull(open(LoadingActivity.class, null).findViewById(R.id.searchStateIndicator));
        assertNotNull(open(SettingsActivity.class, null).findViewById(R.id.useManualIP));
        assertNotNull(open(DebugActivity.class, null).findViewById(R.id.start));

        // ControlActivity needs a host extra, as without one it hands over to the search.
        Intent control = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("host", "127.0.0.1");
        // control_xwalk is inflated as a plain WebView.
        assertTrue(open(ControlActivity.class, control).findViewById(R.id.control_xwalk) instanceof WebView);

        MainActivity main = open(MainActivity.class, null);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The splash theme comes from the com.belsavo resources, not this package's R.
        assertEquals(com.belsavo.R.style.SplashTheme, ((ContextThemeWrapper) splash.getContext()).getThemeResId());
        ReactRootView root = (ReactRootView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof RNGestureHandlerEnabledRootView);
        assertEquals("Belsavo", root.getJSModuleName());
    }
}
