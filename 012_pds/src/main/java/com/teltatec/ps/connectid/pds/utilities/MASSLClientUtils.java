/*
 * Sends a single HTTP or HTTPS request through Apache HttpClient and returns the status code and
 * body text as an HttpResponseObj. The public overloads accept the body as form parameters, a
 * string or a ready entity, and the client credentials as file paths, a CertificateObject or an
 * in-memory KeyStore. Each overload turns its inputs into a StringEntity and a CertificateObject
 * or KeyManager, then hands off to the private thirteen-argument executeHTTP. That method builds a
 * new SSLContext, socket factory and client on every call, picks the trust rule, applies timeouts
 * and an optional proxy, sends the request and reads the response. Unless the caller overrides
 * them, the protocol list is TLSv1.2 and no proxy is used.
 */
package com.teltatec.ps.connectid.pds.utilities;

import com.teltatec.ps.cdr.data.in.pds.utilities.CertificateObject;
import com.unboundid.util.ssl.AggregateTrustManager;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.PEMFileTrustManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Holds only static state, so concurrent callers share nothing but the logger, these constants and
 * whatever pooling manager they pass in.
 */
public final class MASSLClientUtils {

    private static final Log LOGGER = LogFactory.getLog(MASSLClientUtils.class);

    /**
     * Kept in a static field so every call reuses one verifier; only calls that ignore SSL errors
     * replace it.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAMEVERIFIER = SSLConnectionSocketFactory
            .getDefaultHostnameVerifier();
    /**
     * Passed to TrustStoreTrustManager so that the validity dates of server certificates are
     * checked against the truststore.
     */
    private static final boolean EXAMINE_VALIDITY = true;
    /**
     * False means an AggregateTrustManager accepts a server certificate as soon as any one of its
     * wrapped managers accepts it, rather than needing every one of them to accept it.
     */
    private static final boolean AGGREGATE_TRUST_REQUIREALLACCEPT = false;

    /**
     * The private constructor means the class is never instantiated and is used only through its
     * static methods.
     */
    private MASSLClientUtils() {

    }

