/*
 * Click handler for the exit button that stops a running mDNS scan and then closes the activity
 * and removes its task.
 */
package belsavo.belsavo;

import android.annotation.SuppressLint;
import android.view.View;

class ExitClickListener implements View.OnClickListener {
    final LoadingActivity activity;

    ExitClickListener(final LoadingActivity ctx) {
        activity = ctx;
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        // scannerStarted is false before any scan and after a scan ends or times out, which skips
        // the stop() call.
        if(activity.scanner != null && activity.scannerStarted) {
            activity.scanner.stop();
        }
        // finishAndRemoveTask needs API 21, which is why the NewApi lint check is suppressed;
        // LoadingActivity attaches this listener only on Lollipop and above.
        activity.finishAndRemoveTask();
    }
}
