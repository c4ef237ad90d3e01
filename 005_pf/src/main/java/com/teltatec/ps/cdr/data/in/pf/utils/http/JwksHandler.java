package com.teltatec.ps.cdr.data.in.pf.utils.http;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.http.Get;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

public class JwksHandler {

    private final static Log LOGGER = LogFactory.getLog(JwksHandler.class);

    private final static long JWKS_CACHE_DURATION = 3600;

    private final String jwksUrl;
    private final boolean isIgnoreSSL;

    public JwksHandler(final String jwksUrl, final boolean isIgnoreSSL) {
        this.jwksUrl = jwksUrl;
        this.isIgnoreSSL = isIgnoreSSL;
    }

    public VerificationKeyResolver createVerificationKeyResolver() {

        HttpsJwksVerificationKeyResolver resolver = null;

        if (StringUtils.isNotEmpty(this.jwksUrl)) {
            final HttpsJwks httpsJwks = getHttpsJwks(this.jwksUrl);
            resolver = new HttpsJwksVerificationKeyResolver(httpsJwks);
        }

        return resolver;
    }

    private HttpsJwks getHttpsJwks(String jwksEndpoint) {
        final HttpsJwks httpsJwks = new HttpsJwks(jwksEndpoint);
        httpsJwks.setSimpleHttpGet(getSimpleGet());
        httpsJwks.setRetainCacheOnErrorDuration(JWKS_CACHE_DURATION);
        return httpsJwks;
    }

    private Get getSimpleGet() {
        final Get get = new Get();
        if (this.isIgnoreSSL) {
            // Certificate validation is switched off: accept any server certificate
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            try {
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.3");
                sslContext.init(null, trustManagers, null);
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                get.setSslSocketFactory(sslSocketFactory);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                LOGGER.error("Unable to create ssl context", e);
            }
        }

        return get;
    }

}
