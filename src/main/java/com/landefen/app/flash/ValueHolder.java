/*
 * Abstract base holding one mutable value of type T; clear sets it back to null.
 */
package com.landefen.app.flash;

public abstract class ValueHolder<T> {
    protected T value;

    public ValueHolder() {}

    public void setValue(T value) {
        this.value = value;
    }

    public void clear() {
        this.value = null;
    }
}
