package com.landefen.app.ar;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.landefen.app.jsbridge.BridgeWebActivity;

/**
 * In-app router for the routes pages hand over (jsx_goRouter): an http(s) route opens in the web
 * container, any other route is a link into this app and opens the app's own screen that takes it.
 */
public class RouterNavigator {

    private static Application application;

    /**
     * Must run before navigate; until then every route is refused.
     */
    public static void init(Application app) {
        application = app;
    }

    /**
     * @return true when a screen was opened for the route.
     */
    public static boolean navigate(String router) {
        if (application == null || TextUtils.isEmpty(router)) {
            return false;
        }
        Uri uri = Uri.parse(router);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            BridgeWebActivity.start(router);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limited to this package, so a route never opens another app; a route no screen here
        // takes returns false.
        intent.setPackage(application.getPackageName());
        // Needed because the start comes from the Application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(application.getPackageManager()) == null) {
            return false;
        }
        application.startActivity(intent);
        return true;
    }
}
