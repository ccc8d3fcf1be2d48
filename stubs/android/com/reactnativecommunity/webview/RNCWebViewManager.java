// Stand-in for react-native-webview's RNCWebViewManager: a WebView with JavaScript and DOM storage
// on, running the injected script before each page's content.
package com.reactnativecommunity.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class RNCWebViewManager extends ViewManager<WebView> {
    @Override
    public String getName() {
        return "RNCWebView";
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        WebView webView = new WebView(reactContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        return webView;
    }

    public void setInjectedJavaScriptBeforeContentLoaded(WebView view, final String script) {
        // This stub swaps in a new WebViewClient, dropping any earlier one; react-native-webview
        // keeps its own client.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void onDropViewInstance(WebView view) {
        view.destroy();
    }
}
