package com.belsavo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/*Reads the file injectedSocketBridge.js in assets and returns a string with JavaScript code*/
public class JavaScriptAssetReader {
    
    //Dont read from the assets file again
    //still not ThreadSafe and only need to make this if multiple webviews in use
    private static String injectedSocketBridgeJS;

    /**
     * Returns the cached script after the first call, so the asset is read once per process.
     */
    public static String getJavaScript(Context context) {
        if (injectedSocketBridgeJS != null)
            return injectedSocketBridgeJS;
        
        StringBuilder buf = new StringBuilder();
        InputStream asset;
        try {
            asset = context.getAssets().open("injectedSocketBridge.js");
            BufferedReader in = new BufferedReader(new InputStreamReader(asset, StandardCharsets.UTF_8));
            String str;

            while ((str = in.readLine()) != null) {
                // readLine strips line terminators, so each line gets the platform separator back;
                // the result ends with a separator after the last line.
                buf.append(str + System.getProperty("line.separator"));
            }

            in.close();
        } catch (IOException e) {
        }
        injectedSocketBridgeJS = buf.toString();
        return injectedSocketBridgeJS;
    }
}
