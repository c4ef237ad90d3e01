// Part of the federation server stand-in (see FederationServer); not the real product. The host's OAuth side
// for the plug-ins: the clients of the config, the registration endpoint around the registration plug-in,
// the authorization-code flow around the policy (grants saved through the access-grant manager), the token,
// introspection and revocation endpoints through the token managers, the reference-id drop-off and pick-up,
// the servlets and filters the config mounts, the settings of ConfigStoreFarm, and the CA the host trusts for
// its outgoing TLS calls.
package standin.pf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.accessgrant.AccessGrantManager;
import com.teltatec.sdk.accessgrant.exception.AccessGrantManagementException;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.AccessTokenRevocable;
import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;
import com.teltatec.sdk.oauth20.IssuedAccessToken;
import com.teltatec.sdk.oauth20.Scope;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClientRegistrationPlugin;
import com.unboundid.util.ssl.AggregateTrustManager;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.PEMFileTrustManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.config.ConfigStoreFarm;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ClientManager;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.oauth20.domain.ParamValues;
import org.sourceid.oauth20.handlers.AccessTokenRequestException;
import org.sourceid.oauth20.token.TokenUtil;
import org.sourceid.oauth20.validate.ClientJwtValidator;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.domain.BearerAccessTokenMgmtPluginInstance;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.util.log.AttributeMap;

public class OAuthHost {

    static final String REGISTRATION_BODY = "com.teltatec.oauth.client.registration.request.body";
    private static final ObjectMapper JSON = new ObjectMapper();

    final JsonNode config;
    private DynamicClientRegistrationPlugin registration;
    private final Map<String, String> references = new ConcurrentHashMap<>();
    /** Code to {client id, redirect_uri, grant guid, refresh token}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();

    /**
     * Config keys: {@code "clients": [{"clientId","secret","name","scopes":[],"grantTypes":[],"redirectUris":[],
     * "jwksUrl","authType","accessTokenManager"}]}, {@code "defaultAccessTokenManager"}, {@code "trustedCa"}
     * (a PEM file), {@code "referenceId": {"username","password","instanceId"}},
     * {@code "servlets"} and {@code "filters"}: {@code [{"class","path","initParams":{}}]}, {@code "requestLogHeader"},
     * {@code "accessGrantManager"} (a class; the in-memory storage by default), {@code "configStores"}
     * ({@code {"<class>": {"NAME": "value"}}}: what {@code ConfigStoreFarm.getConfig(class)} answers) and
     * {@code "grantAttributes"} ({@code {"<grant attribute>": "<policy attribute>"}}).
     */
    OAuthHost(JsonNode config) throws Exception {
        this.config = config;
        config.path("configStores").fields().forEachRemaining(store -> ConfigStoreFarm.setSettings(store.getKey(),
                JSON.convertValue(store.getValue(), new TypeReference<Map<String, String>>() { })));
        MgmtFactory.setAccessGrantManager(!config.has("accessGrantManager") ? new InMemoryAccessGrantManager()
                : (AccessGrantManager) Class.forName(config.path("accessGrantManager").asText()).getDeclaredConstructor().newInstance());
        if (config.has("trustedCa")) {
            SSLContext ssl = new SSLUtil(new AggregateTrustManager(false, JVMDefaultTrustManager.getInstance(),
                    new PEMFileTrustManager(new File(config.path("trustedCa").asText())))).createSSLContext();
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        }
        for (JsonNode c : config.path("clients")) {
            Client client = new Client();
            client.setClientId(c.path("clientId").asText());
            client.setClientSecret(c.path("secret").asText(null));
            client.setName(c.path("name").asText(null));
            client.setJwksUrl(c.path("jwksUrl").asText(null));
            client.setClientAuthenticationType(c.path("authType").asText(null));
            client.setDefaultAccessTokenManagerId(c.path("accessTokenManager").asText(null));
            client.setScopes(texts(c.path("scopes")));
            client.setGrantTypes(new java.util.HashSet<>(texts(c.path("grantTypes"))));
            client.setRedirectUris(texts(c.path("redirectUris")));
            MgmtFactory.getClientManager().addClient(client);
        }
    }

