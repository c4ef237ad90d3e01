/*
 * Stand-in for the remote servers the plug-ins call (OAuth/OpenID providers, the register, the SCIM store,
 * the consent API, a data recipient). It is not any of those products: one HTTPS program on localhost whose
 * roles are plain classes named in its data file, each answering under its own path prefix from state kept
 * in memory and seeded from that file.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: {@code RemoteServers <data.json>}. The data file names the port (0 for a free one), the server's
 * keystore and the roles: {@code {"port":9443,"keystore":"stubs/config/tls/server.p12","password":"changeit",
 * "roles":[{"class":"standin.remote.SomeRole","prefix":"/scim", ...the role's own data...}]}}.
 * The client certificate is asked for, not required; a role that needs mutual TLS checks {@link Call#clientCertificate()}.
 */
public class RemoteServers {
    public static final ObjectMapper JSON = new ObjectMapper();

    private final HttpsServer server;
    private final List<Role> roles = new ArrayList<>();

    public RemoteServers(JsonNode data, File baseDir) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = data.path("password").asText("changeit").toCharArray();
        try (InputStream in = new FileInputStream(resolve(baseDir, data.path("keystore").asText("stubs/config/tls/server.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{new AnyClientCertificate()}, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", data.path("port").asInt(0)), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                javax.net.ssl.SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        for (JsonNode roleData : data.path("roles")) {
            Role role = (Role) Class.forName(roleData.path("class").asText())
                    .getConstructor(JsonNode.class, RemoteServers.class).newInstance(roleData, this);
            String prefix = roleData.path("prefix").asText();
            roles.add(role);
            server.createContext(prefix, exchange -> new Call(exchange, prefix).run(role));
        }
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
    }

    /** Starts the roles named in the data file. */
    public static RemoteServers start(File dataFile) throws Exception {
        RemoteServers servers = new RemoteServers(JSON.readTree(dataFile), new File("."));
        servers.server.start();
        return servers;
    }

    /** Starts the roles named in the data, on the port it names (0: a free one). */
    public static RemoteServers start(JsonNode data) throws Exception {
        RemoteServers servers = new RemoteServers(data, new File("."));
        servers.server.start();
        return servers;
    }

    public void stop() {
        server.stop(0);
    }

    /** {@code https://localhost:<port>} */
    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** The running role of that class, for roles that share state (a token endpoint and the API it guards). */
    public <T extends Role> T role(Class<T> type) {
        for (Role role : roles) {
            if (type.isInstance(role)) {
                return type.cast(role);
            }
        }
        throw new IllegalStateException("no role " + type.getName() + " is configured");
    }

    static File resolve(File baseDir, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(baseDir, path);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: RemoteServers <data.json>");
            System.exit(2);
        }
        RemoteServers servers = start(new File(args[0]));
        System.out.println("remote servers listening on " + servers.baseUrl());
    }

    /** A remote server's part: answers the calls under its prefix. */
    public interface Role {
        void handle(Call call) throws Exception;
    }

    /** Asks for the client's certificate and takes any: the roles that need mutual TLS look at it themselves. */
    private static final class AnyClientCertificate implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
