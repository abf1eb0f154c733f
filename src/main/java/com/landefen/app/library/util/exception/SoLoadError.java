package com.landefen.app.library.util.exception;

/**
 * A native library that could not be loaded and that no handler took care of.
 */
public class SoLoadError extends Error {
    /**
     * An Error rather than an Exception, so catch (Exception) blocks do not stop it.
     */
    public SoLoadError(Throwable cause) {
        super(cause);
    }
}
