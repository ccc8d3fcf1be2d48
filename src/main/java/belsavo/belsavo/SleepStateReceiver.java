/*
 * Handles power broadcasts. When the device leaves idle mode, it asks the open ControlActivity, if
 * there is one, to emit getState; screen-on and screen-off broadcasts set a static flag.
 */
package belsavo.belsavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.util.Log;

public class SleepStateReceiver extends BroadcastReceiver {
    /**
     * Starts true and is written only by this receiver, so it reflects the last screen broadcast
     * received since the process started.
     */
    public static boolean wasScreenOn = true;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onReceive(Context context, Intent intent) {
        // isDeviceIdleMode needs API 23, hence the RequiresApi annotation on this method.
        if(intent.getAction().equals("android.os.action.DEVICE_IDLE_MODE_CHANGED")) {
            Log.d("lifecycle", "Idle Mode CHanged");
            PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIdleMode = pwrm.isDeviceIdleMode();
            // Only leaving idle mode triggers a state refresh; entering idle does nothing.
            if(isIdleMode == false) {
                if(ControlActivity.instance != null)
                    ControlActivity.instance.emit("getState");
            }
        } else if(intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            wasScreenOn = true;
        } else if(intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            wasScreenOn = false;
        }
    }
}
