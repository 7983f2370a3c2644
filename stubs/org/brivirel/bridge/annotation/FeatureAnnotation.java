// Stand-in for the quick app engine's bridge: names a feature and its actions.
package org.brivirel.bridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeatureAnnotation {
    String name();

    ActionAnnotation[] actions();
}
