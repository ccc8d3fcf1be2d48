/*
 * Drives ControlActivity and BelsavoService under Robolectric against a Player server on the
 * loopback address, at the port player.port() reports. Because the Page shadow records scripts
 * instead of running them, the tests play the page themselves: they answer evaluated scripts
 * through their callbacks and feed console lines such as pushed states or the disconnect marker.
 * push sends a state and polls until notification 1 shows the expected title and actions; press
 * fires one of its actions and hands the recorded service start to one reused ServiceController.
 * Timers are checked by idling the main looper for exact durations, while network round trips are
 * polled in real time.
 */
package belsavo.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;

import belsavo.browser.Belsavo.BelsavoService;
import belsavo.player.Player;
import belsavo.start.Phone;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ControlTest {
    /**
     * The script the activity evaluates to learn whether the volume slider is hidden; tests answer
     * it with "true" or "false" through Page.answer.
     */
    private static final String SLIDER_HIDDEN = "$(\".volumeSliderWrapper\").hasClass(\"ng-hide\")";
    /**
     * Clicks the slider's open button; the activity evaluates it both to show a hidden slider and
     * to close an open one after the delay.
     */
    private static final String SLIDER_TOGGLE = "document.getElementById(\"openVolumeVerticalSlider\").click();";

    private Player player;
    private String live;
    private Context app;
    /**
     * Created on the first press and reused afterwards, so every later press reaches the same
     * service instance.
     */
    private ServiceController<BelsavoService> service;

    @Before
    public void setUp() throws Exception {
        // Two tracks on one album, so Next and Previous have somewhere to move; the player starts
        // on So What.
        player = new Player(0, Arrays.asList(new String[] {"So What", "Miles Davis", "Kind of Blue"},
                new String[] {"Blue in Green", "Miles Davis", "Kind of Blue"}));
        player.start();
        live = "127.0.0.1:" + player.port();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        player.stop();
    }

    /**
     * A null host leaves the extra out entirely, the case in which the activity hands over to the
     * search; setup() runs the lifecycle through resume.
     */
    private ActivityController<ControlActivity> open(String host) {
        Intent intent = new Intent(app, ControlActivity.class);
        if (host != null) {
            intent.putExtra("host", host);
        }
        return Robolectric.buildActivity(ControlActivity.class, intent).setup();
    }

    private static Page page(ControlActivity screen) {
        return Page.of(screen.webView);
    }

    private Notification notification() {
        // The tests read only notification id 1; the result is null when nothing is posted under
        // it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        Notification notification = notification();
        // The null check returns an empty list when nothing is posted, so push's wait keeps
        // polling instead of throwing.
        for (int i = 0; notification != null && i < notification.actions.length; i++) {
            titles.add(notification.actions[i].title.toString());
        }
        return titles;
    }

    /** The action that the notification's compact view shows. */
    private String compact() {
        // EXTRA_COMPACT_ACTIONS holds indices into the action list; with only Pause and Close
        // shown, index 0 gives Pause.
        return actions().get(notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)[0]);
    }

    /** The page's socket pushes the state; waits for the notification to show it with these actions. */
    private void push(ControlActivity screen, JsonObject state, String... actions) throws InterruptedException {
        // The "ps: " prefix matches what the injected pushState handler logs, so the activity
        // reads this line as a pushed state.
        page(screen).console("ps: " + state);
        // Waits on both the action titles and the title, so a notification left over from the
        // previous state can't satisfy it.
        Phone.waitFor(() -> actions().equals(Arrays.asList(actions))
                && state.get("title").getAsString().equals(notification().extras.getString(Notification.EXTRA_TITLE)));
    }

    /** Fires the notification's action and hands what it starts to the running service. */
    private void press(String action) throws Exception {
        notification().actions[actions().indexOf(action)].actionIntent.send();
        // Robolectric records the service start instead of running it, so it is read back, checked
        // to target BelsavoService and then run by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BelsavoService.class.getName(), started.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(BelsavoService.class).create();
        }
        // A copy, as the phone parcels it: Robolectric hands on the PendingIntent's own Intent,
        // whose extras the service's own FLAG_UPDATE_CURRENT notification would rewrite.
        service.withIntent(new Intent(started)).startCommand(0, 1);
    }

    /**
     * Reads the server's own state, so assertions check what reached the player rather than what
     * the app shows.
     */
    private String playerSays(String key) {
        return player.state().get(key).getAsString();
    }

    @Test
    public void loadsThePlayerPageAndMirrorsItsStateIntoTheNotification() throws Exception {
        ControlActivity screen = open(live).get();
        Page page = page(screen);
        assertEquals("http://" + live, page.getLastLoadedUrl());

        // Robolectric loads no page, so the test calls onPageFinished itself to make the activity
        // inject its socket hooks.
        page.getWebViewClient().onPageFinished(screen.webView, "http://" + live);
        assertEquals(Arrays.asList("socket.on(\"pushState\", (obj)=>{console.log(\"ps: \" + JSON.stringify(obj))})",
                "socket.on(\"disconnect\", (obj)=>{console.log(\"__dc\")})"), page.scripts);
        // Answering the first hook's callback is what makes the activity ask the page for state
        // with getState.
        page.answer(page.scripts.get(0), "null");
        assertEquals("socket.emit(\"getState\")", page.last());

        // The player starts stopped, which is why Play is offered rather than Pause.
        JsonObject state = player.state();
        push(screen, state, "Previous", "Play", "Next", "Close");
        Notification notification = notification();
        assertEquals("So What", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Miles Davis - Kind of Blue", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // currentState is static, so it is shared across activity instances.
        assertEquals(BelsavoState.PlayStatus.STOP, ControlActivity.currentState.getStatus());

        // The same JsonObject is edited and pushed again; push waits for the new action set to
        // show.
        state.addProperty("status", "play");
        push(screen, state, "Previous", "Pause", "Next", "Close");
        assertEquals("Pause", compact());
        // With disableUiControls set, Previous and Next drop out, leaving Pause and Close.
        state.addProperty("disableUiControls", true);
        push(screen, state, "Pause", "Close");
        assertEquals("Pause", compact());
        // The notification that the service posts for a button keeps it too.
        press("Pause");
        assertEquals("Pause", compact());
    }

    @Test
    public void withoutHostOrWhenRecreatedItGoesBackToSearch() {
        // With no host extra the screen starts LoadingActivity at once.
        open(null);
        assertEquals(LoadingActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        ActivityController<ControlActivity> control = open(live);
        // An open with a host starts nothing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The recreated instance goes back to search and finishes instead of keeping the screen.
        control.recreate();
        assertEquals(LoadingActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(control.get().isFinishing());
    }

    @Test
    public void volumeKeysEmitStepsAndCloseTheSliderTwoSecondsAfterTheLastPress() {
        ControlActivity screen = open(live).get();
        Page page = page(screen);
        // Returning true consumes the key, so the system does not also handle it; each press emits
        // one volume step.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("socket.emit(\"volume\", \"+\")", page.last());
        // A hidden slider is opened with the toggle click.
        page.answer(SLIDER_HIDDEN, "true");
        assertEquals(SLIDER_TOGGLE, page.last());

        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("socket.emit(\"volume\", \"-\")", page.last());
        // The slider is already open, so answering "false" adds no toggle.
        page.answer(SLIDER_HIDDEN, "false");
        // The script count before the timer, so the 1999 ms idle can prove nothing ran early.
        int evaluated = page.scripts.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(evaluated, page.scripts.size());
        // Exactly 2000 ms after the press the activity asks again whether the slider is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(SLIDER_HIDDEN, page.last());
        // Still open, so the toggle closes it.
        page.answer(SLIDER_HIDDEN, "false");
        assertEquals(SLIDER_TOGGLE, page.last());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds add nothing beyond that check and toggle: the timer fires once.
        assertEquals(evaluated + 2, page.scripts.size());

        // onKeyUp is consumed too, even with a null event.
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back is not captured: it still finishes the screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void afterADisconnectAnAnsweringPlayerKeepsTheScreen() throws Exception {
        ControlActivity screen = open(live).get();
        List<Request<?>> queued = new CopyOnWriteArrayList<>();
        List<Request<?>> finished = new CopyOnWriteArrayList<>();
        // Records which requests the static queue takes in and completes, so the test can see the
        // reconnect probe.
        BelsavoRest.queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.add(request);
        });
        // "__dc" is the line the injected disconnect handler logs.
        page(screen).console("__dc");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
        assertTrue(queued.isEmpty());
        // The probe goes out exactly 8000 ms after the disconnect: none at 7999 ms, one at 8000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, queued.size());
        // Waits in real time for the HTTP round trip to the live player to complete.
        Phone.waitFor(() -> finished.contains(queued.get(0)));
        // A short real-time pause gives the answer a moment before the looper is run on.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With the player answering, nothing sends the screen away.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void afterADisconnectASilentPlayerSendsItBackToSearch() {
        ControlActivity screen = open(live).get();
        // Stopping the server first makes the reconnect probe fail.
        player.stop();
        page(screen).console("__dc");
        // The screen is still open at 12999 ms and gives up at exactly 13000 ms after the
        // disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12999));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), search.getComponent().getClassName());
        // The search opens as a new task with the old task cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, search.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationButtonsSendTheirCommandsToThePlayer() throws Exception {
        ControlActivity screen = open(live).get();
        push(screen, player.state(), "Previous", "Play", "Next", "Close");
        // No state push between these: each start's own notification keeps the player's host.
        press("Play");
        Phone.waitFor(() -> playerSays("status").equals("play"));
        press("Next");
        Phone.waitFor(() -> playerSays("title").equals("Blue in Green"));
        press("Previous");
        Phone.waitFor(() -> playerSays("title").equals("So What"));
        // The player's push of its playing state turns Play into Pause.
        push(screen, player.state(), "Previous", "Pause", "Next", "Close");
        press("Pause");
        Phone.waitFor(() -> playerSays("status").equals("pause"));

        // An intent carrying stop=true makes the service stop itself.
        ServiceController<BelsavoService> stopped = Robolectric.buildService(BelsavoService.class, new Intent().putExtra("stop", true));
        stopped.create().startCommand(0, 1);
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
    }

    @Test
    public void quitClearsTheNotificationsClosesTheScreenAndEndsTheProcess() throws Exception {
        ControlActivity screen = open(live).get();
        push(screen, player.state(), "Previous", "Play", "Next", "Close");
        // Turns System.exit into an exception so the test sees the exit code without the JVM
        // ending; checkPermission is empty so the later setSecurityManager(null) is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press("Close");
            // Reached only if pressing Close did not call System.exit.
            fail("The process was not ended");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restored in finally so later tests run without the manager.
            System.setSecurityManager(null);
        }
        // Close also cancels notification 1 before exiting.
        assertEquals(null, notification());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingDozeAsksThePageForState() {
        ControlActivity screen = open(live).get();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        // Runs the main looper so the broadcast reaches the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Entering idle mode evaluates nothing in the page.
        assertEquals(null, page(screen).last());

        shadowOf(power).setIsDeviceIdleMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving idle mode makes the activity ask the page for state again.
        assertEquals("socket.emit(\"getState\")", page(screen).last());
    }
}
