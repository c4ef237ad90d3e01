/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http;

import java.util.Locale;

/** An HTTP method; {@link #isRequestBodyEmpty()} tells whether its requests carry no body. */
public final class Method {
    public static final Method GET = new Method("GET");
    public static final Method POST = new Method("POST");

    private final String name;

    private Method(String name) {
        this.name = name;
    }

    public static Method of(String name) {
        return new Method(name.toUpperCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    public boolean isRequestBodyEmpty() {
        return !(name.equals("POST") || name.equals("PUT") || name.equals("PATCH"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Method && ((Method) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
