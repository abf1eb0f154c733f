package com.landefen.app.library.http;

import com.landefen.app.library.http.exception.ConvertException;

import java.lang.reflect.Type;

/**
 * Turns a response body into the type a service method declares.
 */
public interface Converter {
    <T> T convert(ResponseBody body, Type type) throws ConvertException;
}
