/*
 * Static entry point that hands colour-matrix work to the ColorMatrixManager singleton and keeps
 * the Application for other code to fetch. init should run first, because until then
 * getApplication returns null and the manager's own init has not been called.
 */
package com.veltetor.colormatrix.api;

import android.app.Application;

import matrix.core.impl.ColorMatrixManager;
import matrix.core.impl.debug.DebugConfig;

import com.veltetor.colormatrix.bean.INoProGuard;
import com.veltetor.colormatrix.bean.MatrixBean;

public class ColorMatrixApi implements INoProGuard {

    private static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * 初始化color模式
     */
    public static void init(Application application) {
        // Stored before the manager initializes, so anything the manager's init reads through
        // getApplication already sees it.
        sApplication = application;
        ColorMatrixManager.getInstance().init();
    }

    /**
     * 应用指定的矩阵
     */
    public static void applyMatrix(MatrixBean matrix) {
        // A null matrix is dropped here and never reaches the manager.
        if (matrix == null)
            return;

        ColorMatrixManager.getInstance().applyMatrix(matrix);
    }

    /**
     * 设置是否开启调试模式
     */
    public static void setDebug(boolean debug) {
        DebugConfig.setDebug(debug);
    }

    /**
     * 注册矩阵拦截监听
     */
    public static void registerMatrixInterceptListener(IMatrixInterceptListener listener) {
        ColorMatrixManager.getInstance().registerMatrixInterceptListener(listener);
    }

    /**
     * 取消矩阵拦截监听
     */
    public static void unRegisterMatrixInterceptListener(IMatrixInterceptListener listener) {
        ColorMatrixManager.getInstance().unRegisterMatrixInterceptListener(listener);
    }

    /**
     * 取消所有矩阵拦截监听器
     */
    public static void clearAllMatrixInterceptListener() {
        ColorMatrixManager.getInstance().clearAllMatrixInterceptListener();
    }
}
