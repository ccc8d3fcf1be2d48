// Stand-in for React Native's NativeModule type.
package com.facebook.react.bridge;

public interface NativeModule {
}
