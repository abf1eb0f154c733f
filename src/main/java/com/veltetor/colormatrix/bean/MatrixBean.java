/*
 * Carries hue, saturation, lightness and an optional RGBA channel group for a colour matrix, with
 * unset values marked by MatrixValueUtil.UNSET. Equality compares all seven numbers and treats two
 * absent RGBA groups as equal. The close and validity checks combine the three tone values with
 * the RGBA group. MatrixBeanBuilder creates the RGBA group only when a channel setter is called.
 */
package com.veltetor.colormatrix.bean;

import matrix.core.impl.MatrixValueUtil;

/**
 * 矩阵数据
 */
public class MatrixBean implements INoProGuard {

    /**
     * These defaults apply only with the no-argument constructor; the four-argument constructor
     * takes whatever it is given.
     */
    public int hue = MatrixValueUtil.UNSET;
    public int sat = MatrixValueUtil.UNSET;
    public int light = MatrixValueUtil.UNSET;
    public MatrixRgba rgba;

    public MatrixBean() {
    }

    public MatrixBean(int hue, int sat, int light, MatrixRgba rgba) {
        this.hue = hue;
        this.sat = sat;
        this.light = light;
        this.rgba = rgba;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MatrixBean that = (MatrixBean)o;

        return hue == that.hue &&
                sat == that.sat &&
                light == that.light &&
                MatrixRgba.equals(rgba, that.rgba);
    }

    /**
     * 当前矩阵是否为关闭状态
     */
    public boolean isMatrixClose() {
        // A null rgba counts as closed, so the result then depends on hue, sat and light alone.
        return (rgba == null || rgba.isMatrixClose()) && MatrixValueUtil.isClose(hue, sat, light);
    }

    /**
     * 当前矩阵数字是否符合预期
     */
    public boolean isValid() {
        // A null rgba counts as valid, so only the three tone values are then checked.
        return MatrixValueUtil.isValid(hue, sat, light) && (rgba == null || rgba.isValid());
    }

    public static class MatrixRgba implements INoProGuard {
        public int red = MatrixValueUtil.UNSET;
        public int green = MatrixValueUtil.UNSET;
        public int blue = MatrixValueUtil.UNSET;
        public int alpha = MatrixValueUtil.UNSET;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MatrixRgba matrixRgba = (MatrixRgba)o;

            return red == matrixRgba.red &&
                    green == matrixRgba.green &&
                    blue == matrixRgba.blue &&
                    alpha == matrixRgba.alpha;
        }

        /**
         * 当前矩阵是否为关闭状态
         */
        public boolean isMatrixClose() {
            return MatrixValueUtil.isClose(red, green, blue, alpha);
        }

        /**
         * 当前矩阵数字是否符合预期
         */
        public boolean isValid() {
            return MatrixValueUtil.isValid(red, green, blue, alpha);
        }

        /**
         * The same reference or two nulls are equal, and exactly one null is not; otherwise the
         * fields are compared one by one through equals.
         */
        public static boolean equals(MatrixRgba a, MatrixRgba b) {
            if (a == b)
                return true;

            if (a == null || b == null)
                return false;

            return a.equals(b);
        }
    }

    public static class MatrixBeanBuilder {
        /**
         * These start at 0, not UNSET, so a tone value never set on the builder reaches the bean
         * as 0.
         */
        private int hue;
        private int sat;
        private int light;
        private MatrixRgba rgba;

        public MatrixBeanBuilder setHue(int hue) {
            this.hue = hue;
            return this;
        }

        public MatrixBeanBuilder setSat(int sat) {
            this.sat = sat;
            return this;
        }

        public MatrixBeanBuilder setLight(int light) {
            this.light = light;
            return this;
        }

        public MatrixBeanBuilder setRed(int red) {
            // The first channel setter creates the group. Channels that are never set keep UNSET,
            // and if no channel setter runs, build passes a null rgba.
            if (rgba == null) {
                rgba = new MatrixRgba();
            }

            rgba.red = red;
            return this;
        }

        public MatrixBeanBuilder setGreen(int green) {
            if (rgba == null) {
                rgba = new MatrixRgba();
            }

            rgba.green = green;
            return this;
        }

        public MatrixBeanBuilder setBlue(int blue) {
            if (rgba == null) {
                rgba = new MatrixRgba();
            }

            rgba.blue = blue;
            return this;
        }

        public MatrixBeanBuilder setAlpha(int alpha) {
            if (rgba == null) {
                rgba = new MatrixRgba();
            }

            rgba.alpha = alpha;
            return this;
        }

        public MatrixBean build() {
            return new MatrixBean(hue, sat, light, rgba);
        }
    }
}
