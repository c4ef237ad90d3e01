/*
 * Stand-in for the access gateway that runs the rules; not the real product. A plain HTTP proxy on localhost: it
 * loads the rules named in its config file, runs them on each request and forwards what they let through to the
 * configured back end.
 */
package standin.pa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltatec.pa.sdk.accessor.tps.OAuthAuthorizationServer;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.HeaderField;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.HttpStatus;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.http.client.HttpClient;
import com.teltatec.pa.sdk.identity.Identity;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.util.TemplateRenderer;
import org.springframework.beans.factory.annotation.Autowired;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Usage: {@code AccessGateway <config.json>}. The config names the port (0 for a free one), the back end the requests
 * go on to, the CA file the gateway trusts for HTTPS, the third-party services by name and base URL, which of them is
 * the OAuth authorization server, and the rules in the order they run:
 * {@code {"port":8101,"backend":"https://localhost:9443/api","caFile":"stubs/config/tls/server-ca.pem",
 * "services":{"oauth":"https://localhost:9443"},"oauthAuthorizationServer":"oauth",
 * "rules":[{"class":"...Rule","configuration":{...}}]}}.
 */
public class AccessGateway {
    public static final ObjectMapper JSON = new ObjectMapper();
    /** Headers the JDK client sets itself; the rest of the request's headers go on to the back end. */
    private static final Set<String> OWN_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade",
            "transfer-encoding");

    private final HttpServer server;
    private final List<AsyncRuleInterceptorBase<Object>> rules = new ArrayList<>();
    private final String backend;
    private final java.net.http.HttpClient client;

    public AccessGateway(JsonNode config) throws Exception {
        SSLContext ssl = trusting(new File(config.path("caFile").asText("stubs/config/tls/server-ca.pem")));
        Map<String, String> services = JSON.convertValue(config.path("services"),
                JSON.getTypeFactory().constructMapType(Map.class, String.class, String.class));
        HttpClient httpClient = new HttpClient(services, ssl);
        TemplateRenderer renderer = new TemplateRenderer();
        ThirdPartyServiceModel authorizationServer = new ThirdPartyServiceModel(config.path("oauthAuthorizationServer").asText());
        for (JsonNode ruleConfig : config.path("rules")) {
            rules.add(load(ruleConfig, httpClient, renderer, authorizationServer));
        }
        backend = config.path("backend").asText();
        client = java.net.http.HttpClient.newBuilder().sslContext(ssl).version(java.net.http.HttpClient.Version.HTTP_1_1).build();
        server = HttpServer.create(new InetSocketAddress("localhost", config.path("port").asInt(0)), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    public static AccessGateway start(JsonNode config) throws Exception {
        AccessGateway gateway = new AccessGateway(config);
        gateway.server.start();
        return gateway;
    }

    public void stop() {
        server.stop(0);
    }

    /** {@code http://localhost:<port>} */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Creates the rule, reads its configuration (the defaults of its configuration fields, then the config's values)
     * into its expected configuration class, injects the authorization server and the gateway's parts, configures it.
     */
    @SuppressWarnings("unchecked")
    private static AsyncRuleInterceptorBase<Object> load(JsonNode ruleConfig, HttpClient httpClient, TemplateRenderer renderer,
                                                         ThirdPartyServiceModel authorizationServer) throws Exception {
        Class<?> type = Class.forName(ruleConfig.path("class").asText());
        Rule rule = type.getAnnotation(Rule.class);
        AsyncRuleInterceptorBase<Object> instance = (AsyncRuleInterceptorBase<Object>) type.getConstructor().newInstance();
        ObjectNode values = JSON.createObjectNode().put("name", rule.type());
        for (ConfigurationField field : instance.getConfigurationFields()) {
            if (!field.getElement().defaultValue().isEmpty()) {
                values.put(field.getName(), field.getElement().defaultValue());
            }
        }
        if (ruleConfig.has("configuration")) {
            values.setAll((ObjectNode) ruleConfig.get("configuration"));
        }
        Object configuration = JSON.treeToValue(values, rule.expectedConfiguration());
        for (java.lang.reflect.Method setter : configuration.getClass().getMethods()) {
            if (setter.isAnnotationPresent(Inject.class) && setter.isAnnotationPresent(OAuthAuthorizationServer.class)) {
                setter.invoke(configuration, authorizationServer);
            }
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Autowired.class)) {
                    field.setAccessible(true);
                    field.set(instance, field.getType() == HttpClient.class ? httpClient : renderer);
                }
            }
        }
        instance.configure(configuration);
        return instance;
    }

    private void handle(HttpExchange http) {
        try {
            Headers headers = new Headers();
            http.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.add(name, value)));
            Request request = new Request(Method.of(http.getRequestMethod()), http.getRequestURI().toString(), headers,
                    new Body(http.getRequestBody()));
            Exchange exchange = new Exchange(request, identity(headers.getAuthorization()));
            for (AsyncRuleInterceptorBase<Object> rule : rules) {
                if (rule.handleRequest(exchange).toCompletableFuture().get() == Outcome.RETURN) {
                    if (exchange.getResponse() == null) {
                        rule.getErrorHandlingCallback().writeErrorResponse(exchange);
                    }
                    answer(http, exchange.getResponse());
                    return;
                }
            }
            exchange.setResponse(forward(request));
            for (int i = rules.size() - 1; i >= 0; i--) {
                rules.get(i).handleResponse(exchange).toCompletableFuture().get();
            }
            answer(http, exchange.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            Headers headers = new Headers();
            headers.setContentType("text/plain");
            answer(http, new Response(new HttpStatus(500, "Internal Server Error"), headers,
                    new Body(("500 Internal Server Error: " + e).getBytes(StandardCharsets.UTF_8))));
        } finally {
            http.close();
        }
    }

    /** The claims of the bearer JWT, as the gateway would hand them on after validating the token; null without one. */
    static Identity identity(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        try {
            // Only the middle (payload) segment is Base64url-decoded into the identity. The
            // signature segment is never checked, and no expiry or issuer test is made. So this
            // stub hands on the claims of any three-part token, not only those of a validated one.
            return parts.length == 3 ? new Identity(JSON.readTree(Base64.getUrlDecoder().decode(parts[1]))) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Response forward(Request request) throws Exception {
        if (!request.getBody().isInMemory()) {
            request.getBody().read();
        }
        byte[] body = request.getBody().getContent();
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(backend + request.getUri()))
                .method(request.getMethod().getName(), HttpRequest.BodyPublishers.ofByteArray(body));
        for (HeaderField field : request.getHeaders().getHeaderFields()) {
            if (!OWN_HEADERS.contains(field.getName().toLowerCase(Locale.ROOT))) {
                builder.header(field.getName(), field.getValue());
            }
        }
        HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        Headers headers = new Headers();
        response.headers().map().forEach((name, values) -> {
            if (!name.startsWith(":") && !OWN_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                values.forEach(value -> headers.add(name, value));
            }
        });
        return new Response(new HttpStatus(response.statusCode(), ""), headers, new Body(response.body()));
    }

    private static void answer(HttpExchange http, Response response) {
        try {
            if (!response.getBody().isInMemory()) {
                response.getBody().read();
            }
            byte[] body = response.getBody().getContent();
            for (HeaderField field : response.getHeaders().getHeaderFields()) {
                http.getResponseHeaders().add(field.getName(), field.getValue());
            }
            http.sendResponseHeaders(response.getStatus().getCode(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                http.getResponseBody().write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** TLS that trusts the certificates of a PEM CA file. */
    static SSLContext trusting(File caFile) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(caFile)) {
            int i = 0;
            for (java.security.cert.Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trusted.setCertificateEntry("ca" + i++, certificate);
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: AccessGateway <config.json>");
            System.exit(2);
        }
        AccessGateway gateway = start(JSON.readTree(new File(args[0])));
        System.out.println("access gateway listening on " + gateway.baseUrl() + ", back end " + gateway.backend);
    }
}
