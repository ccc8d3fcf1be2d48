package com.belsavo;

import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.reactnativecommunity.webview.RNCWebViewManager;

/*
 * WebView manager that exposes a socket connection to the page through the
 * BelsavoBridge JavaScript interface, proxied by the android code.
 */

@ReactModule(name = BelsavoWebViewManager.REACT_CLASS)
public class BelsavoWebViewManager extends RNCWebViewManager {

    /**
     * Name the JavaScript side uses for this view; getName returns it.
     */
    protected static final String REACT_CLASS = "BelsavoWebView";

    private final PlaybackBinding playback = new PlaybackBinding();
    /**
     * Name under which the page sees the bridge, as window.BelsavoBridge.
     */
    protected static final String BelsavoBridge = "BelsavoBridge";

    public BelsavoWebViewManager(ReactApplicationContext reactContext) {
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        //Start with normal WebView creation
        WebView wv = super.createViewInstance(reactContext);
        //But now tie it to the Playback object
        BelsavoWebViewBridge bridge = new BelsavoWebViewBridge(wv);
        // On the first view the service attaches asynchronously, so the bridge has no service
        // until the connection completes.
        playback.doBindService(reactContext, wv, bridge);
        // Added before any page loads, since interface objects become visible to a page only on
        // its next load.
        wv.addJavascriptInterface(bridge, BelsavoBridge);
        //Now set the javascript to be run when the content is loaded, we will read a js file that we add to android studios assets folder
        this.setInjectedJavaScriptBeforeContentLoaded(wv, JavaScriptAssetReader.getJavaScript(reactContext));
        return wv;
    }

    @Override
    public void onDropViewInstance(WebView view) {
        super.onDropViewInstance(view);
        // Releases the service only if this view is the one currently attached.
        playback.doUnbindWebView(view.getContext(), view);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
