/*
 * Wraps upstream refresh tokens in locally encrypted JWTs and unwraps them again when clients send
 * them back. On a token-endpoint response, handleResponseGenerateRefreshToken builds a token whose
 * subject is the upstream refresh token and whose other claims are retained attributes from the
 * decrypted access token, encrypts it with encryptionKey and swaps it into the body. When a client
 * later posts refresh_token or token to the token, introspection or revocation endpoint,
 * handleRequest decrypts it, renames the original parameter with an _old suffix and appends the
 * recovered subject so the upstream sees its own token. For introspection, handleResponse reads
 * that token_old parameter back to merge retained claims into an active result; for revocation,
 * handleRequest copies cdr_arrangement_id and scope into request headers.
 */
package com.teltatec.ps.cdr.pa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.HeaderField;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AccessException;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.RuleInterceptorCategory;
import com.teltatec.pa.sdk.policy.error.RuleInterceptorErrorHandlingCallback;
import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.util.TemplateRenderer;
import com.teltatec.ps.cdr.pa.utils.JwtUtils;

import java.io.IOException;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Rule(
        category = RuleInterceptorCategory.Processing,
        type = "CDRRefreshTokenProcessor",
        label = "CDR AU - Refresh Token Processor",
        expectedConfiguration = CDRRefreshTokenProcessorConfiguration.class
)
public class CDRRefreshTokenProcessor extends AsyncRuleInterceptorBase<CDRRefreshTokenProcessorConfiguration> {
    private final static Logger LOG = LoggerFactory.getLogger(CDRRefreshTokenProcessor.class);

    @Autowired
    private TemplateRenderer renderer;

    @Override
    public List<ConfigurationField> getConfigurationFields() {
        return ConfigurationBuilder.from(CDRRefreshTokenProcessorConfiguration.class)
                .toConfigurationFields();
    }

    @Override
    public ErrorHandlingCallback getErrorHandlingCallback() {
        LOG.debug("Error Writer was queried.");
        return new RuleInterceptorErrorHandlingCallback(renderer, this.getConfiguration().errorHandlerPolicyConfig);
    }

