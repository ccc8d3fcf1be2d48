package com.belsavo;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Exposed to the page as a JavaScript interface. It forwards calls to the bound service's socket
 * and delivers socket events back as script. Calls made before the service is bound, or before
 * connect() has made a socket, are dropped, and connected() reports false.
 */
public class BelsavoWebViewBridge {
    PlaybackService service;
    WebView webView;

    BelsavoWebViewBridge(WebView _webView) {
        webView = _webView;
    }

    public void setService(PlaybackService _service) {
        service = _service;
    }

    /**
     * The bound service's socket, or null before the service is bound or connect() has made one.
     */
    private BelsavoSocket socket() {
        PlaybackService bound = service;
        return bound == null ? null : bound.getSocket();
    }

    protected void evaluateJS(final String script) {
        // Posted to the UI thread because the WebView must be driven from there, while callbacks
        // arrive on socket threads.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Before KitKat there is no evaluateJavascript, so the script runs through a
                // javascript: URL. That decodes %20 but not the + that form encoding gives a space.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    try {
                        webView.loadUrl("javascript:" + URLEncoder.encode(script, "UTF-8").replace("+", "%20"));
                    } catch (UnsupportedEncodingException e) {

                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void connect(String addr, int timeout) {
        if (service != null)
            service.connect(addr, timeout);
    }

    @JavascriptInterface
    public void disconnect() {
        if (socket() != null)
            service.disconnect();
    }

    @JavascriptInterface
    public void on(String name, int id) {
        BelsavoSocket socket = socket();
        if (socket != null)
            socket.on(name, id);
    }

    @JavascriptInterface
    public void off(String name, int id) {
        BelsavoSocket socket = socket();
        if (socket != null)
            socket.off(name, id);
    }

    /**
     * Turns the page's JSON text into the value socket.io sends. Braces give an object, brackets
     * an array, and a quoted value the string it encodes, escapes decoded. Anything else is tried
     * as an Integer, then a Double. Empty or unparsable input gives null. For example "42" gives
     * 42, "4.5" gives 4.5, and "true" gives null.
     */
    private Object JSONStrToObj(String json) {
        if (json == null || json.isEmpty())
            return null;

        if (json.startsWith("{")) {
            try {
                return new JSONObject(json);
            } catch (JSONException err) {
                System.out.println(err);
                return null;
            }
        } else if (json.startsWith("[")) {
            try {
                return new JSONArray(json);
            } catch (JSONException err) {
                System.out.println(err);
                return null;
            }
        } else if (json.startsWith("\"")) {
            try {
                // A lone or unclosed quote throws, so it yields null.
                return new JSONTokener(json).nextValue();
            } catch (JSONException err) {
                return null;
            }
        } else {
            try {
                return Integer.parseInt(json);
            } catch (NumberFormatException e) {
                try {
                    return Double.parseDouble(json);
                } catch (NumberFormatException e2) {
                    System.out.println("cant parse from json: " + json);
                    return null;
                }
            }
        }
    }

    @JavascriptInterface
    public void emit(String name, String json, int id) {
        Object data = JSONStrToObj(json);
        BelsavoSocket socket = socket();
        if (socket != null)
            socket.emit(name, data, id);
    }

    private String getJson(Object o) {
        if (o == null)
            return "undefined";
        // Objects, arrays and numbers are already JavaScript literals. Anything else becomes a
        // quoted string, so a Boolean true arrives as "true".
        if (o instanceof JSONObject || o instanceof JSONArray || o instanceof Number)
            return o.toString();
        else
            // Fully escaped string literal so socket data cannot break out into script
            return JSONObject.quote(o.toString());
    }

    @JavascriptInterface
    public boolean connected() {
        BelsavoSocket socket = socket();
        return socket != null && socket.connected();
    }

    @JavascriptInterface
    public void removeAllListeners() {
        BelsavoSocket socket = socket();
        if (socket != null)
            socket.removeAllListeners();
    }

    /**
     * Builds call_callback(id, [args]) with a trailing true for acks. For example, ack id 7 with
     * args {"a":1} and x gives call_callback(7, [{"a":1}, "x"], true).
     */
    public void callback(int id, boolean ack, Object... args) {
        String argString = "";
        for (Object arg : args) {
            if (!argString.isEmpty()) {
                argString += ", ";
            }
            argString += getJson(arg);
        }
        
        String jsArgString = id + ", [" + argString + "]";
        if (ack) {
            jsArgString += ", true";
        }

        // The guards skip the call when the page has no window.socket or call_callback yet.
        String callBack = "window.socket && " +
                "window.socket && " +
                "window.socket.call_callback && " +
                "window.socket.call_callback(" + jsArgString + ");";

        evaluateJS(callBack);
    }

    @JavascriptInterface
    public void log(String content) {
        System.out.println(content);
    }
}
