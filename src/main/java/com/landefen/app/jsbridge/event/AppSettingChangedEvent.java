package com.landefen.app.jsbridge.event;

/**
 * Posted on EventBus when an app setting the page can read (a permission scope) may have changed;
 * BridgeWebFragment answers it with the page event jsx_onAppSettingChanged.
 */
public class AppSettingChangedEvent {
}
