/*
 * Holds one shared ProxyClient, built when the class loads, using the debug flag that
 * ServiceFactory holds at that moment.
 */
package com.landefen.app.library.http;

import com.landefen.app.library.http.wrap.OkHttpProxyClient;

public class ClientHolder {

    private static ProxyClient client = new OkHttpProxyClient(ServiceFactory.isDebugEnabled());

    public static ProxyClient getClient() {
        return client;
    }

}
