/*
 * Stand-in for the maker's analytics SDK (not to be had here). The app client exists once init ran
 * (the app calls it only after privacy consent); every client logs what it is given.
 */
package com.statistic2345;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class WlbStatistic {
    static final String TAG = "WlbStatistic";
    private static volatile IWlbClient appClient;

    private WlbStatistic() {
    }

    public static void init(Context context) {
        Log.i(TAG, "init channel=" + WlbConfigure.mainChannel);
        appClient = new LoggingClient(context.getPackageName());
    }

    /** The app's own client, or null before init. */
    public static IWlbClient getAppClient(Context context) {
        return appClient;
    }

    public static Builder newClientBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private String projectName = "";

        public Builder projectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public Builder appKey(String appKey) {
            return this;
        }

        public Builder versionName(String versionName) {
            return this;
        }

        public Builder versionCode(int versionCode) {
            return this;
        }

        public Builder channel(String channel) {
            return this;
        }

        public IWlbClient build() {
            return new LoggingClient(projectName);
        }
    }

    private static final class LoggingClient implements IWlbClient {
        private final String project;

        LoggingClient(String project) {
            this.project = project;
        }

        @Override
        public void onEvent(String event) {
            Log.i(TAG, project + " event " + event);
        }

        @Override
        public WlbPropEvent newPropEvent(String eventId) {
            return new WlbPropEvent(project, eventId);
        }

        @Override
        public void onSelfDefinedEvent(JSONObject json) {
            Log.i(TAG, project + " self-defined event " + json);
        }

        @Override
        public void setVersionCode(int versionCode) {
            Log.i(TAG, project + " versionCode " + versionCode);
        }

        @Override
        public void setVersionName(String versionName) {
            Log.i(TAG, project + " versionName " + versionName);
        }
    }
}
