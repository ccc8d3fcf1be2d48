// Plays the phone's part under Robolectric for the starts and the tests: Wi-Fi, the network's
// mDNS answer, the main looper's turns, and what a screen shows.
package belsavo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Phone {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void wifi(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static List<NsdManager.DiscoveryListener> scans(String serviceType) {
        List<NsdManager.DiscoveryListener> scans = shadowOf((NsdManager) app().getSystemService(Context.NSD_SERVICE)).getDiscoveryListeners(serviceType);
        return scans == null ? Collections.emptyList() : scans;
    }

    /**
     * Answers every running scan for the service type as the network would: the service is found,
     * then resolved to the address.
     */
    public static void announce(String serviceType, String address) throws IOException {
        NsdManager nsd = (NsdManager) app().getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Belsavo");
        found.setServiceType(serviceType);
        for (NsdManager.DiscoveryListener scan : scans(serviceType)) {
            scan.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Belsavo");
        resolved.setServiceType(serviceType);
        resolved.setHost(InetAddress.getByName(address));
        resolved.setPort(80);
        for (NsdManager.ResolveListener resolve : shadowOf(nsd).getResolveListeners(found)) {
            resolve.onServiceResolved(resolved);
        }
    }

    /** Turns the main looper until done holds, as the network's answers arrive. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the shown text views under the view, in order. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String text = view instanceof TextView ? "[" + ((TextView) view).getText() + "]" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += text(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }

    /** Prints what the screen shows and saves it as target/name.png. */
    public static void show(Activity screen, View view, String name) throws IOException {
        System.out.println("Screen " + screen.getClass().getName() + ": " + text(view));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
