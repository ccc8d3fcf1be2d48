package belsavo.belsavo;

import android.app.Application;

/**
 * The application the manifest names; LoadingActivity reaches it through application().
 */
public class BelsavoApplication extends Application {
}
