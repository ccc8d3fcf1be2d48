/*
 * Tests LoadingActivity's search order against a Player server and a port where no player answers:
 * the manual IP when enabled, then savedIP, then a DNS-SD scan, with the found host saved as
 * savedIP and passed to ControlActivity in a new, cleared task. Phone fakes Wi-Fi and the scan;
 * tests wait for a scan to be registered, then announce 127.0.0.1. Further tests cover the
 * ten-second scan timeout, retrying without Wi-Fi, settings storage, exit, DebugActivity and
 * MDNSScanner's handling of a late stop failure.
 */
package belsavo.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import belsavo.player.Player;
import belsavo.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Player player;
    private String live;
    /**
     * Port 1 on loopback, where no player answers, so any check of this host fails.
     */
    private final String dead = "127.0.0.1:1";
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        player = new Player(0, Collections.singletonList(new String[] {"So What", "Miles Davis", "Kind of Blue"}));
        player.start();
        live = "127.0.0.1:" + player.port();
        // The same file name and keys that SettingsActivity writes and LoadingActivity reads.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS_SHARED_PREFERENCES_FILE_NAME", Context.MODE_PRIVATE);
        // Wi-Fi is on by default; only the no-Wi-Fi test turns it off.
        Phone.wifi(true);
    }

    @After
    public void tearDown() {
        player.stop();
    }

    private static LoadingActivity open() {
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    /** The host ControlActivity is opened with, once the search has found one. */
    private static String found(LoadingActivity screen) throws InterruptedException {
        // Polls until an activity start is recorded, then consumes it with getNextStartedActivity.
        Phone.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent control = shadowOf(screen).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, control.getFlags());
        assertTrue(screen.isFinishing());
        return control.getStringExtra("host");
    }

    private static String scanned(LoadingActivity screen) throws Exception {
        // Announces only once a scan listener is registered, since before then there is nothing to
        // deliver the announcement to.
        Phone.waitFor(() -> !Phone.scans(Belsavo.serviceName).isEmpty());
        Phone.announce(Belsavo.serviceName, "127.0.0.1");
        String host = found(screen);
        // Finding a host stops the scan.
        assertTrue(Phone.scans(Belsavo.serviceName).isEmpty());
        return host;
    }

    private static String shown(LoadingActivity screen) {
        return ((TextView) screen.findViewById(R.id.searchStateIndicator)).getText().toString();
    }

    @Test
    public void manualIpThatAnswersOpensControlAndIsSaved() throws Exception {
        // commit writes synchronously, so the settings are in place before the screen opens.
        prefs.edit().putBoolean("useManualIP", true).putString("manualIP", live).commit();
        assertEquals(live, found(open()));
        // A manual IP that answers is saved as savedIP.
        assertEquals(live, prefs.getString("savedIP", null));
    }

    @Test
    public void failingManualIpFallsBackToSavedIp() throws Exception {
        prefs.edit().putBoolean("useManualIP", true).putString("manualIP", dead).putString("savedIP", live).commit();
        assertEquals(live, found(open()));
    }

    @Test
    public void failingSavedIpFallsBackToScan() throws Exception {
        prefs.edit().putString("savedIP", dead).commit();
        // The scan yields the bare address without a port, and it replaces the failed saved one.
        assertEquals("127.0.0.1", scanned(open()));
        assertEquals("127.0.0.1", prefs.getString("savedIP", null));
    }

    @Test
    public void failingManualIpWithoutSavedIpScans() throws Exception {
        prefs.edit().putBoolean("useManualIP", true).putString("manualIP", dead).commit();
        assertEquals("127.0.0.1", scanned(open()));
    }

    @Test
    public void scanThatFindsNothingTimesOutAfterTenSeconds() throws Exception {
        // The scan starts somewhere between these two times, while the screen opens.
        long opening = SystemClock.uptimeMillis();
        LoadingActivity screen = open();
        long opened = SystemClock.uptimeMillis();
        assertTrue(!Phone.scans(Belsavo.serviceName).isEmpty());
        // Idles to 9999 ms after the earliest possible scan start; with opening at 100 and opened
        // at 150 that is 9949 ms, ending at 10099.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opening + 9999 - opened));
        assertEquals(screen.getString(R.string.ui_searching), shown(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.search).getVisibility());

        // Then idles to 10000 ms after the latest possible start; in that example 51 ms, ending at
        // 10150, so the timeout has fired whenever the scan began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + 10000 - SystemClock.uptimeMillis()));
        assertEquals(screen.getString(R.string.ui_device_not_found), shown(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ctrlActivityIndicator).getVisibility());
        assertTrue(Phone.scans(Belsavo.serviceName).isEmpty());
        // The timeout also clears scannerStarted, so the button can start a fresh scan.
        assertTrue(!screen.scannerStarted);
    }

    @Test
    public void withoutWifiTheButtonRetries() throws Exception {
        Phone.wifi(false);
        LoadingActivity screen = open();
        assertEquals(screen.getString(R.string.ui_no_wifi), shown(screen));
        // Without Wi-Fi pressing search shows the same message and starts no scan.
        screen.findViewById(R.id.search).performClick();
        assertEquals(screen.getString(R.string.ui_no_wifi), shown(screen));
        assertTrue(Phone.scans(Belsavo.serviceName).isEmpty());

        Phone.wifi(true);
        // Once Wi-Fi is back the same button starts the search.
        screen.findViewById(R.id.search).performClick();
        assertEquals(screen.getString(R.string.ui_searching), shown(screen));
        assertEquals("127.0.0.1", scanned(screen));
    }

    @Test
    public void settingsAreStoredAndUsedByTheSearch() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The switch starts unchecked here, so one click turns the manual IP on.
        settings.get().useManualIP.performClick();
        settings.get().manualIP.setText(live);
        // Pausing is what writes the settings; stop and destroy just close the screen.
        settings.pause().stop().destroy();
        assertTrue(prefs.getBoolean("useManualIP", false));
        assertEquals(live, found(open()));
    }

    @Test
    public void exitStopsTheRunningScan() throws Exception {
        LoadingActivity screen = open();
        Phone.waitFor(() -> !Phone.scans(Belsavo.serviceName).isEmpty());
        // Exit unregisters the running scan and finishes the screen.
        screen.findViewById(R.id.exit_btn).performClick();
        assertTrue(Phone.scans(Belsavo.serviceName).isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void debugScreenShowsTheFirstHostFound() throws Exception {
        DebugActivity screen = Robolectric.buildActivity(DebugActivity.class).setup().get();
        screen.start.performClick();
        Phone.announce(Belsavo.serviceName, "127.0.0.1");
        Phone.waitFor(() -> screen.host.getText().length() > 0);
        assertEquals("127.0.0.1", screen.host.getText().toString());
        assertTrue(Phone.scans(Belsavo.serviceName).isEmpty());
    }

    @Test
    public void aStaleStopFailureLeavesTheNextScanToStop() {
        // The scanner is driven directly, with no activity around it.
        MDNSScanner scanner = new MDNSScanner(RuntimeEnvironment.getApplication(), new Belsavo());
        scanner.start();
        NsdManager.DiscoveryListener old = Phone.scans(Belsavo.serviceName).get(0);
        scanner.stop();
        scanner.start();
        // The first scan's listener reports a stop failure only after the second scan has started;
        // it must not stop the second scan being unregistered.
        old.onStopDiscoveryFailed(Belsavo.serviceName, NsdManager.FAILURE_INTERNAL_ERROR);
        scanner.stop();
        assertTrue(Phone.scans(Belsavo.serviceName).isEmpty());
    }

    @Test
    public void lifecycleAndScanAreLoggedThroughCrashlytics() {
        open();
        // ShadowLog captures the messages logged under the "lifecycle" and "MDNSScanner" tags.
        assertTrue(ShadowLog.getLogsForTag("lifecycle").stream().anyMatch(l -> l.msg.equals("LoadingActivity.onCreate")));
        assertTrue(ShadowLog.getLogsForTag("MDNSScanner").stream().anyMatch(l -> l.msg.equals("MDNSScanner.start()")));
    }
}
