/*
 * Holds the integer statuses stored in the provider's status column. Values 190 to 196 are the
 * states the engine schedules. 200 and above end a row, and isError tells failures apart from
 * success.
 */
package com.valnelix.downloads;

/**
 * The stored status codes of the downloads provider.
 */
final class Downloads {

    static final class Statuses {
        static final int PENDING = 190;
        static final int RUNNING = 192;
        static final int PAUSED_BY_APP = 193;
        static final int WAITING_TO_RETRY = 194;
        static final int WAITING_FOR_NETWORK = 195;
        static final int QUEUED_FOR_WIFI = 196;
        static final int SUCCESS = 200;
        static final int FILE_ERROR = 492;
        static final int UNHANDLED_HTTP_CODE = 493;
        static final int HTTP_DATA_ERROR = 495;

        static boolean isError(int status) {
            // The range 400 to 599 also covers raw HTTP codes that a task stores as the status,
            // such as 404.
            return status >= 400 && status < 600;
        }
    }
}
