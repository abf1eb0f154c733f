/*
 * Response whose payload type is fixed to a ListBean of T.
 */
package com.landefen.app.library.http.bean;

public class ListResponse<T> extends Response<ListBean<T>> {
}
