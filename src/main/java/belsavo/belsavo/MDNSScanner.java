/*
 * Finds devices on the local network through Android's NsdManager, using the DNS-SD service type
 * given by a Vendor. start() registers a new discovery listener. Each found service whose type
 * equals the vendor's name is resolved, and each resolved host address goes to the DeviceHandler
 * as a Device. stop() ends discovery, and the started flag keeps start and stop from running
 * twice. setDeviceHandler must be called before start(), because onServiceResolved calls the
 * handler unchecked.
 */
package belsavo.belsavo;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.crashlytics.android.Crashlytics;

public class MDNSScanner {

    private final String TAG = "MDNSScanner";

    private NsdManager nsdManager;

    private DeviceHandler deviceHandler;
    private Vendor vendor;
    private NsdManager.DiscoveryListener discoveryListener;

    /**
     * True from start() until stop() or a start failure; it decides whether stop() calls
     * stopServiceDiscovery at all.
     */
    private boolean started = false;

    private NsdManager.ResolveListener resolveListener;

    public MDNSScanner(Context context, Vendor vendor) {
        this.vendor = vendor;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // start() replaces this discovery listener before using it, so the one built here is never
        // registered.
        discoveryListener = getNewDiscoveryListener(this.vendor);
        resolveListener = getNewResolveListener(this.vendor);
    }

    public void setDeviceHandler(DeviceHandler handler) {
        deviceHandler = handler;
    }

    public void start() {
        Crashlytics.log(0, TAG, "MDNSScanner.start()");

        // A repeated start() while running is ignored, so only one discovery session runs at a
        // time.
        if (started == false) {
            started = true;
            // NsdManager rejects a listener that is still registered, so each session gets a new
            // one.
            discoveryListener = getNewDiscoveryListener(vendor);
            nsdManager.discoverServices(vendor.getServiceName(), NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    public void stop() {
        Crashlytics.log(0, TAG, "MDNSScanner.stop()");
        if (started) {
            started = false;
            try {
                // NsdManager throws IllegalArgumentException for a listener it does not know; that
                // is logged instead of thrown to the caller.
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch(IllegalArgumentException e){
                Crashlytics.logException(e);
            }
        }
    }

    private NsdManager.DiscoveryListener getNewDiscoveryListener(Vendor vendor) {
        final Vendor v = vendor;
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {

            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Services of other types are ignored and never resolved.
                if (service.getServiceType().equals(v.getServiceName())) {
                    try {
                        // A new resolve listener for every service, because NsdManager will not
                        // accept one that is still in use for an earlier resolve.
                        resolveListener = getNewResolveListener(v);
                        nsdManager.resolveService(service, resolveListener);
                    } catch(IllegalArgumentException e){
                        Crashlytics.logException(e);
                    }

                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Crashlytics.log(0, TAG, "Discovery failed: Error code:" + errorCode);
                // Clears started so a later start() can begin again with a new listener. A listener
                // that start() has since replaced leaves the new session alone.
                if (started && discoveryListener == this) {
                    started = false;
                    try {
                        nsdManager.stopServiceDiscovery(this);
                    } catch(IllegalArgumentException e){
                        Crashlytics.logException(e);
                    }
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Crashlytics.log(0, TAG, "Discovery failed: Error code:" + errorCode);
                // Same guard as the start-failure case: only the current listener of a running
                // session clears started and calls stopServiceDiscovery again. Unlike the other
                // calls, this one is not wrapped in a catch.
                if (started && discoveryListener == this) {
                    started = false;
                    nsdManager.stopServiceDiscovery(this);
                }

            }
        };
    }

    private NsdManager.ResolveListener getNewResolveListener(Vendor vendor) {

        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Crashlytics.log(0, TAG, "Resolve failed " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Device d = new Device();
                // Only the resolved IP address is kept; the port and service name from serviceInfo
                // are dropped.
                d.host = serviceInfo.getHost().getHostAddress();

                // Each resolved service calls the handler, so resolves still pending when the scan
                // stops can reach it more than once.
                deviceHandler.handle(d);
            }
        };
    }
}