    /** Called for each loaded plug-in instance: the host takes up the kinds it serves. */
    void register(String id, Object plugin, Configuration configuration) {
        if (plugin instanceof BearerAccessTokenManagementPlugin) {
            MgmtFactory.getBearerAccessTokenMgmtPluginMgr().add(new BearerAccessTokenMgmtPluginInstance(id,
                    (BearerAccessTokenManagementPlugin) plugin, configuration));
        }
        if (plugin instanceof DynamicClientRegistrationPlugin) {
            registration = (DynamicClientRegistrationPlugin) plugin;
        }
    }

    /** Mounts the configured servlets and filters, with their init-params, at their paths. */
    void mount(ServletContextHandler context) throws Exception {
        for (JsonNode s : config.path("servlets")) {
            ServletHolder holder = new ServletHolder((HttpServlet) Class.forName(s.path("class").asText())
                    .getDeclaredConstructor().newInstance());
            s.path("initParams").fields().forEachRemaining(p -> holder.setInitParameter(p.getKey(), p.getValue().asText()));
            holder.setInitOrder(1);
            context.addServlet(holder, s.path("path").asText());
        }
        for (JsonNode f : config.path("filters")) {
            FilterHolder holder = new FilterHolder((Filter) Class.forName(f.path("class").asText())
                    .getDeclaredConstructor().newInstance());
            f.path("initParams").fields().forEachRemaining(p -> holder.setInitParameter(p.getKey(), p.getValue().asText()));
            context.addFilter(holder, f.path("path").asText(), EnumSet.of(DispatcherType.REQUEST));
        }
    }

    /** The request log: method, path and the header the config's "requestLogHeader" names, as the host's code sees it. */
    void log(HttpServletRequest req) {
        if (config.has("requestLogHeader")) {
            String name = config.path("requestLogHeader").asText();
            System.out.println("REQUEST " + req.getMethod() + " " + req.getRequestURI() + " " + name + ": " + req.getHeader(name));
        }
    }

    /** Answers the host's own OAuth and reference-id endpoints; false for any other path. */
    boolean handle(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (path.equals("/as/clients.oauth2") || path.startsWith("/as/clients.oauth2/")) {
            clients(path.substring("/as/clients.oauth2".length()).replaceFirst("^/", ""), req, resp);
        } else if (path.equals("/as/token.oauth2") || path.equals("/as/introspect.oauth2") || path.equals("/as/revoke_token.oauth2")) {
            try {
                Client client = authenticate(req);
                if (path.equals("/as/token.oauth2")) {
                    json(resp, 200, token(client, req));
                    return true;
                }
                BearerAccessTokenManagementPlugin manager = MgmtFactory.getBearerAccessTokenMgmtPluginMgr()
                        .getInstance(managerId(client)).getPlugin();
                if (path.equals("/as/introspect.oauth2")) {
                    json(resp, 200, introspect(manager.validateAccessToken(String.valueOf(req.getParameter("token")))));
                } else if (manager instanceof AccessTokenRevocable) {
                    ((AccessTokenRevocable) manager).revokeAccessToken(String.valueOf(req.getParameter("token")));
                }
            } catch (AccessTokenRequestException e) {
                json(resp, e.getErrorCode().equals("invalid_client") ? 401 : 400, error(e.getErrorCode(), e.getMessage()));
            }
        } else if (path.equals("/ext/ref/dropoff") || path.equals("/ext/ref/pickup")) {
            reference(path, req, resp);
        } else {
            return false;
        }
        return true;
    }

