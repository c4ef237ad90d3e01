/*
 * Builds and checks signed JWTs with jose4j. createRequestJWT stamps fresh timing and id claims
 * onto the given claims and signs them with PS256. verifySoftwareStatement resolves keys from a
 * JWKS URL and validates a JWT's signature, algorithm and expiry, plus its issuer and audience
 * when those are given. JwksHandler instances are cached per JWKS URL in a static map shared by
 * all callers.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

import com.teltatec.ps.cdr.data.in.pf.utils.http.JwksHandler;

import java.security.PrivateKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;

public final class DCRRequestCreator
{
	/**
	 * computeIfAbsent creates one handler per URL. That handler keeps the isIgnoreSSL value from
	 * the first call for its URL, and the shown code never removes an entry.
	 */
	private static Map<String, JwksHandler> jwksHandlers = new ConcurrentHashMap<>(); 
	
	private DCRRequestCreator()
	{
	}
	
	public static String createRequestJWT(JwtClaims requestClaims, String keyId, PrivateKey privateKey) throws JoseException
	{
		JsonWebSignature jws = new JsonWebSignature();
		
		// Modifies the caller's claims, overwriting any existing exp, jti, iat and nbf. Expiry is
		// 2 minutes ahead and not-before is 2 minutes back, which gives roughly a 4-minute
		// validity window.
		requestClaims.setExpirationTimeMinutesInTheFuture(2);
		requestClaims.setGeneratedJwtId();
		requestClaims.setIssuedAtToNow();
		requestClaims.setNotBeforeMinutesInThePast(2);
		String payload = requestClaims.toJson();
		jws.setPayload(payload);
		jws.setKey(privateKey);		
		// The kid header is added only for a non-empty key id.
		if (!StringUtils.isEmpty(keyId))
		{
			jws.setKeyIdHeaderValue(keyId);
		}
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_PSS_USING_SHA256);

		return jws.getCompactSerialization();
	}
	
	public static String createRequestJWT(String payload, String keyId, PrivateKey privateKey) throws JoseException, InvalidJwtException
	{
		// Invalid JSON claims raise InvalidJwtException before any signing.
		JwtClaims jwtClaims = JwtClaims.parse(payload);
		return createRequestJWT(jwtClaims, keyId, privateKey);
	}	
	
	public static JwtClaims verifySoftwareStatement(String jwt, String jwksUrl, String issuer, String audience, boolean isIgnoreSSL) throws DCRConfigException
	{
       AlgorithmConstraints signatureConstraint = getSignatureConstraint();
        

        // Reuses the cached handler, so repeated checks against the same data holder share one
        // JwksHandler.
        JwksHandler jwksHandler = jwksHandlers.computeIfAbsent(jwksUrl, url -> new JwksHandler(url, isIgnoreSSL));
        
        try
        {
        	// create verification key resolver from jwks url
            VerificationKeyResolver resolver = jwksHandler.createVerificationKeyResolver();

            // validate software statement (generic check)
            JwtConsumer jwtConsumer = validateSoftwareStatement(resolver, signatureConstraint, issuer, audience);
            
            // Verifies the signature with a resolved key, then checks the expiry, algorithm,
            // audience and issuer rules set in validateSoftwareStatement.
            JwtContext jwtContext = jwtConsumer.process(jwt);
            return jwtContext.getJwtClaims();
        }
        catch (InvalidJwtException e)
        {
            // Any signature or claim failure reaches callers only as DCRConfigException.
            throw new DCRConfigException("Failed verifying software statement", e);
        }
        

	}
	
	private static JwtConsumer validateSoftwareStatement(VerificationKeyResolver resolver, AlgorithmConstraints signatureConstraint, String issuer, String audience) 
	{
        JwtConsumerBuilder consumerBuilder = new JwtConsumerBuilder()
                .setVerificationKeyResolver(resolver)
                .setRequireExpirationTime()
                .setJwsAlgorithmConstraints(signatureConstraint);
        
    	
    	// A null audience skips the audience check. Otherwise the string is split on commas and
    	// the JWT must contain one of the entries; an empty string does not require an aud claim.
    	if (audience == null)
    	{
    		consumerBuilder.setSkipDefaultAudienceValidation();  		
    	}
    	else
    	{
    		consumerBuilder.setExpectedAudience((audience != null && !audience.isEmpty()), audience.split(","));
    	}    	
    	// The issuer is checked only when a non-null value is given; the servlet passes the brand
    	// id here for the bearer token.
    	if (issuer != null)
    	{
    		consumerBuilder.setExpectedIssuer(issuer);
    	}
        
        return consumerBuilder.build();
    }		
	
	private static AlgorithmConstraints getSignatureConstraint() 
	{
		String[] algorithms = new String[0];
		// Only ES256, ES384, ES512, PS256, PS384 and PS512 are allowed. Tokens signed with RS256,
		// HMAC or "none" are rejected.
		algorithms = ArrayUtils.addAll(algorithms, new String[] { AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256, 
																  AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384,
																  AlgorithmIdentifiers.ECDSA_USING_P521_CURVE_AND_SHA512 });
		algorithms = ArrayUtils.addAll(algorithms, new String[] { AlgorithmIdentifiers.RSA_PSS_USING_SHA256,
																  AlgorithmIdentifiers.RSA_PSS_USING_SHA384,
																  AlgorithmIdentifiers.RSA_PSS_USING_SHA512 });
		return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithms);
	}	
	

}
