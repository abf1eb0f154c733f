/*
 * Throwable subclass that CrashHandlerWrapper uses to rewrap qualifying null pointer exceptions
 * under a distinct type, keeping the original as cause.
 */
package com.landefen.app.os.crash;

public class MarketNullPointerException extends Throwable{

    private static final long serialVersionUID = -2470863591764196148L;

    public MarketNullPointerException() {
        super();
    }

    public MarketNullPointerException(String msg) {
        super(msg);
    }

    public MarketNullPointerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