    /**
     * Unwraps a posted refresh token so the upstream receives the value it issued; every return is
     * CONTINUE, so a token that cannot be read leaves the request unchanged rather than rejected.
     */
    @Override
    public CompletionStage<Outcome> handleRequest(Exchange exchange) {
        Request req = exchange.getRequest();
        // Only URIs starting with one of the three configured endpoint prefixes are inspected;
        // prefix matching means the endpoint followed by a query string still matches.
        if (!req.getUri().startsWith(this.getConfiguration().getIntrospectionEndpoint())
                && !req.getUri().startsWith(this.getConfiguration().getRevocationEndpoint())
                && !req.getUri().startsWith(this.getConfiguration().getTokenEndpoint())) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        // A streamed body is pulled into memory so getContent returns its bytes; a read failure is
        // only logged, and the null-content check below decides whether to go on.
        if (!req.getBody().isInMemory())
            try {
                req.getBody().read();
            } catch (IOException | AccessException e) {
                LOG.error("handleRequest :: {} " + e.getMessage(), e);
            }

        Body requestBody = req.getBody();
        LOG.debug("handleRequest :: requestBody {}", requestBody);

        if (requestBody == null || requestBody.getContent() == null)
            return CompletableFuture.completedFuture(Outcome.CONTINUE);

        // The bytes are decoded with the platform default charset.
        String bodyContent = new String(requestBody.getContent());
        LOG.debug("handleRequest :: bodyContent length {}", bodyContent.length());
        Map<String, String> postParameters = getPostParameters(bodyContent);

        if (!postParameters.containsKey("refresh_token")
                && !postParameters.containsKey("token"))
            return CompletableFuture.completedFuture(Outcome.CONTINUE);

        // When both parameters are present refresh_token wins, so refresh_token=a&token=b
        // processes a.
        String tokenClaimName = postParameters.containsKey("refresh_token") ? "refresh_token" : "token";
        LOG.debug("handleRequest :: tokenClaimName {}", tokenClaimName);

        String theJwt = postParameters.get(tokenClaimName);
        JwtClaims jwtClaims = null;
        boolean refreshToken = false;
        // Three cases: a refresh_token parameter is always decrypted as a wrapped refresh token; a
        // token parameter on the introspection or revocation endpoint is tried as a refresh token,
        // then as an access token; a token parameter on the token endpoint is read as an access
        // token. refreshToken is set only after a successful refresh-token parse, and any failure
        // leaves jwtClaims null.
        try {
            if ("refresh_token".equals(tokenClaimName)) {
                LOG.debug("handleRequest :: refresh_token");
                jwtClaims = getJWTClaimsRefreshToken(theJwt);
                refreshToken = true;
            } else {
                LOG.debug("handleRequest :: token");
                if (req.getUri().startsWith(this.getConfiguration().getIntrospectionEndpoint())
                        || req.getUri().startsWith(this.getConfiguration().getRevocationEndpoint())) {
                    LOG.debug("handleRequest :: introspection or revocation endpoint");
                    // Only an InvalidJwtException triggers the access-token fallback; a
                    // JoseException here goes to the outer catch with jwtClaims still null.
                    try {
                        LOG.debug("handleRequest :: trying to decrypt as refresh token");
                        jwtClaims = getJWTClaimsRefreshToken(theJwt);
                        refreshToken = true;
                    } catch (InvalidJwtException e1) {
                        // Not a refresh token, fall back to access token
                        LOG.debug("handleRequest :: {}", e1.getMessage());
                        LOG.debug("handleRequest :: trying with decrypt as access token");
                        try {
                            jwtClaims = getJWTClaimsAccessToken(theJwt);
                        } catch (InvalidJwtException e2) {
                            LOG.error("handleRequest :: {}", e2.getMessage(), e2);
                        }
                    }
                } else {
                    jwtClaims = getJWTClaimsAccessToken(theJwt);
                }
            }
        } catch (JoseException | InvalidJwtException e) {
            LOG.error("handleRequest :: {}", e.getMessage(), e);
        }
        // Revocation requests get cdr_arrangement_id and scope headers whenever the token, of
        // either kind, yielded claims; each header is added only when its claim exists.
        if (req.getUri().startsWith(this.getConfiguration().getRevocationEndpoint()) && jwtClaims != null) {
            LOG.debug("handleRequest :: revocation endpoint, attempting to set header fields");
            // Map cdr_arrangement_id and scope into request headers
            String cdrArrangementIdValue = jwtClaims.getClaimValueAsString("cdr_arrangement_id");
            if (cdrArrangementIdValue != null) {
                LOG.debug("handleRequest :: setting cdr_arrangement_id");
                req.getHeaders().add("cdr_arrangement_id", cdrArrangementIdValue);
            }
            String scopeValue = jwtClaims.getClaimValueAsString("scope");
            if (scopeValue != null) {
                LOG.debug("handleRequest :: setting scope");
                req.getHeaders().add("scope", scopeValue);
            }
        }
        List<HeaderField> headerFieldList = req.getHeaders().getHeaderFields();
        headerFieldList.forEach(header -> LOG.debug("handleRequest :: headers {}", header));
        // Access tokens are never rewritten; only a body holding a wrapped refresh token changes.
        if (!refreshToken)
            return CompletableFuture.completedFuture(Outcome.CONTINUE);

        String actualToken = null;
        try {
            // jwtClaims is non-null here because refreshToken is set only after a successful
            // parse; its subject is the upstream refresh token stored by generateNewRefreshToken.
            actualToken = jwtClaims.getSubject();
        } catch (MalformedClaimException e) {
            LOG.error("handleRequest :: {}", e.getMessage(), e);
        }
        // An empty or unreadable subject leaves the body as posted.
        if (StringUtils.isEmpty(actualToken))
            return CompletableFuture.completedFuture(Outcome.CONTINUE);

        // The original is renamed and the recovered value appended, e.g.
        // grant_type=refresh_token&refresh_token=W becomes
        // grant_type=refresh_token&refresh_token_old=W&refresh_token=U, with U the subject of W;
        // replace renames every occurrence of the name followed by '='.
        String newContent = bodyContent.replace(tokenClaimName + "=", tokenClaimName + "_old=")
                + String.format("&%s=%s", tokenClaimName, actualToken);
        req.setBodyContent(newContent.getBytes());
        return CompletableFuture.completedFuture(Outcome.CONTINUE);
    }

