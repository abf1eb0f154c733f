/*
 * Each subclass writes one kind of argument into an ApiRequest.RequestBuilder. The kinds are
 * headers, a parameter map, a URL, a converter, the https flag, a JSON body, an algorithm number
 * and a single named parameter. A setter is applied with one call's argument value, so the chosen
 * subclass decides what that argument becomes in the request.
 */
package com.landefen.app.library.http;

import java.util.Map;

/**
 * FieldSetter 对服务请求进行配置
 */
abstract class FieldSetter<T> {

    abstract void apply(ApiRequest.RequestBuilder builder, T value);


    static class HeaderMapSetter extends FieldSetter<Map<String, String>> {

        @Override
        void apply(ApiRequest.RequestBuilder builder, Map<String, String> value) {
            // Hands the whole map to setHeaders, whereas ParamMapSetter below adds its map through
            // addParams.
            builder.setHeaders(value);
        }
    }

    final static class ParamMapSetter extends FieldSetter<Map<String, String>> {

        @Override
        void apply(ApiRequest.RequestBuilder builder, Map<String, String> value) {
            builder.addParams(value);
        }
    }


    static class UrlSetter extends FieldSetter<String> {
        @Override
        void apply(ApiRequest.RequestBuilder builder, String value) {
            builder.setUrl(value);
        }
    }

    static class ConverterSetter extends FieldSetter<Converter> {

        public ConverterSetter() {
        }

        @Override
        void apply(ApiRequest.RequestBuilder builder, Converter value) {
            builder.setConverter(value);

        }
    }

    static class BooleanSetter extends FieldSetter<Boolean> {
        @Override
        void apply(ApiRequest.RequestBuilder builder, Boolean value) {
            // A null Boolean is treated as false, meaning plain http, rather than failing on
            // unboxing.
            builder.setUseHttps(value != null ? value : false);
        }
    }


    static class StringSetter extends FieldSetter<String> {

        public StringSetter() {
        }

        @Override
        void apply(ApiRequest.RequestBuilder builder, String value) {
            builder.setJson(value);
        }
    }


    static class IntegerSetter extends FieldSetter<Integer> {

        @Override
        void apply(ApiRequest.RequestBuilder builder, Integer value) {
            builder.setAlgorithm(value);
        }
    }


    static final class NamedSetter<T> extends FieldSetter<T> {
        /**
         * Parameter name under which the argument value is added.
         */
        private String key;

        public NamedSetter(String name) {

            key = name;

        }

        @Override
        void apply(ApiRequest.RequestBuilder builder, T value) {
            // A null argument is skipped, so the parameter is left out of the request instead of
            // being sent empty.
            if (value != null) {
                builder.addParam(key, value);
            }
        }
    }


}
