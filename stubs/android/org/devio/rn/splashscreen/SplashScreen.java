// Stand-in for react-native-splash-screen: shows a dialog in the given theme over the activity.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

public class SplashScreen {
    public static void show(Activity activity, int themeResId, boolean fullScreen) {
        Dialog splashDialog = new Dialog(activity, themeResId);
        splashDialog.setCancelable(false);
        if (fullScreen) {
            splashDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        splashDialog.show();
    }
}
