package belsavo.belsavo;

import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView runs no JavaScript: this records every script evaluated in it, with its
 * callback, so that a test can play the page's part.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    public static Page of(WebView view) {
        return Shadow.extract(view);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    public String last() {
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    /** Gives the latest evaluation of the script its result, as the page would. */
    public void answer(String script, String result) {
        callbacks.get(scripts.lastIndexOf(script)).onReceiveValue(result);
    }

    public void console(String message) {
        getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG));
    }
}
