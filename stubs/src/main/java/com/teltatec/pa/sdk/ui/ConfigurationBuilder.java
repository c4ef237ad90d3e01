/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Builds a configuration form from the {@link UIElement} fields of a configuration class and its superclasses. */
public class ConfigurationBuilder {
    private final List<ConfigurationField> fields = new ArrayList<>();

    public static ConfigurationBuilder from(Class<?> type) {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                UIElement element = field.getAnnotation(UIElement.class);
                if (element != null) {
                    builder.fields.add(new ConfigurationField(field.getName(), element));
                }
            }
        }
        return builder;
    }

    public ConfigurationBuilder addAll(List<ConfigurationField> more) {
        fields.addAll(more);
        return this;
    }

    public List<ConfigurationField> toConfigurationFields() {
        return new ArrayList<>(fields);
    }
}
