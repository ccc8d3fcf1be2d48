/*
 * Writes a message to the Crashlytics log with priority 0 and a fixed tag.
 */
package belsavo.belsavo;

import com.crashlytics.android.Crashlytics;

class Logger {
    public static void log(String msg) {
        Crashlytics.log(0, "TAG", msg);
    }
}
