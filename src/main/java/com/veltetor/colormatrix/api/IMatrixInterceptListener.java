package com.veltetor.colormatrix.api;

import android.view.View;

import com.veltetor.colormatrix.bean.INoProGuard;

/**
 * 矩阵拦截监听器
 */
public interface IMatrixInterceptListener extends INoProGuard {

    /**
     * 用于拦截矩阵的监听回调
     *
     * @param view 当前View
     * @return 是否拦截
     */
    boolean onMatrixIntercept(View view);
}
