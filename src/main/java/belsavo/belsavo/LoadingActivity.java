/*
 * Finds a device to control and opens ControlActivity for it. With Wi-Fi present, start() shows
 * the searching state and searchDevice tries hosts in order: the manual IP if enabled, then the
 * last saved IP, then an mDNS scan that a timer stops after 10 s. Each direct IP is probed with a
 * GET to /api/v1/getstate. The first host that answers is saved as savedIP, and this activity is
 * replaced by ControlActivity. switchUI sets the status text, spinner and retry button for the
 * searching, no-Wi-Fi and timeout states.
 */
package belsavo.belsavo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.crashlytics.android.Crashlytics;

public class LoadingActivity extends Activity {
    /**
     * Replaced on every scan; ExitClickListener reads it together with scannerStarted.
     */
    MDNSScanner scanner;
    TextView stateText;
    BootstrapButton searchButton;
    ProgressBar loading;
    SharedPreferences prefs;

    final String TAG = "Board";
    FloatingActionButton settingsButton;
    FloatingActionButton exitButton;

    /**
     * When true, the search button skips the Wi-Fi check; the check in onCreate ignores it.
     */
    boolean EMULATOR = false;

    /**
     * Set after scanner.start() and cleared when a device is found or the timer fires.
     */
    boolean scannerStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belsavo_board);



        stateText = findViewById(R.id.searchStateIndicator);
        searchButton = findViewById(R.id.search);

        loading = findViewById(R.id.ctrlActivityIndicator);

        settingsButton = findViewById(R.id.settings_btn);
        exitButton = findViewById(R.id.exit_btn);


        searchButton.setBootstrapBrand(new CustomBootstrapStyle(this));

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification this app has posted once the loading screen opens.
            mNotifyMgr.cancelAll();

        searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                // A retry with no active network, or with a non-Wi-Fi one, shows the no-Wi-Fi
                // state again instead of searching.
                ConnectivityManager connManager = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                // Wifi check
                if (!EMULATOR && (mWifi == null || mWifi.getType() != ConnectivityManager.TYPE_WIFI)) {
                    switchUI(UI.NOWIFI);
                } else {
                    start();
                }
            }
        });

        Logger.log("Init");

        final Activity activity = this;
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, SettingsActivity.class);

                startActivity(i);
            }
        });

        // The listener is attached only on API 21+, and the button is hidden on every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            exitButton.setOnClickListener(new ExitClickListener(this));
        }
        exitButton.setVisibility(View.INVISIBLE);

        // The same file name must be used wherever the manualIP, useManualIP and savedIP keys are
        // written or read.
        prefs = getSharedPreferences("SETTINGS_SHARED_PREFERENCES_FILE_NAME", MODE_PRIVATE);



        // The first attempt starts automatically only on Wi-Fi; otherwise the user retries with
        // the search button.
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
            start();
            Log.d("DEVTAG", "WiFi Connected");
        } else {
            switchUI(UI.NOWIFI);
            Log.d("DEVTAG", "WiFi Not Connected");
        }

    }
    /**
     * SEARCHING hides the search button, so a second search cannot be started while one is
     * running.
     */
    public void start() {
            switchUI(UI.SEARCHING);

            searchDevice(new DeviceHandler() {
                @Override
                public void handle(Device d) {

                    // Every found device, including a manual IP, overwrites savedIP, so it is the
                    // first host tried when no manual IP is set. commit() writes synchronously, so
                    // the value is on disk before the activity finishes.
                    prefs.edit().putString("savedIP", d.host).commit();

                    Intent i = new Intent(LoadingActivity.this, ControlActivity.class);
                    i.putExtra("host", d.host);

                    // NEW_TASK with CLEAR_TASK makes ControlActivity the only activity in a new
                    // task, so Back does not return here.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    // Called both before and after finish() to suppress the animation for starting
                    // ControlActivity and for closing this screen.
                    overridePendingTransition(0, 0);
                    finish();
                    overridePendingTransition(0, 0);
                }
            });

    }
    public BelsavoApplication application() {
        return (BelsavoApplication)getApplication();
    }

    /**
     * The Handler is bound to the calling thread's looper and nothing keeps a reference to it, so
     * the timer is not cancelled. It fires 10000 ms after every scan, even when a device was
     * found; s.stop() then does nothing because MDNSScanner.stop only acts while started.
     */
    public void scheduleStopSearch(MDNSScanner scanner) {

        Handler handler = new Handler();

        final MDNSScanner s = scanner;
        handler.postDelayed(new Runnable() {
            public void run() {
                s.stop();
                scannerStarted = false;
                switchUI(UI.TIMEOUT);
            }
        }, 10000);
    }

    /**
     * Example with useManualIP true and savedIP present: the manual IP is probed first; if it
     * fails, savedIP is probed; if that fails too, scan runs. Without the manual flag the chain
     * starts at savedIP, and with neither setting it goes straight to scan.
     */
    public void searchDevice(final DeviceHandler handler) {
        boolean useManual = prefs.getBoolean("useManualIP", false);
        String manualIP = prefs.getString("manualIP", "192.168.1.1");

        if(useManual) {
            final String ip = manualIP;
            testDevice(new Device(ip), new BooleanHandler() {

                @Override
                public void handle(boolean status) {
                    if(status) {
                        handler.handle(new Device(ip));
                    } else {
                        if(prefs.contains("savedIP")) {
                            final String ip = prefs.getString("savedIP", "127.0.0.1");
                            testDevice(new Device(ip), new BooleanHandler() {

                                @Override
                                public void handle(boolean status) {
                                    if(status) {
                                        handler.handle(new Device(ip));
                                    } else {
                                        scan(handler);
                                    }
                                }
                            });
                        } else {
                            // No saved IP to try, so the scan comes next.
                            scan(handler);
                        }
                    }
                }
            });
        } else if(prefs.contains("savedIP")) {
            final String ip = prefs.getString("savedIP", "127.0.0.1");
            testDevice(new Device(ip), new BooleanHandler() {

                @Override
                public void handle(boolean status) {
                    if(status) {
                        handler.handle(new Device(ip));
                    } else {
                        scan(handler);
                    }
                }
            });
        } else {
            scan(handler);
        }
    }

    /**
     * Every scan builds a fresh MDNSScanner and overwrites the field that ExitClickListener uses
     * to stop it. The first device found stops the scan and goes to the handler.
     */
    private void scan(final DeviceHandler handler) {
        scanner = new MDNSScanner(LoadingActivity.this, new VendorBuilder().selectedVendor());
        scanner.setDeviceHandler(new DeviceHandler() {

            @Override
            public void handle(Device d) {
                // Cleared before stopping so a later exit click does not stop this scanner again.
                scannerStarted = false;
                scanner.stop();
                handler.handle(d);
            }
        });
        // Scheduled before start so the timeout covers the whole scan.
        scheduleStopSearch(scanner);
        scanner.start();
        scannerStarted = true;
    }

    public void testDevice(final Device d, final BooleanHandler handler) {
        // A new queue per probe, separate from BelsavoRest.queue, so Volley's default retry policy
        // applies here rather than the 10 s one. It is stopped once the probe has its answer.
        final RequestQueue queue = Volley.newRequestQueue(this);

        // Any successful response counts as found, whatever its body. Errors and timeouts report
        // false, and Volley counts non-2xx statuses as errors.
        String url ="http://"+ d.host + "/api/v1/getstate";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        handler.handle(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                handler.handle(false);
            }
        });
        queue.add(stringRequest);
    }

    /**
     * The lifecycle overrides only log to Crashlytics and then delegate to the superclass.
     */
    @Override
    public void onStart() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onStart");
        super.onStart();
    }
    @Override
    public void onResume() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onResume");
        super.onResume();
    }
    @Override
    public void onPause() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onPause");
        super.onPause();
    }
    @Override
    public void onStop() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onStop");
        super.onStop();
    }
    @Override
    public void onDestroy() {
        Crashlytics.log(Log.DEBUG, "lifecycle", "LoadingActivity.onDestroy");
        super.onDestroy();
    }
    void switchUI(UI ui) {
        Log.d("DEVTAG", "Switching UI: " + ui.name());
        switch(ui) {
            case SEARCHING:
                stateText.setText(R.string.ui_searching);
                loading.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.INVISIBLE);
                break;
            case NOWIFI:
                stateText.setText(R.string.ui_no_wifi);
                loading.setVisibility(View.INVISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                break;
            case TIMEOUT:
                stateText.setText(R.string.ui_device_not_found);
                loading.setVisibility(View.INVISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                break;
            // Any other UI value leaves the views unchanged.
            default:
                break;
        }
    }
}
