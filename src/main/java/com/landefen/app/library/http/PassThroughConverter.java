/*
 * Converter that returns the response body unchanged and ignores the requested return type.
 */
package com.landefen.app.library.http;

import java.lang.reflect.Type;

public class PassThroughConverter implements Converter {
    @Override
    public ResponseBody convert(ResponseBody responseBody, Type returnType) {
        return responseBody;
    }
}
