package com.landefen.app.library.http;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads one service method's annotations once and builds an ApiRequest for each call.
 * <p>
 * On the method: {@link MethodPath} a path under BaseUrlProvider's base URL (common params added),
 * {@link MethodUrl} a full URL used as given; {@link MethodFormPost} sends a form POST, {@link MethodJsonPost}
 * a JSON POST, {@link MethodMultipartPost} a multipart POST, and {@link MethodVerb} names the HTTP method
 * ("GET", "POST", "PUT"); with none of these the request is a GET.
 * <p>
 * On the parameters: {@link ParamName} or {@link ParamKey} names a param (a File or List of Files
 * is uploaded); a null named argument is an error unless it is {@link ParamOptional}. Unnamed
 * arguments go by type: a Map is added to the params, or is the headers with {@link ParamHeaders};
 * a String is the JSON body, or the URL with {@link ParamUrl}; a Boolean chooses https (null is
 * the {@link ParamHttpsDefault} value); an Integer is the sign algorithm; a Converter converts the
 * response.
 * <p>
 * The return type is Call&lt;T&gt; (or a class implementing Call); T is the converted response.
 */
final class ServiceMethod {
    private final Method method;
    private final int httpMethod;
    private final int type;
    private final String url;
    private final boolean external;
    private final FieldSetter<?>[] setters;
    private final boolean[] optional;
    private final boolean[] nullDefaults;
    private final Class<?> responseClass;
    private final Type responseType;

    private ServiceMethod(Builder builder) {
        method = builder.method;
        httpMethod = builder.httpMethod;
        type = builder.type;
        url = builder.url;
        external = builder.external;
        setters = builder.setters;
        optional = builder.optional;
        nullDefaults = builder.nullDefaults;
        responseClass = builder.responseClass;
        responseType = builder.responseType;
    }

    /**
     * Builds a fresh request per call from what build() read once; each argument goes to the
     * setter at the same position.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    ApiRequest newRequest(Object[] args) {
        ApiRequest.RequestBuilder builder = new ApiRequest.RequestBuilder()
                .setUrl(url)
                .setMethod(httpMethod)
                .setType(type)
                .setExternal(external)
                .setResponseClass(responseClass)
                .setResponseType(responseType);
        for (int i = 0; i < setters.length; i++) {
            Object value = args[i];
            // A null named argument is rejected unless marked @ParamOptional; nulls of other kinds
            // reach their setter, apart from the https flag below.
            if (value == null && setters[i] instanceof FieldSetter.NamedSetter && !optional[i]) {
                throw new IllegalArgumentException("Parameter " + (i + 1) + " of " + method.getName()
                        + " is null and not @ParamOptional");
            }
            // A null https flag takes the @ParamHttpsDefault value, false when the parameter lacks
            // that annotation.
            if (value == null && setters[i] instanceof FieldSetter.BooleanSetter) {
                value = nullDefaults[i];
            }
            ((FieldSetter) setters[i]).apply(builder, value);
        }
        return builder.build();
    }

    /**
     * Filled by build() from one method's annotations; used once per service method.
     */
    static final class Builder {
        private final Method method;
        private int httpMethod = ApiRequest.HttpMethod.GET;
        private int type;
        private String url;
        private boolean external;
        private FieldSetter<?>[] setters;
        private boolean[] optional;
        private boolean[] nullDefaults;
        private Class<?> responseClass;
        private Type responseType;

        Builder(Method method) {
            this.method = method;
        }

