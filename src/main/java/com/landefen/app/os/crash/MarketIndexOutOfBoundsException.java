/*
 * Throwable subclass with the three usual constructors. Because it extends Throwable directly, it
 * is neither an Exception nor an Error.
 */
package com.landefen.app.os.crash;

public class MarketIndexOutOfBoundsException extends Throwable{

    private static final long serialVersionUID = 8196788646593789294L;

    public MarketIndexOutOfBoundsException() {
        super();
    }

    public MarketIndexOutOfBoundsException(String msg) {
        super(msg);
    }

    public MarketIndexOutOfBoundsException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
