package com.teltatec.ps.pge.selectors;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses a raw query string into its parameters: split on "&" and the first "=", UTF-8 decoded, in
 * the order they come. A repeated name adds values, a name without "=" has no values, and a null or
 * empty query string gives an empty map.
 */
public final class QueryStringHelper {

    private QueryStringHelper() { }

    public static Map<String, String[]> getQueryParameters(HttpServletRequest request) {
        return getQueryParameters(request.getQueryString());
    }

    public static Map<String, String[]> getQueryParameters(String queryString) {
        final Map<String, String[]> parameters = new LinkedHashMap<>();
        if (queryString == null || queryString.isEmpty()) {
            return parameters;
        }
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int equals = pair.indexOf('=');
            final String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String[] values = parameters.getOrDefault(name, new String[0]);
            if (equals >= 0) {
                values = Arrays.copyOf(values, values.length + 1);
                values[values.length - 1] = URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
            parameters.put(name, values);
        }
        return parameters;
    }
}