        /**
         * Only the first of form, JSON and multipart present applies, in that order; MethodVerb
         * then replaces the verb but keeps the body type those set.
         */
        ServiceMethod build() {
            if (method.isAnnotationPresent(MethodFormPost.class)) {
                httpMethod = ApiRequest.HttpMethod.POST;
            } else if (method.isAnnotationPresent(MethodJsonPost.class)) {
                httpMethod = ApiRequest.HttpMethod.POST;
                type = 2;
            } else if (method.isAnnotationPresent(MethodMultipartPost.class)) {
                httpMethod = ApiRequest.HttpMethod.POST;
                type = 1;
            }
            MethodVerb verb = method.getAnnotation(MethodVerb.class);
            if (verb != null && !verb.value().isEmpty()) {
                httpMethod = httpMethodOf(verb.value());
            }
            MethodPath path = method.getAnnotation(MethodPath.class);
            MethodUrl fullUrl = method.getAnnotation(MethodUrl.class);
            // MethodUrl wins over MethodPath and marks the URL external; with neither, url stays
            // null.
            if (fullUrl != null) {
                url = fullUrl.value();
                external = true;
            } else if (path != null) {
                url = path.value();
            }

            Type returnType = method.getGenericReturnType();
            responseClass = method.getReturnType();
            // A return type that is not Call and does not implement it fails here, when the method
            // is first built, not on a call.
            if (!Call.class.isAssignableFrom(responseClass)) {
                throw new IllegalArgumentException(method.getName() + " must return a Call");
            }
            // T is the first type argument, e.g. Call<User> gives User; a raw Call or a
            // non-generic Call class gives Object.
            responseType = returnType instanceof ParameterizedType
                    ? ((ParameterizedType) returnType).getActualTypeArguments()[0] : Object.class;

            Class<?>[] types = method.getParameterTypes();
            Annotation[][] annotations = method.getParameterAnnotations();
            setters = new FieldSetter<?>[types.length];
            optional = new boolean[types.length];
            nullDefaults = new boolean[types.length];
            for (int i = 0; i < types.length; i++) {
                // Every parameter needs a setter, so one the rules below cannot place fails the
                // whole build.
                setters[i] = setterFor(types[i], annotations[i], i);
            }
            return new ServiceMethod(this);
        }

        private FieldSetter<?> setterFor(Class<?> type, Annotation[] annotations, int index) {
            String name = null;
            boolean isUrl = false;
            boolean isHeaders = false;
            // With both ParamName and ParamKey present, the one later in annotation order gives
            // the name.
            for (Annotation annotation : annotations) {
                if (annotation instanceof ParamName) {
                    name = ((ParamName) annotation).value();
                } else if (annotation instanceof ParamKey) {
                    name = ((ParamKey) annotation).value();
                } else if (annotation instanceof ParamOptional) {
                    optional[index] = true;
                } else if (annotation instanceof ParamUrl) {
                    isUrl = true;
                } else if (annotation instanceof ParamHeaders) {
                    isHeaders = true;
                } else if (annotation instanceof ParamHttpsDefault) {
                    nullDefaults[index] = ((ParamHttpsDefault) annotation).value();
                }
            }
            // A non-empty name wins over the parameter type; an empty name falls through to the
            // type rules.
            if (name != null && !name.isEmpty()) {
                return new FieldSetter.NamedSetter<>(name);
            }
            // Type rules apply in this order; a parameter matching none is rejected at build time,
            // not per call.
            if (Map.class.isAssignableFrom(type)) {
                return isHeaders ? new FieldSetter.HeaderMapSetter() : new FieldSetter.ParamMapSetter();
            }
            if (type == String.class) {
                return isUrl ? new FieldSetter.UrlSetter() : new FieldSetter.StringSetter();
            }
            // A primitive boolean argument is never null, so its @ParamHttpsDefault value is never
            // used.
            if (type == Boolean.class || type == boolean.class) {
                return new FieldSetter.BooleanSetter();
            }
            if (type == Integer.class || type == int.class) {
                return new FieldSetter.IntegerSetter();
            }
            if (Converter.class.isAssignableFrom(type)) {
                return new FieldSetter.ConverterSetter();
            }
            throw new IllegalArgumentException("Parameter " + (index + 1) + " of " + method.getName()
                    + " has no @ParamName and no type the client knows");
        }

        private static int httpMethodOf(String name) {
            // Case-insensitive, so "put" matches PUT; any other name gives GET.
            switch (name.toUpperCase(java.util.Locale.ROOT)) {
                case "POST":
                    return ApiRequest.HttpMethod.POST;
                case "PUT":
                    return ApiRequest.HttpMethod.PUT;
                default:
                    return ApiRequest.HttpMethod.GET;
            }
        }
    }
}