    /**
     * GET built from a ready CertificateObject, with an optional proxy. The request carries no
     * body of its own.
     */
    public static HttpResponseObj executeGETHTTP(
            final PoolingHttpClientConnectionManager poolingConnManager,
            final String url,
            final Map<String, String> headers,
            final String[] httpsProtocolSupport,
            final CertificateObject certificateObj,
            final boolean ignoreSSLErrors,
            final int requestTimeout,
            final String proxyHost,
            final int proxyPort,
            final String proxyScheme
    ) throws IOException, CertificateException,  UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The empty StringEntity only fills the body parameter. The GET branch of the switch never
        // attaches it to the request.
        return executeHTTP(
                poolingConnManager,
                url,
                "GET",
                headers,
                new StringEntity(""),
                httpsProtocolSupport,
                certificateObj,
                ignoreSSLErrors,
                requestTimeout,
                proxyHost,
                proxyPort,
                proxyScheme
        );
    }



    /**
     * GET with the client keystore, CA file, password and keystore type given as strings, without a pool.
     */
    public static HttpResponseObj executeGETHTTP(
            final String url,
            final Map<String, String> headers,
            final String[] httpsProtocolSupport,
            final String keystoreFileLocation,
            final String keystoreRootCAFileLocation,
            final String keystorePassword,
            final String keystoreType,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // A null pool makes HttpClientBuilder create its own connection manager for this single
        // call.
        return executeGETHTTP(null, url, headers, httpsProtocolSupport, keystoreFileLocation,
                keystoreRootCAFileLocation, keystorePassword, keystoreType, ignoreSSLErrors, requestTimeout);
    }

    /**
     * GET with the client keystore, CA file, password and keystore type given as strings.
     */
    public static HttpResponseObj executeGETHTTP(
            final PoolingHttpClientConnectionManager poolingConnManager,
            final String url,
            final Map<String, String> headers,
            final String[] httpsProtocolSupport,
            final String keystoreFileLocation,
            final String keystoreRootCAFileLocation,
            final String keystorePassword,
            final String keystoreType,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The string settings become a CertificateObject through certificateObject. Passing null,
        // -1 and null for the proxy means no proxy route is set.
        return executeGETHTTP(poolingConnManager, url, headers, httpsProtocolSupport,
                certificateObject(keystoreFileLocation, keystoreRootCAFileLocation, keystorePassword, keystoreType),
                ignoreSSLErrors, requestTimeout, null, -1, null);
    }

    /**
     * Form request with the client keystore, CA file, password and keystore type given as strings, without a pool.
     */
    public static HttpResponseObj executeHTTP(
            final String url,
            final String method,
            final Map<String, String> headers,
            final Map<String, String> params,
            final String[] httpsProtocolSupport,
            final String keystoreFileLocation,
            final String keystoreRootCAFileLocation,
            final String keystorePassword,
            final String keystoreType,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Same as the pooled form overload, with a null pool.
        return executeHTTP(null, url, method, headers, params, httpsProtocolSupport, keystoreFileLocation,
                keystoreRootCAFileLocation, keystorePassword, keystoreType, ignoreSSLErrors, requestTimeout);
    }

    /**
     * Form request with the client keystore, CA file, password and keystore type given as strings.
     */
    public static HttpResponseObj executeHTTP(
            final PoolingHttpClientConnectionManager poolingConnManager,
            final String url,
            final String method,
            final Map<String, String> headers,
            final Map<String, String> params,
            final String[] httpsProtocolSupport,
            final String keystoreFileLocation,
            final String keystoreRootCAFileLocation,
            final String keystorePassword,
            final String keystoreType,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The params map is turned into a form body later by the Map overload that also takes
        // proxy arguments.
        return executeHTTP(poolingConnManager, url, method, headers, params, httpsProtocolSupport,
                certificateObject(keystoreFileLocation, keystoreRootCAFileLocation, keystorePassword, keystoreType),
                ignoreSSLErrors, requestTimeout, null, -1, null);
    }

    /**
     * Form request without a proxy.
     */
    public static HttpResponseObj executeHTTP(
            final PoolingHttpClientConnectionManager poolingConnManager,
            final String url,
            final String method,
            final Map<String, String> headers,
            final Map<String, String> params,
            final String[] httpsProtocolSupport,
            final CertificateObject certificateObj,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Delegates with the proxy arguments null, -1 and null, which skips the proxy branch
        // because proxyHost is null.
        return executeHTTP(poolingConnManager, url, method, headers, params, httpsProtocolSupport, certificateObj,
                ignoreSSLErrors, requestTimeout, null, -1, null);
    }

    /**
     * Request with a string body (none when null), without a pool or a proxy.
     */
    public static HttpResponseObj executeHTTP(
            final String url,
            final String method,
            final Map<String, String> headers,
            final String data,
            final String[] httpsProtocolSupport,
            final CertificateObject certificateObj,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Null data is replaced by an empty string before the StringEntity is built, so a missing
        // body becomes a zero-length one.
        return executeHTTP(null, url, method, headers, data == null ? "" : data, httpsProtocolSupport, certificateObj,
                ignoreSSLErrors, requestTimeout, null, -1, null);
    }

    /**
     * Wraps the string settings in a CertificateObject, keeping the password as a char array. The
     * other three middle arguments are passed as null.
     */
    private static CertificateObject certificateObject(final String keystoreFileLocation,
                                                       final String keystoreRootCAFileLocation,
                                                       final String keystorePassword,
                                                       final String keystoreType) {
        // A null password stays null instead of becoming an empty array, so the keystore is opened
        // with no password.
        return new CertificateObject(keystoreFileLocation, keystoreRootCAFileLocation,
                keystorePassword == null ? null : keystorePassword.toCharArray(), null, null, null, keystoreType);
    }

    /**
     * String-body overload with a proxy. It wraps data in a StringEntity and forwards it
     * unchanged.
     */
    public static HttpResponseObj executeHTTP(
            final PoolingHttpClientConnectionManager poolingConnManager,
            final String url,
            final String method,
            final Map<String, String> headers,
            final String data,
            final String[] httpsProtocolSupport,
            final CertificateObject certificateObj,
            final boolean ignoreSSLErrors,
            final int requestTimeout,
            final String proxyHost,
            final int proxyPort,
            final String proxyScheme
    ) throws IOException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Uses the single-argument StringEntity constructor with no explicit charset, unlike the
        // UTF-8 text overload further down.
        final StringEntity entity = new StringEntity(data);
        return executeHTTP(
                poolingConnManager,
                url,
                method,
                headers,
                entity,
                httpsProtocolSupport,
                certificateObj,
                ignoreSSLErrors,
                requestTimeout,
                proxyHost,
                proxyPort,
                proxyScheme
        );
    }

    /**
     * Form-body overload with a proxy. Each map entry becomes one URL-encoded name=value pair of
     * the request body.
     */
    public static HttpResponseObj executeHTTP
            (
                    final PoolingHttpClientConnectionManager poolingConnManager,
                    final String url,
                    final String method,
                    final Map<String, String> headers,
                    final Map<String, String> params,
                    final String[] httpsProtocolSupport,
                    final CertificateObject certificateObj,
                    final boolean ignoreSSLErrors,
                    final int requestTimeout,
                    final String proxyHost,
                    final int proxyPort,
                    final String proxyScheme
            ) throws IOException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Stays empty when params is null, so the request then carries an empty form body instead
        // of failing.
        final List<NameValuePair> urlParameters = new ArrayList<>();
        if (params != null) {
            // The order of the pairs follows the iteration order of the given map. Only the
            // parameter names are traced, never their values.
            for (final String paramName : params.keySet()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Adding http post param: %s", paramName));
                }
                urlParameters.add(new BasicNameValuePair(paramName, params.get(paramName)));
            }
        }
        // For example, params {a=1, b=x y} gives a body such as a=1&b=x+y, with the order taken
        // from the map.
        final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(urlParameters);
        return executeHTTP(
                poolingConnManager,
                url,
                method,
                headers,
                entity,
                httpsProtocolSupport,
                certificateObj,
                ignoreSSLErrors,
                requestTimeout,
                proxyHost,
                proxyPort,
                proxyScheme
        );
    }

    /**
     * Form request with an optional client keystore held in memory (005).
     */
    public static HttpResponseObj executeHTTP(
            final String url,
            final String method,
            final Map<String, String> headers,
            final Map<String, String> params,
            final String[] httpsProtocolSupport,
            final KeyStore clientKeyStore,
            final String clientKeyStorePassword,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // Same conversion as the proxy form overload, using forEach and with no trace logging.
        final List<NameValuePair> urlParameters = new ArrayList<>();
        if (params != null) {
            params.forEach((name, value) -> urlParameters.add(new BasicNameValuePair(name, value)));
        }
        // Forwards to the private in-memory KeyStore path rather than to the CertificateObject
        // path.
        return executeHTTP(url, method, headers, new UrlEncodedFormEntity(urlParameters), httpsProtocolSupport,
                clientKeyStore, clientKeyStorePassword, ignoreSSLErrors, requestTimeout);
    }

    /**
     * Request with a text body and an optional client keystore held in memory (005).
     */
    public static HttpResponseObj executeHTTP(
            final String url,
            final String method,
            final Map<String, String> headers,
            final String data,
            final String[] httpsProtocolSupport,
            final KeyStore clientKeyStore,
            final String clientKeyStorePassword,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // Encodes the body explicitly as UTF-8, so non-ASCII text is sent as UTF-8 bytes.
        return executeHTTP(url, method, headers, new StringEntity(data, StandardCharsets.UTF_8), httpsProtocolSupport,
                clientKeyStore, clientKeyStorePassword, ignoreSSLErrors, requestTimeout);
    }

    /**
     * Request with a text body and no client certificate (005).
     */
    public static HttpResponseObj executeHTTP(
            final String url,
            final String method,
            final Map<String, String> headers,
            final String data,
            final String[] httpsProtocolSupport,
            final boolean ignoreSSLErrors,
            final int requestTimeout
    ) throws IOException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // Both the keystore and its password are null, so no client key manager is built and no
        // client certificate is offered.
        return executeHTTP(url, method, headers, data, httpsProtocolSupport, null, null, ignoreSSLErrors, requestTimeout);
    }

    /**
     * Turns an in-memory KeyStore into a KeyManager, then calls the core method with a null
     * CertificateObject so that this key manager is the one used.
     */
    private static HttpResponseObj executeHTTP(final String url, final String method, final Map<String, String> headers,
            final StringEntity entity, final String[] httpsProtocolSupport, final KeyStore clientKeyStore,
            final String clientKeyStorePassword, final boolean ignoreSSLErrors, final int requestTimeout)
            throws IOException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // Stays null when there is no client KeyStore, and SSLUtil then builds the context without
        // client credentials.
        KeyManager keyManager = null;
        if (clientKeyStore != null) {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Uses the platform's default key manager algorithm. The password must unlock the
            // private keys in the store, or init throws UnrecoverableKeyException.
            factory.init(clientKeyStore, clientKeyStorePassword == null ? null : clientKeyStorePassword.toCharArray());
            // Only the first key manager that the factory returns is used.
            keyManager = factory.getKeyManagers()[0];
        }
        try {
            // Proxy is disabled with null, -1 and null, and no pool is passed.
            return executeHTTP(null, url, method, headers, entity, httpsProtocolSupport, null, keyManager,
                    ignoreSSLErrors, requestTimeout, null, -1, null);
        } catch (CertificateException e) {
            // The core method can throw CertificateException, but this method does not declare it,
            // so the error is rewrapped as a KeyStoreException with the same cause.
            throw new KeyStoreException(e);
        }
    }

    /**
     * Public entry that takes a ready StringEntity. It passes a null KeyManager, so client
     * credentials can only come from certificateObj.
     */
    public static HttpResponseObj executeHTTP(
            final PoolingHttpClientConnectionManager poolingConnManager,
            final String url,
            final String method,
            final Map<String, String> headers,
            final StringEntity stringEntity,
            final String[] httpsProtocolSupport,
            final CertificateObject certificateObj,
            final boolean ignoreSSLErrors,
            final int requestTimeout,
            final String proxyHost,
            final int proxyPort,
            final String proxyScheme
    ) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        return executeHTTP(poolingConnManager, url, method, headers, stringEntity, httpsProtocolSupport, certificateObj,
                null, ignoreSSLErrors, requestTimeout, proxyHost, proxyPort, proxyScheme);
    }

    /**
     * Core path that every overload reaches. It chooses protocols, a key manager and a trust
     * manager, builds an SSLContext and a client, maps method to a request type, adds the headers
     * and timeouts, executes the request and converts the response.
     */
    private static HttpResponseObj executeHTTP(
            final PoolingHttpClientConnectionManager poolingConnManager,
            final String url,
            final String method,
            final Map<String, String> headers,
            final StringEntity stringEntity,
            final String[] httpsProtocolSupport,
            final CertificateObject certificateObj,
            final KeyManager clientKeyManager,
            final boolean ignoreSSLErrors,
            final int requestTimeout,
            final String proxyHost,
            final int proxyPort,
            final String proxyScheme
    ) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Executing HTTP request with url: %s, method: %s, isIgnoreSSL: %s", url, method,
                    String.valueOf(ignoreSSLErrors)));
        }
        // A null or empty protocol array falls back to TLSv1.2 only. For example, passing new
        // String[0] gives {"TLSv1.2"}.
        String[] supportedProtocols = null;
        if (httpsProtocolSupport != null && httpsProtocolSupport.length > 0) {
            supportedProtocols = httpsProtocolSupport;
        } else {
            supportedProtocols = new String[]{"TLSv1.2"};
        }
        HostnameVerifier hostnameVerifier = DEFAULT_HOSTNAMEVERIFIER;
        // When a keystore file path is also present, the file-based KeyStoreKeyManager below takes
        // precedence over this in-memory key manager.
        KeyManager keystoreKeymanager = clientKeyManager;
        // An empty path counts as missing, so CertificateObject values with "" keep the in-memory
        // or null key manager.
        if (certificateObj != null && certificateObj.getKeystoreFileLocation() != null
                && !certificateObj.getKeystoreFileLocation().isEmpty()) {
            keystoreKeymanager = new KeyStoreKeyManager(certificateObj.getKeystoreFileLocation(),
                    certificateObj.getKeystorePassword(), certificateObj.getKeystoreType(),
                    certificateObj.getKeystoreAlias());
        }

        // Trust rules in order of precedence: ignore SSL errors, then a truststore file, then a
        // PEM root CA file, then the JVM default trust store. Only the first rule that matches is
        // applied.
        TrustManager trustManager = null;
        if (ignoreSSLErrors) {
            // Accepts any server certificate, and the no-op verifier skips host name matching.
            // These are used only when ignoreSSLErrors is true.
            trustManager = new TrustAllTrustManager();
            hostnameVerifier = new NoopHostnameVerifier();
        } else if (certificateObj != null && certificateObj.getTruststoreFileLocation() != null
                && !certificateObj.getTruststoreFileLocation().isEmpty()) {
            // The server is accepted if either the JVM default trust store or the given truststore
            // accepts it. The truststore is opened with the keystore type, so both files must
            // share one format.
            trustManager = new AggregateTrustManager(AGGREGATE_TRUST_REQUIREALLACCEPT,
                    new X509TrustManager[]{JVMDefaultTrustManager.getInstance(),
                            new TrustStoreTrustManager(certificateObj.getTruststoreFileLocation(),
                                    certificateObj.getTruststorePassword(),
                                    certificateObj.getKeystoreType(),
                                    EXAMINE_VALIDITY)});
        } else if (certificateObj != null && certificateObj.getKeystoreRootCAFileLocation() != null
                && !certificateObj.getKeystoreRootCAFileLocation().isEmpty()) {
            // Same combination as above, but the extra trust comes from the CA certificates in the
            // PEM file at the root CA path.
            trustManager = new AggregateTrustManager(AGGREGATE_TRUST_REQUIREALLACCEPT,
                    new X509TrustManager[]{JVMDefaultTrustManager.getInstance(),
                            new PEMFileTrustManager(new File(certificateObj.getKeystoreRootCAFileLocation()))});
        } else {
            trustManager = JVMDefaultTrustManager.getInstance();
        }
        // A null key manager here means the SSL context sends no client certificate.
        SSLUtil sslUtil = new SSLUtil(keystoreKeymanager, trustManager);
        SSLContext sslCtxBuild = null;
        try {
            // Any security failure while building the context, such as a bad keystore password, is
            // raised as a KeyStoreException that keeps the cause.
            sslCtxBuild = sslUtil.createSSLContext();
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Unable to create ssl context", e);
        }

        // Registers plain sockets for http and the TLS factory for https. The registry is stored
        // only as a context attribute for this one execution.
        final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslCtxBuild, supportedProtocols, null,
                        hostnameVerifier)).build();
        HttpClientContext ctx = HttpClientContext.create();
        ctx.setAttribute("http.socket-factory-registry", socketFactoryRegistry);

        // A second factory built with the same settings is given to the builder. When
        // poolingConnManager is null, the builder uses it for the connection manager it creates.
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslCtxBuild, supportedProtocols,
                null, hostnameVerifier);
        HttpClientBuilder cb = HttpClients.custom().setSSLSocketFactory(csf).setConnectionManager(poolingConnManager);
        // A proxy route is set only for a non-empty host. proxyPort and proxyScheme are used as
        // given, and the overloads pass -1 and null when there is no proxy.
        if(proxyHost != null && !proxyHost.isEmpty()) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort, proxyScheme);
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            cb.setRoutePlanner(routePlanner);
        }
        // A new client is built for every call, so settings never carry over between requests
        // except through a shared pooling manager.
        CloseableHttpClient client = cb.build();

        // The same value in milliseconds bounds connecting, waiting between data packets and
        // leasing a pooled connection. In RequestConfig, 0 means no limit.
        RequestConfig requestCfg = RequestConfig.custom()
                .setConnectTimeout(requestTimeout)
                .setSocketTimeout(requestTimeout)
                .setConnectionRequestTimeout(requestTimeout)
                .build();

        HttpRequestBase request;
        // method must not be null. Any value other than PUT, DELETE, PATCH or POST, including GET
        // or a typo, falls to a GET request.
        switch (method.toUpperCase(Locale.getDefault())) {
            case "PUT":
                if(LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("Initiating put request");
                }
                HttpPut putreq = new HttpPut(url);
                putreq.setEntity(stringEntity);
                request = putreq;
                break;
            case "DELETE":
                if(LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("Initiating delete request");
                }
                // DELETE and GET requests carry no body, so the entity is ignored for them.
                request = new HttpDelete(url);
                break;
            case "PATCH":
                HttpPatch patchreq = new HttpPatch(url);
                patchreq.setEntity(stringEntity);
                request = patchreq;
                break;
            case "POST":
                if(LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("Initiating post request");
                }
                HttpPost postreq = new HttpPost(url);
                postreq.setEntity(stringEntity);
                request = postreq;
                break;
            // For example, "get", "HEAD" or "OPTIONS" all become a plain GET to url.
            default:
                request = new HttpGet(url);
                break;
        }
        // Headers are added, not replaced, so a header name that the client also sets itself may
        // be sent twice. Only header names are traced.
        if (headers != null) {
            for (final String headerName : headers.keySet()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Adding http header: %s", headerName));
                }
                request.addHeader(headerName, headers.get(headerName));
            }
        }

        // Without this config the client's default timeouts would apply instead of requestTimeout.
        request.setConfig(requestCfg);

        // The context carries the socket factory registry built above. The execute call throws
        // IOException on connection failures and timeouts.
        final HttpResponse response = client.execute(request, ctx);
        // A null response is passed on as a null result rather than a status object, so callers
        // must check for null.
        if (response == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Response is null for the request");
            }
            return null;
        }
        // case DELETE the body is not read, only consumed so that the pooled connection is released
        if ("delete".equalsIgnoreCase(method)) {
            // Consuming the entity releases its connection to the pool. The result for a DELETE
            // has the real status code and a null body.
            EntityUtils.consume(response.getEntity());
            return new HttpResponseObj(response.getStatusLine().getStatusCode(), null);
        }
        String strResponse = "";
        // A 204 No Content status gives an empty string without reading the entity, which may be
        // absent.
        if (HttpStatus.SC_NO_CONTENT == response.getStatusLine().getStatusCode()) {
            strResponse = "";
        } else {
            // Reads with the platform default charset, since no charset is given to the
            // InputStreamReader. Closing the reader also closes the entity stream, which frees the
            // connection.
            try (final BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()))) {
                final StringBuffer result = new StringBuffer();
                String line = "";
                // readLine drops line terminators, so a body made of the lines "a" and "b" comes
                // back as "ab".
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                strResponse = result.toString();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Response is: " + strResponse);
                }
            }

        }
        // Any status other than 204 and DELETE, including error codes such as 500, is returned
        // with its body text and is not thrown as an exception.
        return new HttpResponseObj(response.getStatusLine().getStatusCode(), strResponse);
    }

}
