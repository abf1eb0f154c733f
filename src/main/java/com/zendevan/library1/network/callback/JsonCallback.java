package com.zendevan.library1.network.callback;

import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.util.UcLog;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Receives a request's decoded answer on the main thread. The answer is decoded into the type the
 * subclass declares: its type argument, or else the CommonV4Response&lt;X&gt; parameter of its own
 * one-argument handler method.
 */
public class JsonCallback<T> {

    public void onResponse(T response) {
    }

    public void onError(Exception e) {
        UcLog.i("request failed: " + e);
    }

    /**
     * For example, a subclass of JsonCallback<CommonV4Response<User>> yields
     * CommonV4Response<User>.
     */
    public Type responseType() {
        Type superType = getClass().getGenericSuperclass();
        // Only the direct superclass is checked; a deeper subclass falls through to the method
        // scan.
        if (superType instanceof ParameterizedType) {
            return ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        // Stops before JsonCallback so its own onResponse(T) is never taken; among matching
        // methods the first found wins, and reflection does not fix that order.
        for (Class<?> c = getClass(); c != JsonCallback.class && c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Type[] params = method.getGenericParameterTypes();
                if (params.length == 1 && params[0] instanceof ParameterizedType
                        && ((ParameterizedType) params[0]).getRawType() == CommonV4Response.class) {
                    return params[0];
                }
            }
        }
        // Raw fallback: data then decodes as Gson's default for Object, which gives maps and
        // lists.
        return CommonV4Response.class;
    }
}
