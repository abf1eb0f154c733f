package com.zendevan.callback;

/** Told when the server no longer accepts the session. */
public interface ILoginStatusFailureCallBack {
    /**
     * code and message say why the server rejected the session.
     */
    void onStatusFailure(int code, String message);
}