    /**
     * Post-processes responses from the token and introspection endpoints only; revocation
     * responses pass through. Every path returns an already completed future, since
     * CompletableFuture.allOf with no arguments completes at once.
     */
    @Override
    public CompletionStage<Void> handleResponse(Exchange exchange) {
        Request req = exchange.getRequest();
        if (!req.getUri().startsWith(this.getConfiguration().getIntrospectionEndpoint())
                && !req.getUri().startsWith(this.getConfiguration().getTokenEndpoint())) {
            return CompletableFuture.allOf();
        }

        Response resp = exchange.getResponse();
        if (resp == null)
            return CompletableFuture.allOf();

        if (!resp.getBody().isInMemory())
            try {
                resp.getBody().read();
            } catch (IOException | AccessException e) {
                LOG.error("handleResponse :: " + e.getMessage());
            }

        Body responseBody = resp.getBody();
        if (responseBody == null || responseBody.getContent() == null)
            return CompletableFuture.allOf();

        String bodyContent = new String(responseBody.getContent());
        // The body becomes a map of its top-level JSON fields, empty when it is not a JSON object.
        Map<String, JsonNode> responseMap = getResponseMap(bodyContent);

        // The token endpoint is tested first, so a URI matching both configured prefixes takes the
        // refresh-token path.
        if (req.getUri().startsWith(this.getConfiguration().getTokenEndpoint()))
            return handleResponseGenerateRefreshToken(resp, bodyContent, responseMap);
        else if (req.getUri().startsWith(this.getConfiguration().getIntrospectionEndpoint()))
            return handleResponseEnrichIntrospectionResult(req, resp, responseMap);

        return CompletableFuture.allOf();
    }

