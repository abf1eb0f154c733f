/*
 * Sets up process-wide state in two stages. attachBaseContext, which runs before onCreate,
 * installs multidex, registers the application with ActivityMonitor and fills in the
 * AppContextHolder and GlobalConfig values. onCreate then runs either the full SDK start-up or a
 * minimal path, chosen by LogFileStore.shouldInitialize, and records a launch trace point either
 * way. getInstallAndUpdateTimes reads package timestamps through the context that ActivityMonitor
 * holds.
 */
package com.landefen.app.os;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import androidx.multidex.MultiDex;

import com.landefen.app.library.http.BaseUrlProvider;
import com.landefen.app.library.http.ServiceFactory;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.ar.RouterNavigator;
import com.landefen.app.os.crash.CrashInterceptor;
import com.landefen.app.support.GlobalConfig;
import com.landefen.app.support.store.LogFileStore;
import com.efs.sdk.launch.LaunchManager;

import java.lang.reflect.Method;

public class AIDrawApplication extends Application {
    /**
     * 获取应用安装时间和更新时间
     */
    public static Pair<Long, Long> getInstallAndUpdateTimes() {
        long firstTime = 0L;
        long lastTime = 0L;
        try {
            PackageManager pm = ActivityMonitor.getContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(ActivityMonitor.getContext().getPackageName(), 0);
            firstTime = packageInfo.firstInstallTime;
            lastTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Pair<>(firstTime, lastTime);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run before code from secondary dex files loads, so it comes right
        // after the base context is attached and ahead of the init calls.
        MultiDex.install(base);
        // Registering here, before initAppConfig and onCreate, means later calls to
        // ActivityMonitor.getContext find a context.
        ActivityMonitor.setApplication(this);
        initAppConfig();
        initBranding();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When shouldInitialize is false, none of the SDKs, HTTP settings or preference store set
        // up in initSdks exist in this process.
        if (LogFileStore.shouldInitialize()) {
            initSdks();
        } else {
            initMinimal();
        }
        // The trace point is recorded on both branches, after initialisation has finished.
        LaunchManager.onTraceApp(this, "app_onCreate", false);
    }

    private void initHttpConfig() {
        ServiceFactory.setDebugEnabled(false);
    }

    private void initBranding() {
        GlobalConfig.channel = "智能画图王";
        GlobalConfig.debugMode = false;
    }

    private void initAppConfig() {
        AppContextHolder.init(this);
        AppContextHolder.setPackageName("com.arti.world");
        AppContextHolder.setVersionName("1.0.3");
        AppContextHolder.setVersionCode(10003);
        AppContextHolder.setChannel("gf_default");
        AppContextHolder.setAppName("智能画图王");
    }

    /**
     * Order matters here: preferences are set up before permissions and statistics, and
     * preInitUmeng runs before initStatistics, which does the full Umeng set-up only after privacy
     * acceptance. The crash guard is installed first, ahead of everything else.
     */
    private void initSdks() {
        CrashInterceptor.startMainLooperGuard();
        initClipboardUiManager();
        initHttpConfig();
        AppInitializer.initPreferences(this);
        AppInitializer.initPermissions(this);
        BaseUrlProvider.setEnvOverride("normal");
        AsyncLauncher.launchAsync();
        AppInitializer.preInitUmeng();
        AppInitializer.initStatistics(this);
        RouterNavigator.init(this);
        AsyncLauncher.warmUp();
        ActivityMonitor.getInstance().init();
    }

    private void initMinimal() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Looks up a class by name and calls its static getInstance with this application; if the
     * class or method is absent, the exception is swallowed and start-up continues.
     */
    private void initClipboardUiManager() {
        try {
            Class<?> clazz = Class.forName("android.sec.clipboard.ClipboardUIManager");
            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance", Context.class);
            getInstanceMethod.invoke(null, this);
        } catch (Exception ignore) {
        }
    }
}
