package com.meizu.flyme.dsextension.data.net.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service interface method with the request it sends; read at runtime by ApiServiceFactory.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface API {
    String url();

    /**
     * Without a method, the request is a GET.
     */
    int method() default Method.GET;
}
