/*
 * Single-method callback interface whose implementer handles a request to scroll back to the top.
 */
package com.landefen.app.library.ui.listener;

/**
 * 设置快速返回顶部接口通知
 */

public interface FastScrollTopListener {

    void scrollBackTop();
}
