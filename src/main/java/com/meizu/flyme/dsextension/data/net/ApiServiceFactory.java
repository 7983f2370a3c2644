/*
 * Builds and caches one dynamic proxy per service interface, so that calling an interface method
 * performs an HTTP request. The proxy reads the method's API annotation for the URL and method
 * code, takes the first argument as the parameter map, and hands both to the HttpClient singleton.
 * A method returning Observable<X> gets an observable whose response is parsed into X. Any other
 * return type is fetched synchronously and parsed into that type.
 */
package com.meizu.flyme.dsextension.data.net;

import android.text.TextUtils;

import com.meizu.flyme.dsextension.data.net.http.API;

import io.reactivex.Observable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApiServiceFactory {
    /**
     * Cache keyed by interface; it is only read and written inside the synchronized get, so each
     * interface ends up with a single proxy.
     */
    private static Map<Class<?>, Object> sServiceMap = new HashMap<>();

    public static synchronized <T> T get(Class<T> serviceInterface) {
        Object target = sServiceMap.get(serviceInterface);
        if (target == null) {
            target = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[]{serviceInterface},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Every call on the proxy lands here, including toString, equals and
                            // hashCode, so any method without an API annotation throws.
                            API api = method.getAnnotation(API.class);
                            if (api == null) {
                                throw new IllegalStateException("API not set for Request");
                            }

                            String url = api.url();
                            if (TextUtils.isEmpty(url))
                                throw new IllegalStateException("Url should not be empty");

                            int httpMethod = api.method();

                            Map<String, String> params;
                            if (args == null || args.length == 0) {
                                params = Collections.emptyMap();
                            } else {
                                // The parameter map must be the first argument; any further
                                // arguments are ignored.
                                params = (Map<String, String>) args[0];
                            }

                            Type type = method.getGenericReturnType();
                            // Example: Observable<BaseBean<AuthUserInfoBean>> unwraps to
                            // BaseBean<AuthUserInfoBean>, which becomes the parse target.
                            if (method.getReturnType().isAssignableFrom(Observable.class) &&
                                    method.getGenericReturnType() instanceof ParameterizedType) {
                                type = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                                return HttpClient.getInstance().performObservableRequest(httpMethod, url, params, type);
                            }

                            return HttpClient.getInstance().performRequest(httpMethod, url, params, type);

                        }
                    });
            sServiceMap.put(serviceInterface, target);
        }

        return (T) target;
    }
}
