package matrix.core.impl;

import com.veltetor.colormatrix.constant.ColorMatrixConst;

/**
 * Checks on the 0..255 matrix values, where 128 is neutral and -1 marks a value as unset.
 */
public class MatrixValueUtil {

    /**
     * -1 lies outside 0..255, so it never clashes with a real value.
     */
    public static final int UNSET = -1;

    /**
     * Every value is neutral (or unset), so the matrix changes no colour.
     */
    public static boolean isClose(int... values) {
        for (int value : values) {
            // Example: (128, -1, 128) is close; (128, 130) is not.
            if (value != UNSET && value != ColorMatrixConst.MatrixValue.DEFAULT) return false;
        }
        return true;
    }

    /**
     * Every value is unset or within 0..255.
     */
    public static boolean isValid(int... values) {
        for (int value : values) {
            // -1 passes; 256 and -2 fail.
            if (value != UNSET && (value < 0 || value > ColorMatrixConst.MatrixValue.MAX)) return false;
        }
        return true;
    }

    /**
     * The factor a value stands for: 128 (or unset) gives 1, 255 almost 2, 0 gives 0.
     */
    static float toScale(int value) {
        // Example: 64 gives 0.5 and 192 gives 1.5.
        return value == UNSET ? 1f : value / (float) ColorMatrixConst.MatrixValue.DEFAULT;
    }

    /**
     * The hue rotation a value stands for, in degrees: 128 (or unset) gives 0, 0 gives -180.
     */
    static float toDegrees(int value) {
        // Example: 192 gives 90 degrees and 255 about 178.6.
        return value == UNSET ? 0f
                : (value - ColorMatrixConst.MatrixValue.DEFAULT) * 180f / ColorMatrixConst.MatrixValue.DEFAULT;
    }
}
