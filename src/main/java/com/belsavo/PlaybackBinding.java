package com.belsavo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Holds one bound PlaybackService and the single web view and bridge currently attached to it. A
 * new web view replaces the previous attachment rather than adding a second one.
 */
public class PlaybackBinding {
    private boolean mShouldUnbind;
    private PlaybackService mBoundService;

    public PlaybackService getService() {
        return mBoundService;
    }

    private BelsavoWebViewBridge bridge;
    private WebView webView;

    /**
     * Links the service and the bridge both ways. Either may still be null, so each side is set
     * only when present.
     */
    private void bind() {
        if (mBoundService != null)
            mBoundService.setBridge(bridge);
        if (bridge != null)
            bridge.setService(mBoundService);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binding) {
            // The cast holds because the service runs in this process and its onBind returns a
            // LocalBinder.
            mBoundService = ((PlaybackService.LocalBinder) binding).getService();
            bind();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            if (mBoundService != null) {
                mBoundService.setBridge(null);
                mBoundService = null;
            }
            if (bridge != null) {
                bridge.setService(null);
                bridge = null;
            }
        }
    };

    // We use this to bind the PlaybackService to the WebView instance
    void doBindService(Context context, WebView _webView, BelsavoWebViewBridge _bridge) {
        // The first web view starts the binding. The bridge is stored now so that bind() can
        // attach it when onServiceConnected arrives later.
        if (mBoundService == null) {
            bridge = _bridge;
            // Establish a connection to the service.  We use an explicit
            // class name because we want a specific service implementation that
            // we know will be running in our own process (and thus won't be
            // supporting component replacement by other applications).
            if (context.bindService(new Intent(context, PlaybackService.class),
                    mConnection, Context.BIND_AUTO_CREATE)) {
                // The web view is recorded only when bindService accepted, so that only then can a
                // later unbind for this view match.
                webView = _webView;
            } else{
                // The PlaybackService is likely to need meadiacontrol perms to run
                // So toast that as an hint of the chance of getting it working.
                Toast.makeText(context, "The playback service" +
                        " needs permission to run, can't setup the connection", Toast.LENGTH_LONG).show();
            }
        }
        // else re-attach webview to mBoundService
        else {
            // When the service is already bound, the old bridge is detached first so that socket
            // callbacks reach only the newest web view.
            webView = _webView;
            if (bridge != null)
                bridge.setService(null);
            bridge = _bridge;
            bind();

        }
    }

    // We use this to unbind the PlaybackService from the WebView instance
    void doUnbindWebView(Context context, WebView _webView) {
        // Only the currently attached web view can unbind. Dropping a view that has since been
        // replaced leaves the connection in place.
        if (_webView == webView) {
            if (mBoundService != null) {
                webView = null;
                if (bridge != null) {
                    bridge.setService(null);
                    bridge = null;
                }

                mBoundService.setBridge(null);
            }

            // Detach our existing connection.
            context.unbindService(mConnection);
            // Cleared so that the next doBindService binds again instead of re-attaching, and so
            // that dropping this view again does not unbind twice.
            mBoundService = null;
            webView = null;
        }
    }
}
