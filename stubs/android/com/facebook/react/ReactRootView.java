// Stand-in for React Native's ReactRootView: an empty view that knows the component it was
// started for. No JavaScript runs.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private String moduleName;

    public ReactRootView(Context context) {
        super(context);
    }

    // Fabric is React Native's renderer; there is none here.
    public void setIsFabric(boolean isFabric) {
    }

    public void startReactApplication(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getJSModuleName() {
        return moduleName;
    }
}
