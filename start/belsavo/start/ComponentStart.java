// Starts the BelsavoWebView component under Robolectric as React Native, its host, loads it:
// MainActivity open, BelsavoWebViewPackage's manager, a view made in a ThemedReactContext and added
// to MainActivity's root view with PlaybackService bound, and the page started. The page's part runs
// in Rhino against the stand-in player's socket.io side. Prints the manager's name and the state
// that the page's handler received. Run: mvn -B test -Dtest=ComponentStart
package belsavo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import belsavo.belsavo.Page;
import belsavo.player.Player;

import com.belsavo.BelsavoWebViewManager;
import com.belsavo.BelsavoWebViewPackage;
import com.belsavo.MainActivity;
import com.belsavo.PlaybackService;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ComponentStart {
    /**
     * Binds PlaybackService as the phone does: bindService hands its real binder, and
     * unbindService calls no onServiceDisconnected.
     */
    public static PlaybackService playback() {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /** The view manager that React Native takes from the package. */
    public static BelsavoWebViewManager manager() {
        ReactApplicationContext react = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        return (BelsavoWebViewManager) new BelsavoWebViewPackage().createViewManagers(react).get(0);
    }

    /** A view as React Native makes it, shown in MainActivity's root view. */
    public static WebView view(BelsavoWebViewManager manager, Activity main) {
        WebView view = manager.createView(new ThemedReactContext(main));
        ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The page starts loading, so that the injected script is evaluated. */
    public static void startPage(WebView view, String url) {
        Page.of(view).getWebViewClient().onPageStarted(view, url, null);
    }

    /** The player's socket.io side on a free port; gives its address. */
    public static String socket(Player player) throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        player.startSocket(port);
        return "http://127.0.0.1:" + port;
    }

    /**
     * The page's part, in a JavaScript engine: the view's real bridge is window.BelsavoBridge, and
     * each script that the WebView is given runs, in order, before the page's own.
     */
    public static class PageEngine implements AutoCloseable {
        private final org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        private final Scriptable window = js.initStandardObjects();
        private final Page page;
        private int delivered;

        public PageEngine(WebView view) {
            js.setOptimizationLevel(-1);
            page = Page.of(view);
            ScriptableObject.putProperty(window, "window", window);
            ScriptableObject.putProperty(window, "BelsavoBridge", org.mozilla.javascript.Context.javaToJS(page.getJavascriptInterface("BelsavoBridge"), window));
        }

        public Object run(String script) {
            for (; delivered < page.scripts.size(); delivered++) {
                js.evaluateString(window, page.scripts.get(delivered), "page", 1, null);
            }
            return js.evaluateString(window, script, "page", 1, null);
        }

        /** Turns the main looper until the condition holds in the page. */
        public void waitFor(String condition) throws InterruptedException {
            Phone.waitFor(() -> (Boolean) run(condition));
        }

        @Override
        public void close() {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void start() throws Exception {
        Player player = new Player(0, Collections.singletonList(new String[] {"So What", "Miles Davis", "Kind of Blue"}));
        String address = socket(player);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            playback();
            BelsavoWebViewManager manager = manager();
            System.out.println("Manager: " + manager.getName());
            WebView view = view(manager, main);
            startPage(view, address);
            try (PageEngine page = new PageEngine(view)) {
                page.run("var state = null; socket.connect('" + address + "', 5000);"
                        + "socket.on('pushState', function (pushed) { state = pushed; });"
                        + "socket.emit('getState');");
                page.waitFor("state != null");
                System.out.println("The page received: " + page.run("state.title + ' by ' + state.artist + ', ' + state.status"));
            }
        } finally {
            player.stop();
        }
    }
}
