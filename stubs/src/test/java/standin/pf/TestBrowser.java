/*
 * Sends GETs and form posts to one base URL, replaying the cookies earlier answers set;
 * exampleConfig moves a config onto free ports.
 */
package standin.pf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Test helper: an example config on free ports, and a browser that keeps its cookies as curl's cookie jar does. */
public final class TestBrowser {

    private final HttpClient client = HttpClient.newHttpClient();
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private final String baseUrl;

    public TestBrowser(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The example config with the server on port 0 and its directory (and the data stores' URLs) on a free port. */
    public static ObjectNode exampleConfig(String file) throws Exception {
        ObjectNode config = (ObjectNode) new ObjectMapper().readTree(new File(file));
        config.put("port", 0);
        if (config.has("ldap")) {
            String oldPort = ":" + config.path("ldap").path("port").asText();
            try (ServerSocket socket = new ServerSocket(0)) {
                ((ObjectNode) config.path("ldap")).put("port", socket.getLocalPort());
                for (JsonNode store : config.path("dataStores")) {
                    ((ObjectNode) store).put("url", store.path("url").asText().replace(oldPort, ":" + socket.getLocalPort()));
                }
            }
        }
        return config;
    }

    public String get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(baseUrl + pathAndQuery)).GET());
    }

    public String post(String path, String... nameValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    public boolean hasCookie(String name) {
        return cookies.containsKey(name);
    }

    /** The resume path a page's form posts to. */
    public static String resumePath(String page) {
        Matcher m = Pattern.compile("/as/[^\"/]+/resume").matcher(page);
        return m.find() ? m.group() : null;
    }

    private String send(HttpRequest.Builder request) throws Exception {
        if (!cookies.isEmpty()) {
            request.header("Cookie", cookies.entrySet().stream().map(c -> c.getKey() + "=" + c.getValue())
                    .collect(Collectors.joining("; ")));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Unlike curl's cookie jar, which honours domain, path and Expires, this keeps only name
        // and value, sends every cookie on every request and deletes one only on Max-Age=0 or an
        // empty value.
        for (String setCookie : response.headers().allValues("Set-Cookie")) {
            String[] nameValue = setCookie.split(";")[0].split("=", 2);
            if (setCookie.toLowerCase().contains("max-age=0") || nameValue[1].isEmpty()) {
                cookies.remove(nameValue[0]);
            } else {
                cookies.put(nameValue[0], nameValue[1]);
            }
        }
        return response.body();
    }
}
