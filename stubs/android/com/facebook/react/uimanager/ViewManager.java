// Stand-in for React Native's ViewManager, only as the type of ReactPackage.createViewManagers' list.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
