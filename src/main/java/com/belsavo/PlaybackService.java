package com.belsavo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

// Bound service that holds the socket shared with the webview bridge

public class PlaybackService extends Service {

    //Link between the corresponding webview and the socket
    private BelsavoSocket socket;
    private BelsavoWebViewBridge bridge;

    /**
     * Stored even with no socket yet, so that connect() can hand it to the next socket. An
     * existing socket switches over at once.
     */
    public void setBridge(BelsavoWebViewBridge _bridge) {
        bridge = _bridge;
        if (socket != null)
            socket.setBridge(bridge);
    }

    public BelsavoSocket getSocket() {
        return socket;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Used as a bound service; if started and then killed, the system does not restart it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        destroySocket();
    }

    public void connect(String url, int timeout) {
        // Each connect replaces the previous socket, which is disconnected whether it is connected
        // or still connecting. Its listeners are not carried over.
        destroySocket();
        socket = new BelsavoSocket(url, timeout, bridge);
    }

    private void destroySocket() {
        if (null != socket)
            socket.disconnect();
    }

    public void disconnect() {
        socket.disconnect();
    }
}
