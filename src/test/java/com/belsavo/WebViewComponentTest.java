package com.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import belsavo.belsavo.Page;
import belsavo.player.Player;
import belsavo.start.Phone;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WebViewComponentTest {
    private Application app;
    private PlaybackService service;
    private BelsavoWebViewManager manager;
    private MainActivity main;
    private ThemedReactContext context;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As the phone does: bindService gets the service's real binder, and unbindService calls no
        // onServiceDisconnected.
        service = Robolectric.setupService(PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ReactApplicationContext react = new ReactApplicationContext(app);
        manager = (BelsavoWebViewManager) new BelsavoWebViewPackage().createViewManagers(react).get(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = new ThemedReactContext(main);
    }

    /** A BelsavoWebView as React Native makes it, shown in MainActivity's root view. */
    private WebView create() {
        WebView view = manager.createViewInstance(context);
        ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static BelsavoWebViewBridge bridge(WebView view) {
        return (BelsavoWebViewBridge) Page.of(view).getJavascriptInterface("BelsavoBridge");
    }

    @Test
    public void aViewGetsTheBridgeTheInjectedScriptAndTheService() {
        assertEquals("BelsavoWebView", manager.getName());
        WebView view = create();
        assertSame(service, bridge(view).service);
        Page.of(view).getWebViewClient().onPageStarted(view, "http://127.0.0.1", null);
        assertTrue(Page.of(view).last().contains("window.socket = {"));
        assertSame(JavaScriptAssetReader.getJavaScript(app), Page.of(view).last());

        manager.onDropViewInstance(view);
        assertNull(bridge(view).service);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aNewViewTakesTheServiceAndOnlyTheAttachedViewUnbinds() {
        WebView first = create();
        WebView second = create();
        assertNull(bridge(first).service);
        assertSame(service, bridge(second).service);

        manager.onDropViewInstance(first);
        assertSame(service, bridge(second).service);
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        manager.onDropViewInstance(second);
        assertNull(bridge(second).service);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        assertSame(service, bridge(create()).service);
    }

    @Test
    public void theInjectedSocketCarriesEventsAndAcksBetweenThePageAndThePlayer() throws Exception {
        int socketPort;
        try (ServerSocket free = new ServerSocket(0)) {
            socketPort = free.getLocalPort();
        }
        Player player = new Player(0, Collections.singletonList(new String[] {"So What", "Miles Davis", "Kind of Blue"}));
        player.startSocket(socketPort);
        WebView view = create();
        // The page's part, in a JavaScript engine: the injected script on the real bridge, and each
        // script the bridge evaluates in the WebView.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setOptimizationLevel(-1);
            Scriptable window = js.initStandardObjects();
            ScriptableObject.putProperty(window, "window", window);
            ScriptableObject.putProperty(window, "BelsavoBridge", org.mozilla.javascript.Context.javaToJS(bridge(view), window));
            Page page = Page.of(view);
            int[] delivered = {0};
            java.util.function.Function<String, Object> run = script -> js.evaluateString(window, script, "page", 1, null);
            java.util.function.Function<String, Boolean> until = condition -> {
                for (; delivered[0] < page.scripts.size(); delivered[0]++) {
                    run.apply(page.scripts.get(delivered[0]));
                }
                return (Boolean) run.apply(condition);
            };

            run.apply(JavaScriptAssetReader.getJavaScript(app) + "var states = [], acks = [];"
                    + "socket.connect('http://127.0.0.1:" + socketPort + "', 5000);"
                    + "socket.on('pushState', function (state) { states.push(state.title); });");
            Phone.waitFor(() -> until.apply("socket.connected()"));
            run.apply("socket.emit('getState', {}, function (state) { acks.push(state.status); });");
            Phone.waitFor(() -> until.apply("acks.length == 1"));
            assertEquals("So What,stop", run.apply("states + ',' + acks"));
            assertTrue(page.scripts.get(1).startsWith("window.socket && window.socket && window.socket.call_callback && window.socket.call_callback(2, [{"));
            assertTrue(page.scripts.get(1).endsWith("}], true);"));

            run.apply("socket.off('pushState'); socket.emit('getState', function (state) { acks.push(state.status); });");
            Phone.waitFor(() -> until.apply("acks.length == 2"));
            run.apply("socket.on('pushState', function (state) { states.push(state.title); }); socket.removeAllListeners();"
                    + "socket.emit('getState', function (state) { acks.push(state.status); });");
            Phone.waitFor(() -> until.apply("acks.length == 3"));
            assertEquals(1.0, run.apply("states.length"));

            run.apply("socket.disconnect();");
            Phone.waitFor(() -> !until.apply("socket.connected()"));
        } finally {
            org.mozilla.javascript.Context.exit();
            player.stop();
        }
    }

    @Test
    public void jsonFromThePageBecomesTheValueSocketIoSends() throws Exception {
        Method toValue = BelsavoWebViewBridge.class.getDeclaredMethod("JSONStrToObj", String.class);
        toValue.setAccessible(true);
        BelsavoWebViewBridge bridge = new BelsavoWebViewBridge(null);
        assertEquals(1, ((JSONObject) toValue.invoke(bridge, "{\"a\":1}")).getInt("a"));
        assertEquals(2, ((JSONArray) toValue.invoke(bridge, "[1,2]")).length());
        assertEquals("x", toValue.invoke(bridge, "\"x\""));
        assertEquals(42, toValue.invoke(bridge, "42"));
        assertEquals(4.5, toValue.invoke(bridge, "4.5"));
        for (String nothing : new String[] {null, "", "\"", "true", "{"}) {
            assertNull(toValue.invoke(bridge, nothing));
        }
    }

    @Test
    public void eventsAndAcksReachThePageAsCallCallbackScripts() throws Exception {
        WebView view = create();
        bridge(view).callback(7, true, new JSONObject("{\"a\":1}"), "say \"x\"", 3, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.socket && window.socket && window.socket.call_callback && "
                + "window.socket.call_callback(7, [{\"a\":1}, \"say \\\"x\\\"\", 3, undefined], true);", Page.of(view).last());
        bridge(view).callback(8, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Page.of(view).last().endsWith("call_callback(8, [\"true\"]);"));
    }
}
