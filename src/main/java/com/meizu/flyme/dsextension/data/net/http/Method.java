/*
 * Integer codes for HTTP GET and POST; the annotation has SOURCE retention, so only its constants
 * remain at runtime.
 */
package com.meizu.flyme.dsextension.data.net.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface Method {
    int GET = 1;
    int POST = 2;
}
