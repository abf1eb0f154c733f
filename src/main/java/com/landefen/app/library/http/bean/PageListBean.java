package com.landefen.app.library.http.bean;

/**
 * A list payload with its paging state.
 */
public class PageListBean<T> extends ListBean<T> {
    /**
     * As with the inherited list, this stays null unless a parser fills it.
     */
    private PageBean page;

    public PageBean getPage() {
        return page;
    }
}
