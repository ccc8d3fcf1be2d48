package com.belsavo;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen is shown before super.onCreate so that it is up before React starts
        // loading.
        SplashScreen.show( this, R.style.SplashTheme, true );
        super.onCreate(savedInstanceState);
    }
    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Must match the component name registered from JavaScript, or nothing is rendered.
        return "Belsavo";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}, whose root view is wrapped
     * for the gesture handler.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // This anonymous delegate, not MainActivityDelegate, is what this activity creates. Its
        // root view is the gesture-handler wrapper.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    /**
     * Delegate that builds a plain ReactRootView with Fabric off and the concurrent root disabled.
     */
    public static class MainActivityDelegate extends ReactActivityDelegate {
        public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }

        @Override
        protected ReactRootView createRootView() {
            ReactRootView reactRootView = new ReactRootView(getContext());
            // Fabric stays disabled
            reactRootView.setIsFabric(false);
            return reactRootView;
        }

        @Override
        protected boolean isConcurrentRootEnabled() {
            // The Concurrent Root Feature (React 18) is disabled.
            return false;
        }
    }
}
