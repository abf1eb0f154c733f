package com.landefen.app.library.http;

import com.landefen.app.library.http.exception.ConvertException;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Used by build() when the response type is String: the body text as it came.
 */
public class StringConverter implements Converter {
    @SuppressWarnings("unchecked")
    @Override
    public <T> T convert(ResponseBody body, Type type) throws ConvertException {
        // body.string() reads the whole body in one go. An IOException while reading is rethrown
        // as a ConvertException.
        try {
            return (T) body.string();
        } catch (IOException e) {
            throw new ConvertException(e);
        }
    }
}
