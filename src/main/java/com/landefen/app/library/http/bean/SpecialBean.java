/*
 * Extends the paged list payload with two more lists: banner items of type B and topic items of
 * type TO.
 */
package com.landefen.app.library.http.bean;

import java.util.List;

public class SpecialBean<T, B, TO> extends PageListBean<T> {
    private List<B> banner;
    private List<TO> topic;

    /**
     * The getters return the stored list reference itself, or null if its setter was never called.
     */
    public List<B> getBanner() {
        return this.banner;
    }

    public List<TO> getTopic() {
        return this.topic;
    }

    public void setBanner(List<B> list) {
        this.banner = list;
    }

    public void setTopic(List<TO> list) {
        this.topic = list;
    }
}
