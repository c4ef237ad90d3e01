/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a configuration field; the gateway applies {@link #defaultValue()} to a field the configuration leaves out. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UIElement {
    int order();

    ConfigurationType type();

    String label();

    boolean required() default false;

    boolean advanced() default false;

    String defaultValue() default "";

    Class<?> modelAccessor() default Void.class;

    Help help() default @Help;
}
