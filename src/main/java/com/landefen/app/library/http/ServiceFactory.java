/*
 * Creates implementations of service interfaces with a Java dynamic proxy. On each call, the proxy
 * looks up or builds a ServiceMethod for the invoked Method and asks it for an ApiRequest built
 * from the call's arguments. It then returns whatever createCall produces. The class also holds
 * the process-wide debug flag that ClientHolder reads, and the success check for Response objects.
 */
package com.landefen.app.library.http;

import com.landefen.app.library.http.bean.Response;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 服务的创建工厂类
 */
public class ServiceFactory {

    /**
     * Guarded by synchronizing on the map itself; it holds one ServiceMethod per Method for each
     * factory instance.
     */
    private final Map<Method, ServiceMethod> methodCache = new LinkedHashMap<Method, ServiceMethod>();

    private static final int SUCCESS_CODE = 200;

    public static final int CODE_PROXY_AUTH = 407;

    public static final int CODE_TIMEOUT = 408;

    public static final int CODE_NOT_ACCEPTABLE = 406;

    private static boolean debugEnabled = false;

    /**
     * 是否开启Debug模式
     *
     * @return
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public ServiceFactory(ServiceFactoryBuilder builder) {
    }


    /**
     * Each Method is parsed at most once per factory. Because the lookup and the put sit in one
     * synchronized block, concurrent first calls for the same Method build only one instance.
     */
    private ServiceMethod loadServiceMethod(Method method) {
        // 注意：创建缓存，减少创建代理创建的开销
        synchronized (methodCache) {
            ServiceMethod serviceMethod = methodCache.get(method);
            if (serviceMethod == null) {
                serviceMethod = new ServiceMethod.Builder(method)
                        .build();
                methodCache.put(method, serviceMethod);
            }
            return serviceMethod;
        }
    }

    public static boolean isSuccess(Response response) {
        // A null response counts as failure, and only code 200 counts as success.
        return (response == null) ? false : (SUCCESS_CODE == response.getCode());
    }

    /**
     * ClientHolder reads this flag once when its class loads, so it must be set before
     * ClientHolder is first used to affect the shared client.
     */
    public static void setDebugEnabled(boolean logDebug) {
        debugEnabled = logDebug;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> serviceClass) {
        // Java动态代理
        return (T) Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[]{serviceClass}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object... args) throws Throwable {
                // If the method is a method from Object then defer to normal
                // invocation.
                if (method.getDeclaringClass() == Object.class) {
                    // Methods declared by Object, such as toString, run on the handler object
                    // itself instead of being turned into requests.
                    return method.invoke(this, args);
                }
                ServiceMethod serviceMethod = loadServiceMethod(method);

                ApiRequest request = serviceMethod.newRequest(args);
                return request.createCall();
            }


        });
    }

    public final static class ServiceFactoryBuilder {

        public ServiceFactory build() {
            return new ServiceFactory(this);
        }
    }

    @Deprecated
    public static boolean isSuccessCode(int code) {
        return SUCCESS_CODE == code;
    }
}
