/*
 * Fixed matrix presets and value limits, built with MatrixBean.MatrixBeanBuilder. Because each
 * preset sets channel values, both presets carry a non-null RGBA group.
 */
package com.veltetor.colormatrix.constant;

import com.veltetor.colormatrix.bean.MatrixBean;

public interface ColorMatrixConst {

    /**
     * Matrix Value Constant.
     */
    interface MatrixValue {
        int MAX = 255;
        int DEFAULT = 128;
    }

    /**
     * Default Data Constant.
     */
    interface DefaultData {
        /**
         * All seven values are at DEFAULT, 128.
         */
        MatrixBean MATRIX_NONE = new MatrixBean.MatrixBeanBuilder()
                .setHue(MatrixValue.DEFAULT)
                .setSat(MatrixValue.DEFAULT)
                .setLight(MatrixValue.DEFAULT)
                .setRed(MatrixValue.DEFAULT)
                .setGreen(MatrixValue.DEFAULT)
                .setBlue(MatrixValue.DEFAULT)
                .setAlpha(MatrixValue.DEFAULT)
                .build();
        /**
         * Same as MATRIX_NONE except that green is 120 and blue is 110.
         */
        MatrixBean MATRIX_EYE_PROTECTION = new MatrixBean.MatrixBeanBuilder()
                .setHue(MatrixValue.DEFAULT)
                .setSat(MatrixValue.DEFAULT)
                .setLight(MatrixValue.DEFAULT)
                .setRed(MatrixValue.DEFAULT)
                .setGreen(MatrixValue.DEFAULT - 8)
                .setBlue(MatrixValue.DEFAULT - 18)
                .setAlpha(MatrixValue.DEFAULT)
                .build();
    }
}
