// Stand-in for Crashlytics, a crash-report service that is not served here: it only writes to
// android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