    /** The registration endpoint: POST registers, GET, PUT and DELETE /{client_id} read, update and remove. */
    private void clients(String clientId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> in = new HashMap<>();
        in.put(REGISTRATION_BODY, req.getReader().lines().collect(Collectors.joining("\n")));
        ClientManager clients = MgmtFactory.getClientManager();
        try {
            if (clientId.isEmpty() && req.getMethod().equals("POST")) {
                DynamicOAuthClient client = new DynamicOAuthClient();
                client.setClientId(UUID.randomUUID().toString());
                registration.processPlugin(req, resp, client, in);
                if (clients.getClient(client.getClientId()) != null) {
                    json(resp, 400, error("invalid_client_metadata", "client_id already in use"));
                    return;
                }
                clients.addClient(client);
                json(resp, 201, metadata(client));
                return;
            }
            if (!(clients.getClient(clientId) instanceof DynamicOAuthClient)) {
                json(resp, 401, error("invalid_token", "No registered client " + clientId));
                return;
            }
            DynamicOAuthClient existing = (DynamicOAuthClient) clients.getClient(clientId);
            DynamicOAuthClient client = existing.copy();
            switch (req.getMethod()) {
                case "GET":
                    registration.processPluginGet(req, resp, client, in);
                    json(resp, 200, metadata(client));
                    break;
                case "PUT":
                    registration.processPluginUpdate(req, resp, client, existing, in);
                    clients.addClient(client);
                    json(resp, 200, metadata(client));
                    break;
                case "DELETE":
                    registration.processPluginDelete(req, resp, client, in);
                    clients.deleteClient(clientId);
                    resp.setStatus(204);
                    break;
                default:
                    json(resp, 405, error("invalid_request", "Method not allowed"));
            }
        } catch (ClientRegistrationException e) {
            json(resp, e.getStatus().getStatusCode(), error(e.getErrorCode().name(), e.getMessage()));
        }
    }

