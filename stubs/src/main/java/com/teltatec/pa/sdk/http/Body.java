/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http;

import com.teltatec.pa.sdk.policy.AccessException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** A message body: streamed until {@link #read()} brings it into memory. */
public class Body {
    private InputStream stream;
    private byte[] content;

    public Body(InputStream stream) {
        this.stream = stream;
    }

    public Body(byte[] content) {
        this.content = content;
    }

    public boolean isInMemory() {
        return content != null;
    }

    public void read() throws IOException, AccessException {
        if (content == null) {
            try (InputStream in = stream) {
                content = in.readAllBytes();
            }
        }
    }

    /** The content once in memory, else null. */
    public byte[] getContent() {
        return content;
    }

    /** The application/x-www-form-urlencoded parameters of the content in memory. */
    public Map<String, String[]> parseFormParams() {
        Map<String, String[]> params = new LinkedHashMap<>();
        if (content == null || content.length == 0) {
            return params;
        }
        for (String pair : new String(content, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            String[] old = params.getOrDefault(name, new String[0]);
            String[] values = Arrays.copyOf(old, old.length + 1);
            values[old.length] = value;
            params.put(name, values);
        }
        return params;
    }
}