    /**
     * Rebuilds an active introspection result so it also carries the retained attributes stored
     * inside the wrapped refresh token.
     */
    private CompletionStage<Void> handleResponseEnrichIntrospectionResult(Request req, Response resp,
            Map<String, JsonNode> responseMap) {
        // Results where active is missing or not true are returned untouched.
        if (!responseMap.containsKey("active") || !responseMap.get("active").asBoolean()) {
            return CompletableFuture.allOf();
        }

        if (!req.getBody().isInMemory())
            try {
                req.getBody().read();
            } catch (IOException | AccessException e) {
                LOG.error("handleResponseEnrichIntrospectionResult :: " + e.getMessage());
            }

        Body requestBody = req.getBody();
        if (requestBody == null || requestBody.getContent() == null)
            return CompletableFuture.allOf();

        String bodyContent = new String(requestBody.getContent());
        Map<String, String> postParameters = getPostParameters(bodyContent);

        JwtClaims refreshTokenClaims = null;
        try {
            // token_old exists only when handleRequest unwrapped a refresh token on this request;
            // without it the token was not a wrapped refresh token and the response is left alone.
            refreshTokenClaims = postParameters.containsKey("token_old") ? getJWTClaimsRefreshToken(postParameters.get("token_old")) : null;
        } catch (JoseException | InvalidJwtException e) {
            LOG.error("handleResponseEnrichIntrospectionResult :: " + e.getMessage());
        }

        if (refreshTokenClaims == null) {
            return CompletableFuture.allOf();
        }

        // Retained claims are copied first and upstream fields afterwards, so a name present in
        // both keeps the upstream value.
        JwtClaims claims = new JwtClaims();

        for (String responseClaim : this.getConfiguration().getRetainAttributeList()) {
            if (refreshTokenClaims.hasClaim(responseClaim))
                claims.setClaim(responseClaim, refreshTokenClaims.getClaimValue(responseClaim));
        }
        for (String responseKey : responseMap.keySet()) {
            // Node types map to Java values so the JSON keeps booleans and numbers; isInt is
            // tested before isLong, so 1700000000 becomes an Integer while 3000000000, beyond the
            // int range, becomes a Long. Strings, arrays and objects go through
            // ObjectMapper.convertValue into plain Java objects.
            if (responseMap.get(responseKey).isBoolean()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asBoolean());
            } else if (responseMap.get(responseKey).isInt()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asInt());
            } else if (responseMap.get(responseKey).isDouble()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asDouble());
            } else if (responseMap.get(responseKey).isLong()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asLong());
            } else {
                claims.setClaim(responseKey, new ObjectMapper().convertValue(responseMap.get(responseKey), Object.class));
            }
        }

        resp.setBodyContent(claims.toJson().getBytes());
        return CompletableFuture.allOf();
    }

    /**
     * Swaps the upstream refresh token in a token response for a wrapped one and copies retained
     * attributes from the access token to the top level of the response.
     */
    private CompletionStage<Void> handleResponseGenerateRefreshToken(Response resp, String bodyContent,
            Map<String, JsonNode> responseMap) {
        if (!responseMap.containsKey("access_token"))
            return CompletableFuture.allOf();

        String atTokenJWT = responseMap.get("access_token").asText();
        // The access token is decrypted and its payload read as JSON; these claims feed both the
        // new refresh token and the response.
        Map<String, JsonNode> atTokenMap = getJWTContent(atTokenJWT);

        String newBodyStr = bodyContent;
        // A response without refresh_token keeps its body text but still receives the retained
        // attributes below.
        if (responseMap.containsKey("refresh_token")) {
            String refreshToken = responseMap.get("refresh_token").asText();
            String newRefreshToken = null;
            try {
                newRefreshToken = generateNewRefreshToken(refreshToken, atTokenMap);
            } catch (JoseException e) {
                LOG.debug("handleResponseGenerateRefreshToken :: Could not generate new Refresh Token",
                        e);
            }

            newBodyStr = bodyContent.replace(refreshToken, newRefreshToken);
        }

        JwtClaims newResponse = null;
        try {
            // JwtClaims.parse serves as a JSON object parser for the whole response; a body that
            // is not a JSON object leaves the response unchanged.
            newResponse = JwtClaims.parse(newBodyStr);
        } catch (InvalidJwtException e) {
            LOG.error("handleResponseGenerateRefreshToken :: Could not parse response - expected a JSON",
                    e);
        }
        if (newResponse == null)
            return CompletableFuture.allOf();

        // Each retained attribute found in the access token is written as text, overwriting a
        // response field of that name; a numeric claim 5 becomes the string "5".
        for (String responseClaim : this.getConfiguration().getRetainAttributeList()) {
            if (atTokenMap.containsKey(responseClaim)) {
                newResponse.setClaim(responseClaim, atTokenMap.get(responseClaim).asText());
            }
        }

        resp.setBodyContent(newResponse.toJson().getBytes());
        return CompletableFuture.allOf();
    }

    /**
     * Wrapped refresh tokens use the single encryptionKey, the same key generateNewRefreshToken
     * encrypts with, and the plaintext is parsed directly as claims JSON.
     */
    private JwtClaims getJWTClaimsRefreshToken(String jwt) throws JoseException, InvalidJwtException {
        String jwtClaimStr = JwtUtils.decryptJwt(jwt, this.getConfiguration().getEncryptionKey());
        LOG.debug("getJWTClaims :: refresh token decrypted");
        return JwtClaims.parse(jwtClaimStr);
    }

    /**
     * Access tokens use the separate access-token keys and carry a signed JWT inside, so only its
     * payload is parsed.
     */
    private JwtClaims getJWTClaimsAccessToken(String jwt) throws JoseException, InvalidJwtException {
        String jwtContentStr = getJWTContentStr(jwt);
        return JwtClaims.parse(jwtContentStr);
    }

    /**
     * The new token holds the retained attributes from the access token, numbers kept numeric and
     * everything else as text, plus the configured issuer, issued-at set to now, and the upstream
     * refresh token as subject, which handleRequest later reads back.
     */
    private String generateNewRefreshToken(String refreshToken, Map<String, JsonNode> idTokenMap) throws JoseException {
        JwtClaims claims = new JwtClaims();
        for (String idTokenClaim : this.getConfiguration().retainAttributeList) {
            if (idTokenMap.containsKey(idTokenClaim)) {
                if (idTokenMap.get(idTokenClaim).isNumber())
                    claims.setClaim(idTokenClaim, idTokenMap.get(idTokenClaim).numberValue());
                else
                    claims.setClaim(idTokenClaim, idTokenMap.get(idTokenClaim).asText());
            }
        }
        claims.setIssuer(this.getConfiguration().getIssuer());
        claims.setIssuedAtToNow();
        claims.setSubject(refreshToken);
        return JwtUtils.encryptJwt(claims, this.getConfiguration().encryptionKey);
    }

    private Map<String, JsonNode> getJWTContent(String incomingJwt) {
        String jWTContentStr = getJWTContentStr(incomingJwt);
        return getResponseMap(jWTContentStr);
    }

    /**
     * Decrypts with the access-token keys, then base64url-decodes the middle segment; for
     * header.payload.signature only payload is decoded.
     */
    private String getJWTContentStr(String incomingJwt) {
        String jwtDecrypted = JwtUtils.decryptJwt(incomingJwt, this.getConfiguration().getAccessTokenEncryptionKeys());

        String[] jWTSplit = jwtDecrypted.split("\\.");
        String jWTBodyEncoded = jWTSplit[1];

        return new String(Base64.getUrlDecoder().decode(jWTBodyEncoded));
    }

    /**
     * Only top-level fields are collected; null input, unparsable JSON or a non-object such as an
     * array give an empty map.
     */
    private static Map<String, JsonNode> getResponseMap(String bodyStr) {
        Map<String, JsonNode> returnMap = new ConcurrentHashMap<String, JsonNode>();
        if (bodyStr == null)
            return returnMap;

        ObjectMapper mapper = new ObjectMapper();
        JsonNode resultObject = null;
        try {
            resultObject = mapper.readTree(bodyStr);
        } catch (IOException e) {
            LOG.error("getResponseMap :: " + e.getMessage());
        }

        if (resultObject == null)
            return returnMap;

        Iterator<Map.Entry<String, JsonNode>> jsonFields = resultObject.fields();
        while ((jsonFields != null) && (jsonFields.hasNext())) {
            Map.Entry<String, JsonNode> currentField = jsonFields.next();
            returnMap.put(currentField.getKey(), currentField.getValue());
        }
        return returnMap;
    }

    /**
     * Splits a form-encoded body on '&' and each item on '=', without URL-decoding; an item is
     * kept only when it splits into exactly Constants.TWO pieces, and a repeated name keeps its
     * last value.
     */
    private static Map<String, String> getPostParameters(String content) {
        String[] contentSplit = content.split("\\&");
        Map<String, String> returnMap = new ConcurrentHashMap<String, String>();
        for (String splitItem : contentSplit) {
            String[] splitValue = splitItem.split("=");
            if (splitValue.length == Constants.TWO)
                returnMap.put(splitValue[0], splitValue[1]);
        }
        return returnMap;
    }
}
