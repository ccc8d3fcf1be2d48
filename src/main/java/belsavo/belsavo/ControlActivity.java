package belsavo.belsavo;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import belsavo.browser.Belsavo.BelsavoService;

/**
 * Hosts the Belsavo web UI in a WebView. It reads state pushes from the page's socket through
 * console messages and mirrors them into the media notification.
 */
public class ControlActivity extends Activity {

    /**
     * BelsavoService builds its notification on this same channel id, so either side creates the
     * channel if it is missing and both post into one channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "belsavo_1";

    /**
     * Set in onCreate and again in each updateNotification, and cleared in onDestroy.
     * BelsavoService's quit command calls quit() on it only when it is non-null.
     */
    public static ControlActivity instance;

    WebView webView;
    /**
     * Taken from the "host" extra. It forms the page URL and is put into the extras of every
     * Previous, Play/Pause and Next action. It is null when the extra is missing.
     */
    String host;
    /**
     * BelsavoService reads this when it is created to seed its notification.
     */
    public static BelsavoState currentState;
    /**
     * Used by onDestroy and quit to cancel notifications. The update methods fetch their own
     * manager instead.
     */
    NotificationManager notificationManager;

    SleepStateReceiver receiver;
    /**
     * Kept apart from handler, so a volume press can clear only its own pending slider close
     * without dropping a disconnect check.
     */
    Handler volumePanelHandler;
    Handler handler;
    /**
     * With a single thread, pushes are parsed and handed to currentState one at a time, in the
     * order their console lines arrive.
     */
    ExecutorService ex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else in onCreate, so BelsavoService's quit can reach this activity
        // as soon as it exists.
        instance = this;

        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.onCreate");
        // Passing null instead of savedInstanceState keeps the framework from restoring saved view
        // state. A recreated activity is handed to LoadingActivity below.
        super.onCreate(null);
        receiver = new SleepStateReceiver();
        IntentFilter intf = new IntentFilter();
        intf.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver stays registered for the whole
        // life of the activity.
        registerReceiver(receiver, intf);
        Intent intent = getIntent();

        // Without a host, LoadingActivity is started, but this activity still runs the rest of
        // onCreate.
        if(!intent.hasExtra("host")) {
            Intent loading = new Intent(this, LoadingActivity.class);
            startActivity(loading);
        }
        // A non-null bundle means the activity was recreated. It restarts at LoadingActivity and
        // finishes every activity in this task.
        if (savedInstanceState != null) {
            Intent loading = new Intent(this, LoadingActivity.class);
            startActivity(loading);
            this.finishAffinity();
        } else {
            Crashlytics.log(Log.DEBUG, "lifecycle", "Control Activity, 'NEW' flag present");
        }
        setContentView(R.layout.activity_control);


        Crashlytics.log(Log.DEBUG, "KESTREL", "ControlActivity onCreate");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        host = intent.getStringExtra("host");
        // A fresh state for each creation. BelsavoService.onCreate takes this object as its
        // lastState when it is set.
        currentState = new BelsavoState();
        ex = Executors.newSingleThreadExecutor();

