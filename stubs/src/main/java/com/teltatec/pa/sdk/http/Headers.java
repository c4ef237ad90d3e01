/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http;

import java.util.ArrayList;
import java.util.List;

/** The header fields of a message, in order; names compare without case. */
public class Headers {
    private final List<HeaderField> fields = new ArrayList<>();

    public List<HeaderField> getHeaderFields() {
        return fields;
    }

    public void add(String name, String value) {
        fields.add(new HeaderField(name, value));
    }

    public boolean contains(String name) {
        return getFirstValue(name) != null;
    }

    public String getFirstValue(String name) {
        for (HeaderField field : fields) {
            if (field.getName().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return null;
    }

    public void removeFields(String name) {
        fields.removeIf(field -> field.getName().equalsIgnoreCase(name));
    }

    public String getAuthorization() {
        return getFirstValue("Authorization");
    }

    public void setAuthorization(String value) {
        set("Authorization", value);
    }

    public void setContentType(String value) {
        set("Content-Type", value);
    }

    private void set(String name, String value) {
        removeFields(name);
        add(name, value);
    }
}
