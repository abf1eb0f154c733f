/*
 * Holds the paging state of a list response and decides whether another page can be requested.
 * hasMore picks one of two modes through useNomalPage. A pageType of 0 compares nowPage with
 * pageCount. Any other pageType relies on the hasNext flag.
 */
package com.landefen.app.library.http.bean;

public class PageBean {
    private String contextData;
    private int dataCount;
    private int hasNext;
    private int nowPage;
    private int pageCount;
    private int pageSize;
    private int pageType;

    public String getContextData() {
        return this.contextData;
    }

    public int getDataCount() {
        return this.dataCount;
    }

    public int getHasNext() {
        return this.hasNext;
    }

    public int getNowPage() {
        return this.nowPage;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public int getPageType() {
        return this.pageType;
    }

    /**
     * In page-count mode, nowPage 3 with pageCount 3 gives false and nowPage 2 gives true. In flag
     * mode only hasNext equal to 1 gives true, so 0, 2 or -1 all mean no more pages.
     */
    public boolean hasMore() {
        boolean bUseNormalPage = useNomalPage();
        boolean bHasMore = false;
        if (bUseNormalPage) {
            if (this.nowPage < this.pageCount) {
                bHasMore = true;
            }
            return bHasMore;
        } else {
            if (this.hasNext == 1) {
                bHasMore = true;
            }
            return bHasMore;
        }
    }

    public void setContextData(String v) {
        this.contextData = v;
    }

    /**
     * setDataCount, setNowPage, setPageCount and setPageSize return this so they can be chained.
     * The other setters return void.
     */
    public PageBean setDataCount(int v) {
        this.dataCount = v;
        return this;
    }

    public void setHasNext(int v) {
        this.hasNext = v;
    }

    public PageBean setNowPage(int v) {
        this.nowPage = v;
        return this;
    }

    public PageBean setPageCount(int v) {
        this.pageCount = v;
        return this;
    }

    public PageBean setPageSize(int v) {
        this.pageSize = v;
        return this;
    }

    public void setPageType(int v) {
        this.pageType = v;
    }

    /**
     * Zero is the int default, so a bean whose pageType was never set uses nowPage and pageCount.
     */
    public boolean useNomalPage() {
        return this.pageType == 0;
    }
}
