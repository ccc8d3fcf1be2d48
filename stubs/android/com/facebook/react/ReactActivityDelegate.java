// Stand-in for React Native's ReactActivityDelegate: it sets the root view from createRootView()
// as the activity's content, started for the main component. No JavaScript runs.
package com.facebook.react;

import android.content.Context;

public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected Context getContext() {
        return activity;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getContext());
    }

    protected boolean isConcurrentRootEnabled() {
        return false;
    }

    void onCreate() {
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(mainComponentName);
        activity.setContentView(rootView);
    }
}
