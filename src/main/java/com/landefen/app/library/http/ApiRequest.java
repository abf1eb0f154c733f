/*
 * Describes one HTTP call and builds it in two stages. The nested RequestBuilder collects the URL,
 * method, parameters, upload files, headers, JSON body, response type and flags through chained
 * setters, and build() picks a Converter before passing itself to the constructor. The request
 * then merges common headers with its own headers, snapshots the parameters so resetParams() can
 * restore them, and creates a Call from the response class. buildUrl() and buildDefaultUrl() turn
 * a relative path into a full URL using BaseUrlProvider and optional query parameters.
 */
package com.landefen.app.library.http;

import android.text.TextUtils;

import com.landefen.app.library.util.UrlUtils;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApiRequest {

    /**
     * Integer codes for the request method; a builder whose method is never set keeps 0, which
     * equals GET.
     */
    public static class HttpMethod {
        public static final int GET = 0;
        public static final int POST = 1;
        public static final int PUT = 2;
    }

    /**
     * Codes for the signing algorithm; the builder defaults to SHA1.
     */
    public static class SignAlgorithm {
        public static final int MD5 = 0;
        public static final int SHA1 = 1;
    }


    static class RequestBuilder {
        /**
         * One Gson instance shared by every builder, handed to ResponseConverter when no converter
         * is set.
         */
        private static Gson gson = new Gson();

        private String url;
        protected int method;
        /**
         * params and files start empty in the builder's constructor, while headers stays null
         * unless setHeaders is called.
         */
        private Map<String, String> params;
        private Map<String, String> headers;
        private Map<String, List<File>> files;
        private Class<?> responseClass;
        private Type responseType;
        private String json;
        private Converter converter;
        private int type = 0;
        private int algorithm = SignAlgorithm.SHA1;
        private boolean useHttps = false;
        private boolean external = false;
        private boolean encrypt = true;

        public RequestBuilder() {
            params = new HashMap<>();
            files = new HashMap<>();
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder setUseHttps(boolean use) {
            this.useHttps = use;
            return this;
        }

        /**
         * An explicitly set converter is kept. Otherwise responseType decides: ResponseBody passes
         * the raw body through, String gets StringConverter, and anything else, including a null
         * type, goes to the Gson-based ResponseConverter.
         */
        public ApiRequest build() {
            if (converter == null) {
                if (ResponseBody.class.equals(responseType)) {
                    converter = new PassThroughConverter();
                } else if (String.class.equals(responseType)) {
                    converter = new StringConverter();
                } else {
                    converter = new ResponseConverter(gson);
                }
            }
            return new ApiRequest(this);
        }

        public RequestBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public RequestBuilder setConverter(Converter converter) {
            this.converter = converter;
            return this;
        }

        public RequestBuilder setAlgorithm(int algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public RequestBuilder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public RequestBuilder setMethod(int method) {
            this.method = method;
            return this;
        }

        /**
         * Ignores an empty key or a null value. A File becomes a one-element list in files,
         * replacing any earlier entry under that key. Other values are stored as String.valueOf,
         * so 5 becomes "5", and a repeated key overwrites the earlier value.
         */
        public RequestBuilder addParam(String key, Object value) {
            if (!TextUtils.isEmpty(key) && value != null) {
                if (value instanceof File) {
                    List<File> fileList = new ArrayList<>();
                    fileList.add((File) value);
                    files.put(key, fileList);
                } else if (value.getClass().isAssignableFrom(new com.google.gson.reflect.TypeToken<ArrayList<File>>() {
                }.getRawType())) {
                    // a list of files to upload
                    List<File> fileList = (List<File>) value;
                    // Reached only when the value's runtime class is ArrayList or one of its
                    // superclasses; a LinkedList, for example, falls through to the string branch.
                    files.put(key, fileList);
                } else {
                    params.put(key, String.valueOf(value));
                }
            }
            return this;
        }

        /**
         * Routes each entry through addParam, so empty keys and null values are skipped here too.
         */
        public RequestBuilder addParams(Map<String, String> params) {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    addParam(entry.getKey(), entry.getValue());
                }
            }

            return this;
        }

        public RequestBuilder setJson(String json) {
            this.json = json;
            return this;
        }

        public RequestBuilder setResponseClass(Class<?> cls) {
            this.responseClass = cls;
            return this;
        }

        public RequestBuilder setResponseType(Type type) {
            this.responseType = type;
            return this;
        }

        public RequestBuilder setExternal(boolean external) {
            this.external = external;
            return this;
        }

        public RequestBuilder setEncrypt(boolean encrypt) {
            this.encrypt = encrypt;
            return this;
        }
    }

    private final String url;
    private final int method;
    /**
     * This is the builder's own map, not a copy, so later addParam calls on the same builder
     * change this request.
     */
    private final Map<String, String> params;
    private final Map<String, List<File>> files;
    private final Map<String, String> headers;
    // copy of the initial params, restored by resetParams()
    private final Map<String, String> originalParams;
    private final Class<?> responseClass;
    private final Type responseType;
    private final String json;
    private final Converter converter;
    private final int type;
    private final int algorithm;
    private final boolean useHttps;
    private final boolean external;
    private final boolean encrypt;

    /**
     * Headers are merged in order: RequestHelper's common headers first, then the builder's. When
     * both set the same key, such as Token, the builder's value wins.
     */
    public ApiRequest(RequestBuilder builder) {
        this.algorithm = builder.algorithm;
        this.url = builder.url;
        this.method = builder.method;
        this.responseType = builder.responseType;
        this.responseClass = builder.responseClass;
        this.converter = builder.converter;
        this.params = builder.params;
        this.files = builder.files;
        this.type = builder.type;
        this.external = builder.external;
        // Snapshot taken before any caller can change params; resetParams() restores from it.
        originalParams = new HashMap<>();
        originalParams.putAll(params);
        headers = new HashMap<>();
        Map<String, String> commonHeader = RequestHelper.getHeaders();
        if (commonHeader != null) {
            headers.putAll(commonHeader);
        }
        if (builder.headers != null) {
            headers.putAll(builder.headers);
        }
        this.json = builder.json;
        this.useHttps = builder.useHttps;
        this.encrypt = builder.encrypt;
    }


    /**
     * A concrete responseClass is created through its no-argument constructor and must be a Call.
     * If it is an interface, or creating it throws one of the two caught exceptions, a ProxyCall
     * is initialized instead.
     */
    public Call<?> createCall() {
        if (!responseClass.isInterface()) {
            try {
                return ((Call) responseClass.newInstance()).initialize(this);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return new ProxyCall<>().initialize(this);
    }

    public int getType() {
        return type;
    }

    public Converter getConverter() {
        return converter;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getJson() {
        return json;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public int getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Puts params back to what it held at construction, dropping keys added since and restoring
     * changed values; files is left as it is.
     */
    public void resetParams() {
        params.clear();
        params.putAll(originalParams);
    }

    public Class<?> getResponseClass() {
        return responseClass;
    }

    public Type getResponseType() {
        return responseType;
    }

    public Map<String, List<File>> getFiles() {
        return files;
    }

    /**
     * Uses RequestHelper's common parameters as the query part.
     */
    public String buildDefaultUrl() {
        return buildUrl(RequestHelper.getCommonParams());
    }

    /**
     * The params argument, not the request's own field, supplies the query. The url comes back
     * unchanged when it is empty, when the request is external, or when BaseUrlProvider already
     * sees a full HTTP URL. Otherwise the base URL is prefixed, with useHttps choosing its form,
     * and UrlUtils appends the parameters when the map is non-null and non-empty. For "user/info"
     * with {a=1}, the result is the base URL plus "user/info" with a=1 added.
     */
    public String buildUrl(Map<String, String> params) {
        String newUrl = url;

        if (TextUtils.isEmpty(url) || external || BaseUrlProvider.isHttpUrl(url)) {
            return newUrl;
        }

        newUrl = BaseUrlProvider.getBaseUrl(useHttps) + newUrl;

        if (params != null && params.size() > 0) {
            newUrl = UrlUtils.appendParams(newUrl, params);
        }

        return newUrl;
    }
}
