// Stand-in for the quick app engine's bridge: one action of a feature.
package org.brivirel.bridge.annotation;

import org.brivirel.bridge.Extension;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ActionAnnotation {
    String name();

    Extension.Mode mode();

    String[] permissions() default {};
}
