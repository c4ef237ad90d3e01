/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.policy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a rule class; the gateway reads its configuration into {@link #expectedConfiguration()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Rule {
    RuleInterceptorCategory category();

    String type();

    String label();

    Class<?> expectedConfiguration();
}
