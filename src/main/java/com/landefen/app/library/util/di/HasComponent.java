package com.landefen.app.library.util.di;

/**
 * An activity that hands its dependency component to its fragments.
 */
public interface HasComponent<C> {
    /**
     * The host activity chooses C; fragments reach it only through this method.
     */
    C getComponent();
}
