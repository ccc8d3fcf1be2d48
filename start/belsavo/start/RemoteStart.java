// Starts the remote under Robolectric as a phone would: the stand-in player on port 80 (the scan
// keeps only the address), Wi-Fi on, the launcher's intent, and the network's mDNS answer for the
// scan. Runs until ControlActivity is open, printing each screen and saving it under target/.
// Run: mvn -B test -Dtest=RemoteStart
package belsavo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import belsavo.belsavo.Belsavo;
import belsavo.player.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteStart {
    @Test
    public void start() throws Exception {
        Player player = new Player(80, Arrays.asList(
                new String[] {"So What", "Miles Davis", "Kind of Blue"},
                new String[] {"Blue in Green", "Miles Davis", "Kind of Blue"}));
        player.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Phone.wifi(true);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity loading = Robolectric.buildActivity(launcher, launch).setup().get();
            Phone.show(loading, loading.getWindow().getDecorView(), "loading");

            Phone.waitFor(() -> !Phone.scans(Belsavo.serviceName).isEmpty());
            Phone.announce(Belsavo.serviceName, "127.0.0.1");
            Intent next = shadowOf(loading).getNextStartedActivity();
            Class<? extends Activity> control = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity controlScreen = Robolectric.buildActivity(control, next).setup().get();
            Phone.show(controlScreen, controlScreen.getWindow().getDecorView(), "control");
            System.out.println("Host: " + next.getStringExtra("host") + ", page: "
                    + shadowOf((WebView) controlScreen.findViewById(belsavo.belsavo.R.id.control_xwalk)).getLastLoadedUrl());
        } finally {
            player.stop();
        }
    }
}
