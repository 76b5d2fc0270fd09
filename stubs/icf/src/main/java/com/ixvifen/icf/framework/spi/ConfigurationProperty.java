// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a configuration bean property to the host, on its getter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigurationProperty {
    int order() default -1;

    boolean required() default false;

    boolean confidential() default false;

    boolean sensitiveInfo() default false;

    String displayMessageKey() default "";

    String helpMessageKey() default "";

    String groupMessageKey() default "";

    String regexp() default "";
}
