// Stand-in for the federation server host; not the real product. It loads the plug-ins named in a JSON
// config by class name, configures them through their descriptors and calls them as the host would.
package standin.pf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.sdk.AuthenticationSelector;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.domain.LdapDataSource;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.adapter.Handler;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

public class FederationServer {

    public static final String IN = "com.teltatec.adapter.input.parameter.";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Object> instances = new LinkedHashMap<>();
    private final Map<String, String> subjectAttributes = new HashMap<>();
    private final Map<String, List<String>> policies = new LinkedHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private InMemoryDirectoryServer directory;
    private Server jetty;
    private OAuthHost oauth;

    /** One authorization request going through its policy. */
    private static final class Transaction {
        final String id = UUID.randomUUID().toString().replace("-", "");
        List<String> steps;
        int step;
        String subject;
        final Map<String, Object> attributes = new LinkedHashMap<>();
        final Map<String, Object> fixedParameters = new HashMap<>();
    }

    public static void main(String[] args) throws Exception {
        FederationServer server = start(JSON.readTree(new File(args[0])));
        System.out.println("Federation server stand-in at " + server.baseUrl());
        server.jetty.join();
    }

    public static FederationServer start(JsonNode config) throws Exception {
        FederationServer server = new FederationServer();
        server.oauth = new OAuthHost(config);
        server.startDirectory(config.path("ldap"));
        HostSettings.apply(config);
        for (JsonNode store : config.path("dataStores")) {
            MgmtFactory.getDataSourceManager().add(new LdapDataSource(store.path("id").asText(),
                    store.path("url").asText(), store.path("bindDn").asText(), store.path("password").asText()));
        }
        // Serving first: a plug-in's configure may call servers that fetch this host's JWKS.
        server.startJetty(config.path("port").asInt(0));
        try {
            for (JsonNode instance : config.path("instances")) {
                server.load(instance);
            }
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        config.path("policies").fields().forEachRemaining(p -> {
            List<String> steps = new ArrayList<>();
            p.getValue().forEach(s -> steps.add(s.asText()));
            server.policies.put(p.getKey(), steps);
        });
        return server;
    }

    public String baseUrl() {
        return "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        jetty.stop();
        if (directory != null) {
            directory.shutDown(true);
        }
    }

    private void startDirectory(JsonNode ldap) throws Exception {
        if (ldap.isMissingNode()) {
            return;
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ldap.path("baseDn").asText());
        config.addAdditionalBindCredentials(ldap.path("bindDn").asText(), ldap.path("password").asText());
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getLoopbackAddress(),
                ldap.path("port").asInt(0), null));
        directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, ldap.path("ldif").asText());
        directory.startListening();
    }

    /** Creates the plug-in by class name, builds its Configuration through its descriptor and configures it. */
    private void load(JsonNode instance) throws Exception {
        String id = instance.path("id").asText();
        Object plugin = Class.forName(instance.path("class").asText()).getDeclaredConstructor().newInstance();
        PluginDescriptor descriptor = null;
        for (var method : plugin.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && PluginDescriptor.class.isAssignableFrom(method.getReturnType())) {
                descriptor = (PluginDescriptor) method.invoke(plugin);
            }
        }
        GuiConfigDescriptor gui = descriptor == null ? new GuiConfigDescriptor(id) : descriptor.getGuiConfigDescriptor();
        List<String> errors = new ArrayList<>();
        Map<String, Field> fields = fields(gui.getFields(), instance.path("fields"), errors);
        Map<String, Table> tables = new HashMap<>();
        for (TableDescriptor table : gui.getTables()) {
            List<Row> rows = new ArrayList<>();
            for (JsonNode row : instance.path("tables").path(table.getName())) {
                rows.add(new Row(fields(table.getColumns(), row, errors)));
            }
            tables.put(table.getName(), new Table(rows));
        }
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Instance " + id + ": " + String.join("; ", errors));
        }
        Configuration configuration = new Configuration(fields, tables);
        for (ConfigurationValidator validator : gui.getValidators()) {
            validator.validate(configuration);
        }
        plugin.getClass().getMethod("configure", Configuration.class).invoke(plugin, configuration);
        instances.put(id, plugin);
        oauth.register(id, plugin, configuration);
        AdminActions.register(id, gui, configuration);
        if (instance.has("subject")) {
            subjectAttributes.put(id, instance.path("subject").asText());
        }
    }

    /** The given values, each described field's default where none is given, every validator run. */
    private static Map<String, Field> fields(List<FieldDescriptor> descriptors, JsonNode values, List<String> errors) {
        Map<String, Field> fields = new HashMap<>();
        values.fields().forEachRemaining(v -> fields.put(v.getKey(),
                new Field(v.getKey(), v.getValue().isValueNode() ? v.getValue().asText() : v.getValue().toString())));
        for (FieldDescriptor descriptor : descriptors) {
            String name = descriptor.getName();
            Field field = fields.computeIfAbsent(name, n -> new Field(n, descriptor.getDefaultValue()));
            for (FieldValidator validator : descriptor.getValidators()) {
                String error = validator.validate(field);
                if (error != null) {
                    errors.add("'" + name + "' " + error);
                }
            }
        }
        return fields;
    }

    private void startJetty(int port) throws Exception {
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("localhost");
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                dispatch(req, resp);
            }
        }), "/*");
        oauth.mount(context);
        HostSettings.mount(context);
        jetty.setHandler(context);
        jetty.start();
    }

    private void dispatch(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        oauth.log(req);
        try {
            if (path.equals("/as/authorization.oauth2")) {
                authorize(req, resp);
            } else if (path.matches("/as/[^/]+/resume")) {
                Transaction tx = transactions.get(path.split("/")[2]);
                if (tx == null) {
                    error(req, resp, 404, "No such transaction");
                } else {
                    run(tx, req, resp);
                }
            } else if (path.startsWith("/ext/") && HandlerRegistry.getHandler(path.substring(4)) != null) {
                Handler handler = HandlerRegistry.getHandler(path.substring(4));
                handler.handle(req, resp);
            } else if (oauth.handle(path, req, resp)) {
                return;
            } else {
                error(req, resp, 404, "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(req, resp, 500, e.toString());
        }
    }

    private void authorize(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String policy = req.getParameter("policy");
        List<String> steps = policy != null ? policies.get(policy) : policies.values().stream().findFirst().orElse(null);
        if (steps == null) {
            error(req, resp, 400, "No such policy: " + policy);
            return;
        }
        Transaction tx = new Transaction();
        tx.steps = steps;
        tx.subject = req.getParameter("userid");
        Map<String, Collection<String>> tracked = new LinkedHashMap<>();
        req.getParameterMap().forEach((name, values) -> tracked.put(name, List.of(values)));
        tx.fixedParameters.put("com.teltatec.adapter.tracked.http.request.params", tracked);
        tx.fixedParameters.put(IN + "oauth.client.id", req.getParameter("client_id"));
        tx.fixedParameters.put(IN + "oauth.scope", req.getParameter("scope"));
        if (req.getParameter("request") != null) {
            tx.fixedParameters.put(IN + "signed.request.claims", new JwtConsumerBuilder().setSkipAllValidators()
                    .setDisableRequireSignature().setSkipSignatureVerification().build()
                    .processToClaims(req.getParameter("request")).getClaimsMap());
        }
        tx.fixedParameters.values().removeIf(v -> v == null);
        transactions.put(tx.id, tx);
        run(tx, req, resp);
    }

    /** Runs the policy from the transaction's current step until a step waits for the browser, fails or all succeed. */
    private void run(Transaction tx, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        TrackedResponse out = new TrackedResponse(resp);
        String resumePath = "/as/" + tx.id + "/resume";
        if (AuthnApiHost.refused(req, out, resumePath)) {
            return;
        }
        while (tx.step < tx.steps.size()) {
            String id = tx.steps.get(tx.step);
            Map<String, Object> in = new HashMap<>(tx.fixedParameters);
            if (tx.subject != null) {
                in.put(IN + "userid", tx.subject);
                in.put(IN + "userid.authenticated", Boolean.TRUE);
            }
            in.put(IN + "resume.path", resumePath);
            in.put(IN + "chained.attributes", new HashMap<>(tx.attributes));
            in.put(IN + "current.server.base.url", req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort());
            Object plugin = instances.get(id);
            if (plugin instanceof AuthenticationSelector) {
                ((AuthenticationSelector) plugin).selectContext(req, out, new HashMap<>(), in, resumePath);
            } else {
                AuthnAdapterResponse answer = ((IdpAuthenticationAdapterV2) plugin).lookupAuthN(req, out, in);
                if (answer.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS) {
                    return;
                }
                if (answer.getAuthnStatus() != AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
                    finish(tx, out, "FAILURE", answer.getErrorMessage());
                    return;
                }
                if (answer.getAttributeMap() != null) {
                    tx.attributes.putAll(answer.getAttributeMap());
                    Object subject = answer.getAttributeMap().get(subjectAttributes.get(id));
                    tx.subject = subject == null ? tx.subject : subject.toString();
                }
            }
            tx.step++;
        }
        finish(tx, out, "SUCCESS", null);
    }

    /** Ends the transaction; a step that wrote its own page keeps it, otherwise the answer is JSON. */
    private void finish(Transaction tx, TrackedResponse out, String status, String error) throws IOException {
        transactions.remove(tx.id);
        if (out.written || "SUCCESS".equals(status) && oauth.authorizationCode(
                tx.fixedParameters.get("com.teltatec.adapter.tracked.http.request.params"), tx.subject, tx.attributes, out)) {
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("subject", tx.subject);
        answer.put("attributes", tx.attributes);
        if (error != null) {
            answer.put("error", error);
        }
        out.setContentType("application/json");
        out.getWriter().println(JSON.writeValueAsString(answer));
    }

    private static void error(HttpServletRequest req, HttpServletResponse resp, int status, String message) {
        try {
            resp.setStatus(status);
            TemplateRendererUtil.render(req, resp, "http.error.page.template.html", Map.of("message", message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Tells whether a plug-in has written its own answer. */
    private static final class TrackedResponse extends HttpServletResponseWrapper {
        boolean written;

        TrackedResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            written = true;
            return super.getWriter();
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            written = true;
            return super.getOutputStream();
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            written = true;
            super.sendRedirect(location);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            written = true;
            super.sendError(sc, msg);
        }
    }
}
