package com.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import belsavo.belsavo.Page;
import belsavo.player.Player;
import belsavo.start.ComponentStart;

import com.facebook.react.uimanager.ThemedReactContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WebViewComponentTest {
    private Application app;
    private PlaybackService service;
    private BelsavoWebViewManager manager;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This must run before any view is created, because it registers the binder that
        // bindService hands out.
        service = ComponentStart.playback();
        manager = ComponentStart.manager();
        // setup() takes the activity through creation so its content root exists for
        // ComponentStart.view to add views into.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebView create() {
        return ComponentStart.view(manager, main);
    }

    private static BelsavoWebViewBridge bridge(WebView view) {
        // The bridge is looked up by the interface name it was added under; PageEngine exposes the
        // same object as window.BelsavoBridge.
        return (BelsavoWebViewBridge) Page.of(view).getJavascriptInterface("BelsavoBridge");
    }

    @Test
    public void aViewGetsTheBridgeTheInjectedScriptAndTheService() {
        assertEquals("BelsavoWebView", manager.getName());
        WebView view = create();
        // The binding is already delivered here because ComponentStart.view idles the main looper
        // before it returns.
        assertSame(service, bridge(view).service);
        ComponentStart.startPage(view, "http://127.0.0.1");
        assertTrue(Page.of(view).last().contains("window.socket = {"));
        // assertSame requires the reader to return the identical String instance on each call, not
        // just equal text.
        assertSame(JavaScriptAssetReader.getJavaScript(app), Page.of(view).last());

        manager.onDropViewInstance(view);
        assertNull(bridge(view).service);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aNewViewTakesTheServiceAndOnlyTheAttachedViewUnbinds() {
        WebView first = create();
        WebView second = create();
        // Creating the second view takes the service away from the first, so only the newest view
        // holds it.
        assertNull(bridge(first).service);
        assertSame(service, bridge(second).service);

        manager.onDropViewInstance(first);
        assertSame(service, bridge(second).service);
        // Dropping a view that no longer holds the service must unbind nothing.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        manager.onDropViewInstance(second);
        assertNull(bridge(second).service);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        assertSame(service, bridge(create()).service);
    }

    @Test
    public void aViewUsedOrDroppedBeforeItsServiceConnects() {
        // Unlike create(), this does not idle the looper, so the service connection has not
        // arrived yet.
        WebView view = manager.createView(new ThemedReactContext(main));
        BelsavoWebViewBridge bridge = bridge(view);
        assertNull(bridge.service);
        // Calls made before the service arrives must not throw and must not open a socket.
        bridge.connect("http://127.0.0.1:1", 1000);
        bridge.on("pushState", 1);
        bridge.emit("getState", "", 2);
        assertFalse(bridge.connected());
        // The service connects now; the dropped connect left it no socket.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, bridge.service);
        bridge.on("pushState", 1);
        assertFalse(bridge.connected());

        // A view dropped twice before its service connects unbinds once.
        BelsavoWebViewManager early = ComponentStart.manager();
        WebView dropped = early.createView(new ThemedReactContext(main));
        early.onDropViewInstance(dropped);
        early.onDropViewInstance(dropped);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void theInjectedSocketCarriesEventsAndAcksBetweenThePageAndThePlayer() throws Exception {
        // Port 0 lets the HTTP side pick any free port; the socket.io port comes from
        // ComponentStart.socket.
        Player player = new Player(0, Collections.singletonList(new String[] {"So What", "Miles Davis", "Kind of Blue"}));
        String address = ComponentStart.socket(player);
        WebView view = create();
        ComponentStart.startPage(view, address);
        // Before each run, PageEngine evaluates the scripts recorded so far, so the injected
        // script defines window.socket first.
        try (ComponentStart.PageEngine page = new ComponentStart.PageEngine(view)) {
            page.run("var states = [], acks = []; socket.connect('" + address + "', 5000);"
                    + "socket.on('pushState', function (state) { states.push(state.title); });");
            // waitFor turns the main looper for up to 20 seconds, since replies reach the page
            // only as posted scripts.
            page.waitFor("socket.connected()");
            page.run("socket.emit('getState', {}, function (state) { acks.push(state.status); });");
            page.waitFor("acks.length == 1");
            // "So What" comes from pushState and "stop" from the ack, which is the player's
            // starting status.
            assertEquals("So What,stop", page.run("states + ',' + acks"));
            // The first script is the injected one, then the event, then the ack.
            String ack = Page.of(view).scripts.get(2);
            assertTrue(ack.startsWith("window.socket && window.socket && window.socket.call_callback && window.socket.call_callback(2, [{"));
            assertTrue(ack.endsWith("}], true);"));

            page.run("socket.off('pushState'); socket.emit('getState', function (state) { acks.push(state.status); });");
            page.waitFor("acks.length == 2");
            page.run("socket.on('pushState', function (state) { states.push(state.title); }); socket.removeAllListeners();"
                    + "socket.emit('getState', function (state) { acks.push(state.status); });");
            page.waitFor("acks.length == 3");
            // Rhino returns numbers as Double; the count stays 1 because off and
            // removeAllListeners stop the later pushState events from reaching the handler.
            assertEquals(1.0, page.run("states.length"));

            page.run("socket.disconnect();");
            page.waitFor("!socket.connected()");
        } finally {
            player.stop();
        }
    }

    @Test
    public void jsonFromThePageBecomesTheValueSocketIoSends() throws Exception {
        // The method is private, so the test reaches it by reflection.
        Method toValue = BelsavoWebViewBridge.class.getDeclaredMethod("JSONStrToObj", String.class);
        toValue.setAccessible(true);
        BelsavoWebViewBridge bridge = new BelsavoWebViewBridge(null);
        assertEquals(1, ((JSONObject) toValue.invoke(bridge, "{\"a\":1}")).getInt("a"));
        assertEquals(2, ((JSONArray) toValue.invoke(bridge, "[1,2]")).length());
        assertEquals("x", toValue.invoke(bridge, "\"x\""));
        assertEquals("say \"x\"\n\u00e9", toValue.invoke(bridge, "\"say \\\"x\\\"\\n\\u00e9\""));
        assertEquals(42, toValue.invoke(bridge, "42"));
        assertEquals(4.5, toValue.invoke(bridge, "4.5"));
        // An empty string, a lone quote, a bare true and an unclosed brace all give null, the same
        // as null input.
        for (String nothing : new String[] {null, "", "\"", "true", "{"}) {
            assertNull(toValue.invoke(bridge, nothing));
        }
    }

    @Test
    public void eventsAndAcksReachThePageAsCallCallbackScripts() throws Exception {
        WebView view = create();
        // A null argument becomes undefined and the string is escaped; a true second argument adds
        // ", true" after the array.
        bridge(view).callback(7, true, new JSONObject("{\"a\":1}"), "say \"x\"", 3, null);
        // The script is posted to the main looper, so it is recorded only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.socket && window.socket && window.socket.call_callback && "
                + "window.socket.call_callback(7, [{\"a\":1}, \"say \\\"x\\\"\", 3, undefined], true);", Page.of(view).last());
        bridge(view).callback(8, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // With false there is no trailing flag, and the boolean argument is sent as the string
        // "true".
        assertTrue(Page.of(view).last().endsWith("call_callback(8, [\"true\"]);"));
    }
}
