/*
 * Response whose payload type is fixed to a PageListBean of T.
 */
package com.landefen.app.library.http.bean;

public class PageListResponse<T> extends Response<PageListBean<T>> {
}
