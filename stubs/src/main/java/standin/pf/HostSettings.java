// Part of the federation server stand-in (see FederationServer); not the real product. The host's keys, client key
// pairs and directories, read from the config, and the JWKS of its public keys.
package standin.pf;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500PrivateCredential;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.sourceid.saml20.domain.BearerAccessTokenMgmtPluginInstance;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * Config keys (all optional): {@code "keys": {"keystore": "a.p12", "password": "..."}} (each RSA key entry a signing
 * key, its alias the key id, the first the current one; without it one key is made at start),
 * {@code "jwksPath": "/jwks"} (where the public keys are served), {@code "keyPairs": {"<alias>": {"keystore": ...,
 * "password": ...}}} (client TLS key pairs), {@code "dataDirectory"} and {@code "configDirectory"} (default: the
 * working directory). The JWKS also holds the public keys of the JWT access token managers, for the servers that
 * receive their tokens.
 */
public final class HostSettings {

    private static final List<RsaJsonWebKey> KEYS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, X500PrivateCredential> KEY_PAIRS = new LinkedHashMap<>();
    private static String dataDirectory = ".";
    private static String configDirectory = ".";
    private static String jwksPath;

    private HostSettings() { }

    static synchronized void apply(JsonNode config) throws Exception {
        KEYS.clear();
        JsonNode keys = config.path("keys");
        if (keys.has("keystore")) {
            KeyStore store = load(keys);
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    RsaJsonWebKey key = (RsaJsonWebKey) PublicJsonWebKey.Factory.newPublicJwk(
                            store.getCertificate(alias).getPublicKey());
                    key.setPrivateKey((PrivateKey) store.getKey(alias, keys.path("password").asText().toCharArray()));
                    key.setKeyId(alias);
                    KEYS.add(key);
                }
            }
        } else {
            RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
            key.setKeyId("server-key-" + System.currentTimeMillis());
            KEYS.add(key);
        }
        config.path("keyPairs").fields().forEachRemaining(pair -> {
            try {
                KeyStore store = load(pair.getValue());
                String alias = store.aliases().nextElement();
                KEY_PAIRS.put(pair.getKey(), new X500PrivateCredential((X509Certificate) store.getCertificate(alias),
                        (PrivateKey) store.getKey(alias, pair.getValue().path("password").asText().toCharArray()), alias));
            } catch (Exception e) {
                throw new IllegalArgumentException("Key pair " + pair.getKey() + ": " + e, e);
            }
        });
        dataDirectory = config.path("dataDirectory").asText(".");
        configDirectory = config.path("configDirectory").asText(".");
        jwksPath = config.path("jwksPath").asText(null);
    }

    private static KeyStore load(JsonNode keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(keystore.path("keystore").asText()))) {
            store.load(in, keystore.path("password").asText().toCharArray());
        }
        return store;
    }

    /** Serves the admin actions and the public keys as a JWKS at the configured path. */
    static void mount(ServletContextHandler context) {
        context.addServlet(new ServletHolder(new AdminActions()), "/admin/actions/*");
        if (jwksPath == null) {
            return;
        }
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                List<JsonWebKey> published = new ArrayList<>();
                for (BearerAccessTokenMgmtPluginInstance manager : MgmtFactory.getBearerAccessTokenMgmtPluginMgr().getInstances()) {
                    if (manager.getPlugin() instanceof JwtAccessTokenManager) {
                        published.add(((JwtAccessTokenManager) manager.getPlugin()).getPublicJwk());
                    }
                }
                for (RsaJsonWebKey key : KEYS) {
                    try {
                        published.add(PublicJsonWebKey.Factory.newPublicJwk(key.toJson()));
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
                resp.setContentType("application/json");
                resp.getWriter().println(new JsonWebKeySet(published).toJson());
            }
        }), jwksPath);
    }

    public static RsaJsonWebKey currentKey() { return KEYS.get(0); }

    public static RsaJsonWebKey key(String keyId) {
        synchronized (KEYS) {
            return KEYS.stream().filter(k -> k.getKeyId().equals(keyId)).findFirst().orElse(null);
        }
    }

    public static X500PrivateCredential keyPair(String alias) { return KEY_PAIRS.get(alias); }

    public static String dataDirectory() { return dataDirectory; }

    public static String configDirectory() { return configDirectory; }
}
