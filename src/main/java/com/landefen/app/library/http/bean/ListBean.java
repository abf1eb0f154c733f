/*
 * Generic list payload with a getter only; the element type is T.
 */
package com.landefen.app.library.http.bean;

import java.util.List;

/**
 * A list payload.
 */
public class ListBean<T> {
    private List<T> list;

    public List<T> getList() {
        return list;
    }
}