    /** The client's registration metadata as the registration endpoint answers it. */
    private static Map<String, Object> metadata(DynamicOAuthClient client) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("client_id", client.getClientId());
        m.put("client_name", client.getName());
        m.put("redirect_uris", client.getRedirectUris());
        m.put("grant_types", client.getGrantTypes());
        m.put("response_types", client.getRestrictedResponseTypes());
        m.put("scope", String.join(" ", client.getScopes()));
        m.put("token_endpoint_auth_method", client.getClientAuthenticationType());
        m.put("token_endpoint_auth_signing_alg", client.getTokenEndpointAuthSigningAlgorithm());
        m.put("jwks_uri", client.getJwksUrl());
        m.put("request_object_signing_alg", client.getRequestObjectSigningAlgorithm());
        m.put("id_token_signed_response_alg", client.getIdTokenSigningAlgorithm());
        m.put("id_token_encrypted_response_alg", client.getIdTokenEncryptionAlgorithm());
        m.put("id_token_encrypted_response_enc", client.getIdTokenContentEncryptionAlgorithm());
        m.put("authorization_signed_response_alg", client.getAuthorizationResponseSigningAlgorithm());
        m.put("software_statement", client.getSoftwareStatement());
        for (Map.Entry<String, ParamValues> p : client.getExtendedParams().entrySet()) {
            List<String> values = p.getValue().getElements();
            m.putIfAbsent(p.getKey(), values.size() == 1 ? values.get(0) : values);
        }
        m.values().removeIf(v -> v == null);
        return m;
    }

    /** The client by its secret (Basic or form) or its client_assertion. */
    Client authenticate(HttpServletRequest req) throws AccessTokenRequestException {
        String id = req.getParameter("client_id");
        String secret = req.getParameter("client_secret");
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            // The decoded pair is used exactly as sent, with no form-decoding of the id and
            // secret. OAuth's Basic client authentication form-encodes both before Base64, so a
            // real server would decode a '+' or a '%' escape. Here those characters reach the
            // client lookup and the secret comparison unchanged.
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            id = pair[0];
            secret = pair.length > 1 ? pair[1] : null;
        }
        Client client = null;
        if (secret != null) {
            client = MgmtFactory.getClientManager().getClient(id);
            client = client != null && secret.equals(client.getClientSecret()) ? client : null;
        } else if (req.getParameter("client_assertion") != null) {
            client = new ClientJwtValidator().getValidClient(req);
        }
        if (client == null) {
            throw new AccessTokenRequestException("invalid_client", "Client authentication failed");
        }
        return client;
    }

    /** The token endpoint's answer for the authenticated client. */
    Map<String, Object> token(Client client, HttpServletRequest req) throws AccessTokenRequestException {
        String grantType = String.valueOf(req.getParameter("grant_type"));
        if (!client.getGrantTypes().isEmpty() && !client.getGrantTypes().contains(grantType)) {
            throw new AccessTokenRequestException("unauthorized_client", "Grant type not allowed: " + grantType);
        }
        if (grantType.equals("authorization_code") || grantType.equals("refresh_token")) {
            return grant(client, grantType, req);
        }
        if (!grantType.equals("client_credentials")) {
            throw new AccessTokenRequestException("unsupported_grant_type", grantType);
        }
        String scope = req.getParameter("scope") == null ? String.join(" ", client.getScopes()) : req.getParameter("scope");
        for (String s : scope.split(" ")) {
            if (!client.getScopes().contains(s)) {
                throw new AccessTokenRequestException("invalid_scope", "Scope not allowed: " + s);
            }
        }
        return issue(client, new HashMap<>(), new Scope(scope.split(" ")), null);
    }

    /**
     * After a successful policy run for an authorization request ({@code response_type=code}, a known client and one
     * of its redirect URIs): saves the grant through the access-grant manager (the policy's attributes as its
     * authentication context, the configured "grantAttributes" as its attributes) and redirects with a code.
     * False when the request is not such an OAuth request.
     */
    boolean authorizationCode(Object trackedParameters, String subject, Map<String, Object> attributes,
            HttpServletResponse resp) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Collection<String>> p = trackedParameters == null ? Map.of() : (Map<String, Collection<String>>) trackedParameters;
        Client client = MgmtFactory.getClientManager().getClient(first(p, "client_id"));
        String redirect = first(p, "redirect_uri");
        if (client == null || redirect == null || !"code".equals(first(p, "response_type"))) {
            return false;
        }
        if (!client.getRedirectUris().contains(redirect)) {
            json(resp, 400, error("invalid_request", "redirect_uri is not registered"));
            return true;
        }
        AttributeMap context = new AttributeMap();
        attributes.forEach((name, value) -> {
            if (value != null) {
                context.put(name, value instanceof AttributeValue ? (AttributeValue) value : new AttributeValue(value));
            }
        });
        AttributeMap extended = new AttributeMap();
        config.path("grantAttributes").fields().forEachRemaining(a -> {
            if (context.containsKey(a.getValue().asText())) {
                extended.put(a.getKey(), context.get(a.getValue().asText()));
            }
        });
        String refreshToken = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        AccessGrant grant = new AccessGrant(TokenUtil.digestToken(refreshToken), null, subject, "authorization_code",
                new Scope(String.valueOf(first(p, "scope")).split(" ")), client.getClientId(), now, now, null, "");
        String query;
        try {
            MgmtFactory.getAccessGrantManager().saveGrant(grant, new AccessGrantAttributesHolder(extended, context));
            String code = UUID.randomUUID().toString();
            // An issued code stays in this in-memory map until it is exchanged, with no lifetime,
            // and it is gone after a restart. A real authorization server lets a code expire
            // shortly after it is issued.
            codes.put(code, new String[]{client.getClientId(), redirect, grant.getGuid(), refreshToken});
            query = "code=" + code;
        } catch (AccessGrantManagementException e) {
            query = "error=access_denied&error_description=" + URLEncoder.encode(e.getMessage(), StandardCharsets.UTF_8);
        }
        String state = first(p, "state");
        resp.sendRedirect(redirect + (redirect.contains("?") ? "&" : "?") + query
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
        return true;
    }

    /** The code exchange and the refresh, which rotates the grant's refresh token through the access-grant manager. */
    private Map<String, Object> grant(Client client, String grantType, HttpServletRequest req) throws AccessTokenRequestException {
        AccessGrantManager grants = MgmtFactory.getAccessGrantManager();
        AccessGrant grant;
        String refreshToken;
        if (grantType.equals("authorization_code")) {
            String[] code = codes.remove(String.valueOf(req.getParameter("code")));
            if (code == null || !code[0].equals(client.getClientId()) || !code[1].equals(req.getParameter("redirect_uri"))) {
                throw new AccessTokenRequestException("invalid_grant", "Unknown code, or another client's or redirect_uri's");
            }
            grant = grants.getByGuid(code[2]);
            refreshToken = code[3];
        } else {
            grant = grants.getByRefreshToken(String.valueOf(req.getParameter("refresh_token")));
            if (grant == null || !grant.getClientId().equals(client.getClientId())) {
                throw new AccessTokenRequestException("invalid_grant", "Unknown refresh token");
            }
            refreshToken = UUID.randomUUID().toString();
            grant.setHashedRefreshTokenValue(TokenUtil.digestToken(refreshToken));
            grants.updateRefreshToken(grant);
        }
        if (grant == null) {
            throw new AccessTokenRequestException("invalid_grant", "The grant is gone");
        }
        AccessGrantAttributesHolder holder = grants.getGrantAttributes(grant.getGuid());
        Map<String, AttributeValue> attributes = new HashMap<>(holder == null ? Map.of() : holder.getAuthnContextAttrs());
        attributes.put("sub", new AttributeValue(grant.getUniqueUserIdentifer()));
        Map<String, Object> answer = issue(client, attributes, grant.getScope(), grant);
        answer.put("refresh_token", refreshToken);
        return answer;
    }

    /** The introspection answer for the token as its manager sees it. */
    private static Map<String, Object> introspect(AccessToken token) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("active", token != null);
        if (token != null) {
            token.getAttributes().forEach((name, value) -> answer.put(name, value.getValue()));
            answer.put("client_id", token.getClientId());
            answer.put("scope", token.getScope());
            answer.put("exp", token.getExpiresAt() / 1000);
            answer.put("token_type", "Bearer");
        }
        return answer;
    }

    private String managerId(Client client) {
        return client.getDefaultAccessTokenManagerId() != null ? client.getDefaultAccessTokenManagerId()
                : config.path("defaultAccessTokenManager").asText();
    }

    private static String first(Map<String, Collection<String>> parameters, String name) {
        Collection<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    /** Issues an access token through the client's token manager (or the default one). */
    Map<String, Object> issue(Client client, Map<String, AttributeValue> attributes, Scope scope, AccessGrant grant) {
        IssuedAccessToken token = MgmtFactory.getBearerAccessTokenMgmtPluginMgr().issueAccessToken(managerId(client), attributes,
                scope, client, grant);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token.getTokenValue());
        answer.put("token_type", token.getTokenType());
        answer.put("expires_in", (token.getExpiresAt() - System.currentTimeMillis()) / 1000);
        answer.put("scope", scope.getScopeStr());
        return answer;
    }

    /** Drop-off stores the posted JSON and answers its REF; pick-up answers it once. Both check the agent's headers. */
    private void reference(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JsonNode agent = config.path("referenceId");
        if (!agent.path("username").asText().equals(req.getHeader("ping.uname"))
                || !agent.path("password").asText().equals(req.getHeader("ping.pwd"))
                || !agent.path("instanceId").asText().equals(req.getHeader("ping.instanceId"))) {
            json(resp, 401, error("invalid_client", "Unknown user name, password or instance"));
        } else if (path.endsWith("dropoff") && req.getMethod().equals("POST")) {
            String ref = UUID.randomUUID().toString().replace("-", "");
            // A dropped-off body stays in memory until it is picked up, with no timeout, and it is
            // gone after a restart. On the real drop-off service an unclaimed reference times out.
            references.put(ref, req.getReader().lines().collect(Collectors.joining("\n")));
            json(resp, 200, Map.of("REF", ref));
        } else if (path.endsWith("pickup") && req.getParameter("REF") != null && references.containsKey(req.getParameter("REF"))) {
            resp.setContentType("application/json");
            resp.getWriter().print(references.remove(req.getParameter("REF")));
        } else {
            json(resp, 404, error("invalid_request", "Unknown reference"));
        }
    }

    static Map<String, String> error(String error, String description) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return body;
    }

    static void json(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.getWriter().print(JSON.writeValueAsString(body));
    }

    private static List<String> texts(JsonNode array) {
        List<String> texts = new ArrayList<>();
        array.forEach(v -> texts.add(v.asText()));
        return texts;
    }
}
