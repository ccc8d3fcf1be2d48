package com.belsavo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class BelsavoWebViewPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        // Register our view manager
        List<ViewManager> viewManagers = new ArrayList<>();
        // All BelsavoWebView views created by this manager share its single PlaybackBinding, and
        // so one PlaybackService.
        viewManagers.add(new BelsavoWebViewManager(context));
        return viewManagers;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        //Here add types that implements NativeModule if we want bridging that way
        return new ArrayList<>();
    }
}