        webView = findViewById(R.id.control_xwalk);

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the evaluateJavascript hooks below and for the page's own
        // socket code.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(ControlActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The listener relies on the page defining a global socket. getState is emitted
                // only in the callback, after the listener is installed, so the reply comes back
                // as a "ps: " line.
                webView.evaluateJavascript("socket.on(\"pushState\", (obj)=>{console.log(\"ps: \" + JSON.stringify(obj))})", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        emit("getState");
                    }
                });
                webView.evaluateJavascript("socket.on(\"disconnect\", (obj)=>{console.log(\"__dc\")})", null);
            }
        });
        // onPageFinished runs once this load completes, and it installs the socket hooks.
        webView.loadUrl("http://" + host);
        // This callback is empty, so the state fetched here has no effect in this activity.
        BelsavoRest.getState(this, host, new BelsavoRest.StateCallback() {
            @Override
            public void pushState(String state) {

            }
        });

        // Created on the main thread before the chrome client is set, because the disconnect
        // runnables are posted to it.
        handler = new Handler();

        // ======== WebView.clientCallback ========
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks these messages as handled, so they are dropped.
                if (consoleMessage.message().startsWith("Try to connect to host")) {
                    return true;
                }
                // After onDestroy the executor is shut down and a push is dropped.
                if(consoleMessage.message().startsWith("ps:") && !ex.isShutdown()) {
                    ex.execute(new Runnable() {
                        @Override
                        public void run() {
                            // substring(3) removes only "ps:", so the space from the injected "ps:
                            // " prefix stays. For example, 'ps: {"a":1}' becomes ' {"a":1}'.
                            String stateString = consoleMessage.message().substring(3, consoleMessage.message().length());
                            Log.d("NEWPIN", "pushState: " + stateString);
                            BelsavoState newState = new BelsavoState(stateString, host);
                            // currentState keeps its identity, so the object that BelsavoService
                            // may hold as lastState is the same one passed to update.
                            currentState.update(newState);
                            // A push still running at onDestroy posts no notification.
                            if (!ex.isShutdown()) {
                                // This runs on the executor thread, not the UI thread. The
                                // notification's status comes from currentState.getStatus().
                                updateNotification();
                            }
                        }
                    });
                } else
                if (consoleMessage.message().startsWith("__dc")) {

                    Crashlytics.log(Log.DEBUG, "lifecycle", "DISCONNECT event from socket.io");

                    // A one-element array lets the REST callback set a flag that the later
                    // runnable reads, because captured locals must be effectively final.
                    final int[] statePushed = {0};

                    // The REST probe runs 8 seconds after the disconnect. The check follows 5
                    // seconds after the probe, so with no push the screen returns to search 13
                    // seconds after the disconnect.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            BelsavoRest.getState(ControlActivity.this, ControlActivity.this.host, new BelsavoRest.StateCallback() {
                                @Override
                                public void pushState(String state) {
                                    statePushed[0] = 1;
                                }
                            });

                            /** Wait 5 more seconds and return to host select if nothing happens. **/
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag stays 0 if the getState callback never fires,
                                    // whether the request fails or is still pending.
                                    if(statePushed[0] == 0) {
                                        backToSearch();
                                    }
                                }
                            }, 5000);
                        }
                    }, 8000);
                    // Returning false leaves the message to the default console handling.
                    return false;
                }
                return false;
            }
        });
        volumePanelHandler = new Handler();
    }

    /**
     * Clearing the task removes this activity and any others, so Back cannot return to a dead
     * host. The zero transitions around finish suppress the switch animations.
     */
    public void backToSearch() {
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /** methods for internal Belsavo commands. **/

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void emit(String command) {
        // The command is placed inside double quotes in the script, so it must contain no quote or
        // backslash. Like every WebView call, this must run on the UI thread.
        webView.evaluateJavascript("socket.emit(\"" + command + "\")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void emit(String command, String param) {
        // For example, emit("volume", "+") runs socket.emit("volume", "+"). The same quoting rule
        // applies to param.
        webView.evaluateJavascript("socket.emit(\"" + command + "\", \"" + param + "\")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.onRestart");
        super.onRestart();
    }

    @Override
    public void onStart() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.onPause");
        super.onPause();
    }
    @Override
    public void onStop() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clearing instance keeps the service's quit from calling a destroyed activity. Pending
        // disconnect checks and queued state pushes are dropped, so neither acts on it later.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow also interrupts a push that is running. isShutdown then turns true, and both
        // checks in the console handler read it.
        ex.shutdownNow();
        // Removes the media notification together with the activity.
        notificationManager.cancelAll();
        // Matches the registerReceiver call in onCreate. Without it the registration would leak
        // past the activity.
        unregisterReceiver(receiver);
        instance = null;
        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.onDestroy");
        Log.d("lifecycle", "OnDestroy");
        super.onDestroy();
    }


    /*** utility methods ***/

    /** method for constructing foreground service notification content. **/
    public NotificationCompat.Builder getDefaultNotificationBuilder(BelsavoState.PlayStatus status) {
        // On Android O and later, notifications need a channel. It is created at low importance
        // the first time and reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (channel == null) {
                final CharSequence name = getString(R.string.notification_channel_name);
                final String description = getString(R.string.notification_channel_description);
                final NotificationChannel newChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                newChannel.setDescription(description);

                notificationManager.createNotificationChannel(newChannel);
            } else {
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }
        }

        // The text joins artist and album. "A" and "B" give "A - B", artist alone gives "A", and
        // neither gives "".
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(currentState.getTitle())
                .setContentText((currentState.getArtist() != null ? currentState.getArtist() : "")
                        + ((currentState.getArtist() != null && currentState.getAlbum() != null) ?
                        " - " : "") +
                        (currentState.getAlbum() != null ? currentState.getAlbum() : ""))
                .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, ControlActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getService(this, 2, new Intent(this, BelsavoService.class).putExtra("command", "quit"), PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(currentState.getAlbumart())
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.bootstrap_gray_dark));
        // Actions are added in the order Previous (code 3), Play/Pause (4), Next (6) and Close
        // (5). The compact view index below depends on this order.
        if(!currentState.disableUiControls) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_previous_white_24dp, "Previous", PendingIntent.getService(this, 3, new Intent(this, BelsavoService.class).putExtra("command", "prev").putExtra("host", host), PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        // Any status other than PAUSE or STOP, null included, shows Pause. PLAY shows Pause and
        // STOP shows Play, both on code 4.
        if (status != BelsavoState.PlayStatus.PAUSE && status != BelsavoState.PlayStatus.STOP) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_pause_circle_outline_white_24dp, "Pause", PendingIntent.getService(this, 4, new Intent(this, BelsavoService.class).putExtra("command", "pause").putExtra("host", host), PendingIntent.FLAG_UPDATE_CURRENT)));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_play_circle_outline_white_24dp, "Play", PendingIntent.getService(this, 4, new Intent(this, BelsavoService.class).putExtra("command", "play").putExtra("host", host), PendingIntent.FLAG_UPDATE_CURRENT)));
        }

        Crashlytics.log(Log.DEBUG, "DEBUG", "getNotificationBuilder: disableUiControls flag: " + currentState.disableUiControls);

        if(!currentState.disableUiControls) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_next_white_24dp, "Next", PendingIntent.getService(this, 6, new Intent(this, BelsavoService.class).putExtra("command", "next").putExtra("host", host), PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        // Close carries no host, because the service's quit needs none.
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_close_white_24dp, "Close", PendingIntent.getService(this, 5, new Intent(this, BelsavoService.class).putExtra("command", "quit"), PendingIntent.FLAG_UPDATE_CURRENT)));

        // The compact view shows play/pause: index 1 after Previous, index 0 when disableUiControls
        // leaves Previous out.
        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(currentState.disableUiControls ? 0 : 1)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(PendingIntent.getService(this, 5, new Intent(this, BelsavoService.class).putExtra("command", "quit"), PendingIntent.FLAG_UPDATE_CURRENT))
        );
        return builder;
    }

    /*** - End of utility methods - ***/


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The host is saved, but onCreate does not read it back. A recreated activity goes to
        // LoadingActivity instead.
        if (host != null) {
            outState.putString("host", host);
        }
    }

    /** intercept volume keys, perform suitable volume operation. **/
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Each press cancels the pending close from the last press. If the slider is hidden, it is
        // opened. Two seconds later it is checked again and closed if still open, so quick presses
        // keep it open until 2 seconds after the last one.
        boolean handled = false;
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                volumePanelHandler.removeCallbacksAndMessages(null);
                // The result arrives as the JSON text "true" or "false", which
                // Boolean.parseBoolean reads directly.
                webView.evaluateJavascript("$(\".volumeSliderWrapper\").hasClass(\"ng-hide\")",
                        new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        volumePanelHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    /** second-layer detection and close. **/
                                    webView.evaluateJavascript("$(\".volumeSliderWrapper\").hasClass(\"ng-hide\")",
                                            new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            if (!Boolean.parseBoolean(s)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    webView.evaluateJavascript("document.getElementById(\"openVolumeVerticalSlider\").click();", null);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }, 2000);
                        if (Boolean.parseBoolean(s)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript("document.getElementById(\"openVolumeVerticalSlider\").click();", null);
                            }
                        }
                    }
                });
            }
            // The volume change is sent whatever state the slider is in.
            emit("volume", "+");
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // This mirrors the volume-up path but sends "-".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                volumePanelHandler.removeCallbacksAndMessages(null);
                webView.evaluateJavascript("$(\".volumeSliderWrapper\").hasClass(\"ng-hide\")",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                volumePanelHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            /** second-layer detection and close. **/
                                            webView.evaluateJavascript("$(\".volumeSliderWrapper\").hasClass(\"ng-hide\")",
                                                    new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String s) {
                                                    if (!Boolean.parseBoolean(s)) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                            webView.evaluateJavascript("document.getElementById(\"openVolumeVerticalSlider\").click();", null);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }, 2000);
                                if (Boolean.parseBoolean(s)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        webView.evaluateJavascript("document.getElementById(\"openVolumeVerticalSlider\").click();", null);
                                    }
                                }
                            }
                        });
            }
            emit("volume", "-");
            handled = true;
        }
        // Other keys, Back among them, get the activity's default handling.
        return handled || super.onKeyDown(keyCode, event);
    }

    /**
     * The status chooses the Play or Pause button. Title, text and artwork still come from
     * currentState. Id 1 is the same id the service uses in startForeground, so each post replaces
     * the other's.
     */
    public void updateNotification(BelsavoState.PlayStatus status) {
        instance = this;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(status);
        builder.setOngoing(true);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Called from the executor thread after each push. The button reflects the merged status in
     * currentState.
     */
    public void updateNotification() {
        instance = this;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(currentState.getStatus());
        builder.setOngoing(true);
        notificationManager.notify(1, builder.build());
    }

    /**
     * On Lollipop and later, notifications are cancelled and the task leaves the recents list.
     * Older versions only finish the task's activities.
     */
    public void quit() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "ControlActivity.quit()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationManager.cancelAll();
            finishAndRemoveTask();
        } else {
            finishAffinity();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the key-up as well keeps both halves of a volume press away from the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

}
