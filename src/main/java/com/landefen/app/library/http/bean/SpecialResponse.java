/*
 * Response whose payload is a SpecialBean carrying list items, banners and topics.
 */
package com.landefen.app.library.http.bean;

public class SpecialResponse<T, B, TO> extends Response<SpecialBean<T, B, TO>> {
}
