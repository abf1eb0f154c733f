package com.landefen.app.account.event;

/**
 * Posted on EventBus after a sign-in attempt, session restore or sign-out.
 */
public class SignInResultEvent {

    /**
     * Defaults to false until set; subscribers read it to tell the outcome.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
