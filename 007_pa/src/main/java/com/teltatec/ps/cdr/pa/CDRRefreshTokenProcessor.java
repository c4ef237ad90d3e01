/*
 * Rewrites OAuth traffic at the gateway so that clients hold an encrypted wrapper JWT instead of
 * the real refresh token. On the way in, handleRequest looks for a refresh_token or token form
 * parameter sent to the token, introspection or revocation path. It decrypts that parameter with
 * the configured key and swaps in the real token, which is stored as the wrapper's subject, while
 * keeping the wrapper as a *_old parameter. On the way out, a token response has its refresh token
 * replaced by a freshly built wrapper, and an active introspection response is rebuilt from the
 * *_old wrapper's retained claims plus the response fields. Both phases share only the
 * configuration and the parsing helpers at the end of the class.
 */
package com.teltatec.ps.cdr.pa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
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

	private static final Logger LOG = LoggerFactory.getLogger(CDRRefreshTokenProcessor.class);

	/**
	 * Used only to build the error handling callback.
	 */
	@Autowired
	private TemplateRenderer renderer;

	/**
	 * The field list is built from the configuration class itself, so adding a field there changes
	 * the UI without touching this method.
	 */
	public List<ConfigurationField> getConfigurationFields() {
		return ConfigurationBuilder
				.from(CDRRefreshTokenProcessorConfiguration.class)
				.toConfigurationFields();
	}

	@Override
	public ErrorHandlingCallback getErrorHandlingCallback() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Error Writer was queried.");
		}
		// Each query builds a fresh callback from the injected renderer and the error policy in
		// the current configuration.
		return new RuleInterceptorErrorHandlingCallback(renderer, getConfiguration().errorHandlerPolicyConfig);
	}

	@Override
	public CompletionStage<Outcome> handleRequest(final Exchange exchange) {

		Request req = exchange.getRequest();

		// Prefix matching, so paths with query strings or sub-paths also match; revocation is
		// handled here but ignored in handleResponse.
		if (req.getUri().startsWith(getConfiguration().getIntrospectionEndpoint()) ||
			req.getUri().startsWith(getConfiguration().getRevocationEndpoint()) ||
			req.getUri().startsWith(getConfiguration().getTokenEndpoint())) {

			// A streamed body must be read into memory before getContent returns bytes. A failed
			// read is only logged, and the null check below then lets the request through
			// unchanged.
			if (!req.getBody().isInMemory()) {
				try {
					req.getBody().read();
				} catch (IOException | AccessException e) {
					LOG.error("handleRequest :: " + e.getMessage());
				}
			}

			Body requestBody = req.getBody();

			if (requestBody != null && requestBody.getContent() != null) {
				String bodyContent = new String(requestBody.getContent());
				Map<String, String> postParameters = getPostParameters(bodyContent);

				if (postParameters.containsKey("refresh_token") ||
					postParameters.containsKey("token")) {

					// When both parameters are present, refresh_token wins.
					String refreshTokenClaim = (postParameters.containsKey("refresh_token") ? "refresh_token" : "token");

					String refreshToken = postParameters.get(refreshTokenClaim);

					JwtClaims refreshTokenClaims = null;

					try {
						refreshTokenClaims = getJWTClaims(refreshToken);
					} catch (JoseException | InvalidJwtException e) {
						LOG.error("handleRequest :: " + e.getMessage());
					}

					// A token that cannot be decrypted or parsed is forwarded as sent, so plain
					// tokens still reach the backend.
					if (refreshTokenClaims == null) {
						return CompletableFuture.completedFuture(Outcome.CONTINUE);
					}

					String actualRefreshToken = null;
					try {
						actualRefreshToken = refreshTokenClaims.getSubject();
					} catch (MalformedClaimException e) {
						LOG.error("handleRequest :: " + e.getMessage());
					}

					if (StringUtils.isEmpty(actualRefreshToken)) {
						return CompletableFuture.completedFuture(Outcome.CONTINUE);
					}

					// Example: "grant_type=refresh_token&refresh_token=W" becomes
					// "grant_type=refresh_token&refresh_token_old=W&refresh_token=R", where R is
					// the wrapper's subject. The old value stays in the body so that the response
					// phase can read it back.
					String newContent = bodyContent.replace(refreshTokenClaim + "=", refreshTokenClaim + "_old=") +
							String.format("&%s=%s", refreshTokenClaim, actualRefreshToken);

					req.setBodyContent(newContent.getBytes());
				}
			}
		}
		// The request is never rejected; every path continues to the backend.
		return CompletableFuture.completedFuture(Outcome.CONTINUE);
	}

	@Override
	public CompletionStage<Void> handleResponse(final Exchange exchange) {
		Request req = exchange.getRequest();

		if (!req.getUri().startsWith(getConfiguration().getIntrospectionEndpoint()) &&
			!req.getUri().startsWith(getConfiguration().getTokenEndpoint())) {
			// allOf() with no arguments is an already completed future and serves as the "nothing
			// to do" result.
			return CompletableFuture.allOf();
		}
		Response resp = exchange.getResponse();
		if (resp == null) {
			return CompletableFuture.allOf();
		}
		if (!resp.getBody().isInMemory()) {
			try {
				resp.getBody().read();
			} catch (IOException | AccessException e) {
				LOG.error("handleResponse :: " + e.getMessage());
			}
		}
		Body responseBody = resp.getBody();

		if (responseBody == null || responseBody.getContent() == null) {
			return CompletableFuture.allOf();
		}

		String bodyContent = new String(responseBody.getContent());

		Map<String, JsonNode> responseMap = getResponseMap(bodyContent);

		// The token path is tested first, so if one configured path is a prefix of the other,
		// token handling wins.
		if (req.getUri().startsWith(getConfiguration().getTokenEndpoint())) {
			return handleResponseGenerateRefreshToken(resp, bodyContent, responseMap);
		}
		else if (req.getUri().startsWith(getConfiguration().getIntrospectionEndpoint())) {
			return handleResponseEnrichIntrospectionResult(req, resp, responseMap);
		}
		return CompletableFuture.allOf();
	}

	private CompletionStage<Void> handleResponseEnrichIntrospectionResult(Request req, Response resp, Map<String, JsonNode> responseMap) {

		// Inactive or malformed introspection results are returned unchanged.
		if (responseMap.containsKey("active")) {
			if (responseMap.get("active").asBoolean()) {

				// This re-reads the request body as rewritten by handleRequest, which is where the
				// token_old parameter comes from.
				if (!req.getBody().isInMemory()) {
					try {
						req.getBody().read();
					} catch (IOException | AccessException e) {
						LOG.error("handleResponseEnrichIntrospectionResult :: " + e.getMessage());
					}
				}

				Body requestBody = req.getBody();

				if (requestBody == null || requestBody.getContent() == null) {
					return CompletableFuture.allOf();
				}

				String bodyContent = new String(requestBody.getContent());
				Map<String, String> postParameters = getPostParameters(bodyContent);
				JwtClaims refreshTokenClaims = null;
				try {
					// Only a request that sent a "token" parameter gets token_old; a
					// refresh_token_old parameter is not looked at here.
					refreshTokenClaims = postParameters.containsKey("token_old") ? getJWTClaims(postParameters.get("token_old")) : null;
				} catch (JoseException | InvalidJwtException e) {
					LOG.error("handleResponseEnrichIntrospectionResult :: " + e.getMessage());
				}

				if (refreshTokenClaims == null) {
					return CompletableFuture.allOf();
				}

				JwtClaims claims = new JwtClaims();

				List<String> responseClaims = getConfiguration().getRetainAttributeList();

				// Retained wrapper claims go in first so that a response field with the same name
				// overwrites them in the next loop.
				for (String responseClaim : responseClaims) {
					if (refreshTokenClaims.hasClaim(responseClaim)) {
						claims.setClaim(responseClaim, refreshTokenClaims.getClaimValue(responseClaim));
					}
				}

				// Booleans and numbers are copied as Java primitives so that they are written back
				// as JSON primitives rather than node objects.
				for (String responseKey : responseMap.keySet()) {
					if (responseMap.get(responseKey).isBoolean()) {
						claims.setClaim(responseKey, responseMap.get(responseKey).asBoolean());
					}
					else if (responseMap.get(responseKey).isInt()) {
						claims.setClaim(responseKey, responseMap.get(responseKey).asInt());
					}
					else if (responseMap.get(responseKey).isDouble()) {
						claims.setClaim(responseKey, responseMap.get(responseKey).asDouble());
					}
					else if (responseMap.get(responseKey).isLong()) {
						claims.setClaim(responseKey, responseMap.get(responseKey).asLong());
					}
					else {
						claims.setClaim(responseKey, responseMap.get(responseKey));
					}
				}

				resp.setBodyContent(claims.toJson().getBytes());
			}
		}
		return CompletableFuture.allOf();
	}

	private CompletionStage<Void> handleResponseGenerateRefreshToken(Response resp, String bodyContent, Map<String, JsonNode> responseMap) {
		// Error responses without an access token pass through untouched.
		if (!responseMap.containsKey("access_token")) {
			return CompletableFuture.allOf();
		}

		String atTokenJWT = responseMap.get("access_token").asText();

		Map<String, JsonNode> atTokenMap = getJWTContent(atTokenJWT);

		String newBodyStr = bodyContent;

		if (responseMap.containsKey("refresh_token")) {
			String refreshToken = responseMap.get("refresh_token").asText();
			String newRefreshToken = null;
			try {
				newRefreshToken = generateNewRefreshToken(refreshToken, atTokenMap);
			} catch (JoseException e) {
				LOG.debug("handleResponseGenerateRefreshToken :: Could not generate new Refresh Token", e);
			}

			// This is a plain text replacement of every occurrence of the backend refresh token in
			// the JSON body.
			newBodyStr = bodyContent.replace(refreshToken, newRefreshToken);
		}

		JwtClaims newResponse = null;
		try {
			// JwtClaims.parse is used here only as a JSON object parser for the rewritten body.
			newResponse = JwtClaims.parse(newBodyStr);
		} catch (InvalidJwtException e) {
			LOG.error("handleResponseGenerateRefreshToken :: Could not parse response - expected a JSON", e);
		}

		if (newResponse == null) {
			return CompletableFuture.allOf();
		}

		List<String> responseClaims = getConfiguration().getRetainAttributeList();

		// Example: with retain list ["sub","exp"] and access token payload {"sub":"u1","exp":123},
		// the response gains "sub":"u1" and "exp":"123"; asText turns numbers into strings here.
		for (String responseClaim : responseClaims) {
			if (atTokenMap.containsKey(responseClaim)) {
				newResponse.setClaim(responseClaim, atTokenMap.get(responseClaim).asText());
			}
		}

		resp.setBodyContent(newResponse.toJson().getBytes());
		return CompletableFuture.allOf();
	}

	private JwtClaims getJWTClaims(String refreshToken) throws JoseException, InvalidJwtException {
		// Wrappers are decrypted with the single encryptionKey, unlike access tokens, which use
		// the access token key set.
		String jwtClaimStr = JwtUtils.decryptJwt(refreshToken, getConfiguration().encryptionKey);
		return JwtClaims.parse(jwtClaimStr);
	}

	/**
	 * Builds the wrapper from the access token payload (despite the parameter name), keeping
	 * retained claims with numbers numeric, then stamps issuer and issue time.
	 */
	private String generateNewRefreshToken(String refreshToken, Map<String, JsonNode> idTokenMap) throws JoseException {
		JwtClaims claims = new JwtClaims();

		for (String idTokenClaim : getConfiguration().retainAttributeList) {
			if (idTokenMap.containsKey(idTokenClaim)) {
				if (idTokenMap.get(idTokenClaim).isNumber()) {
					claims.setClaim(idTokenClaim, idTokenMap.get(idTokenClaim).numberValue());
				} else {
					claims.setClaim(idTokenClaim, idTokenMap.get(idTokenClaim).asText());
				}
			}
		}
		claims.setIssuer(getConfiguration().getIssuer());
		claims.setIssuedAtToNow();
		// The backend refresh token is carried as the subject; handleRequest reads it back from
		// there.
		claims.setSubject(refreshToken);

		return JwtUtils.encryptJwt(claims, getConfiguration().encryptionKey);
	}

	/**
	 * The decrypted value is taken as a compact JWT "header.payload.signature"; only the base64url
	 * payload segment is decoded into a field map.
	 */
	private Map<String, JsonNode> getJWTContent(String incomingJwt) {
		String jwt = JwtUtils.decryptJwt(incomingJwt, getConfiguration().getAccessTokenEncryptionKeys());

		String[] jWTSplit = jwt.split("\\.");
		String jWTBodyEncoded = jWTSplit[1];
		String jWTContentStr = new String(Base64.getUrlDecoder().decode(jWTBodyEncoded));
		return getResponseMap(jWTContentStr);
	}

	/**
	 * Returns an empty map for null input, unparsable JSON or a non-object top level, so callers
	 * only need containsKey checks.
	 */
	private static Map<String, JsonNode> getResponseMap(String bodyStr) {
		Map<String, JsonNode> returnMap = new ConcurrentHashMap<>();

		if ( bodyStr == null ){
			return returnMap;
		}

		ObjectMapper mapper = new ObjectMapper();
		JsonNode resultObject = null;
		try {
			resultObject = mapper.readTree(bodyStr);
		} catch (IOException e) {
			LOG.error("getResponseMap :: " + e.getMessage());
		}

		if (resultObject == null) {
			return returnMap;
		}

		Iterator<Map.Entry<String, JsonNode>> jsonFields = resultObject.fields();

		while (jsonFields != null && jsonFields.hasNext()) {
			final Map.Entry<String, JsonNode> currentField = jsonFields.next();
			returnMap.put(currentField.getKey(), currentField.getValue());
		}

		return returnMap;
	}

	/**
	 * Values are not URL-decoded, and any pair that does not split into exactly two parts is
	 * dropped. Example: "a=1&b=&c=x=y" yields only {a=1}. With a duplicate key, the last pair
	 * wins.
	 */
	private static Map<String, String> getPostParameters(String content) {
		String[] contentSplit = content.split("\\&");
		Map<String, String> returnMap = new ConcurrentHashMap<>();
		for (String splitItem : contentSplit) {
			String[] splitValue = splitItem.split("=");
			if (splitValue.length == Constants.TWO) {
				returnMap.put(splitValue[0], splitValue[1]);
			}
		}
		return returnMap;
	}
}
