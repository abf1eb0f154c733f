/*
 * Holds a debug flag filled from ColorMatrixConfigBuilder; a null builder leaves debug false.
 */
package com.veltetor.colormatrix.api;

import com.veltetor.colormatrix.bean.INoProGuard;

/**
 * 配置
 */
public class ColorMatrixConfig implements INoProGuard {

    private boolean debug = false;  // 调试模式开关

    public ColorMatrixConfig(ColorMatrixConfigBuilder builder) {
        if (builder == null)
            return;

        // Copied once at construction, so later changes to the builder do not affect this config.
        debug = builder.debug;
    }

    public static class ColorMatrixConfigBuilder {
        private boolean debug = false;

        public ColorMatrixConfigBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public ColorMatrixConfig build() {
            return new ColorMatrixConfig(this);
        }
    }
}
