/*
 * Response whose payload type is limited to PageListBean subtypes, fixed by each subclass.
 */
package com.landefen.app.library.http.bean;

public class AbsPageListResponse<P extends PageListBean<?>> extends Response<P> {
}
