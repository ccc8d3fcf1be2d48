// Starts the React Native screen under Robolectric as the phone would: MainActivity shows the
// splash dialog, then the root view its delegate creates. Prints what shows and saves
// target/splash.png and target/main.png. Run: mvn -B test -Dtest=MainStart
package belsavo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import com.belsavo.MainActivity;
import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainStart {
    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Splash dialog " + (splash.isShowing() ? "showing" : "hidden") + " in theme "
                + main.getResources().getResourceEntryName(((ContextThemeWrapper) splash.getContext()).getThemeResId()));
        Phone.show(main, splash.getWindow().getDecorView(), "splash");
        ReactRootView root = (ReactRootView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Content: " + root.getClass().getName() + " for the component " + root.getJSModuleName());
        Phone.show(main, main.getWindow().getDecorView(), "main");
    }
}
