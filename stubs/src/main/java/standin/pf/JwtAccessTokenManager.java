// Stand-in for the federation server's own JWT access-token manager; not the real product. It signs each
// token with its own EC key (made at start) and validates by that key and the expiry; the host's JWKS
// publishes the key.
package standin.pf;

import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;
import com.teltatec.sdk.oauth20.IssuedAccessToken;
import com.teltatec.sdk.oauth20.Scope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.EllipticCurveJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.EllipticCurves;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;

public class JwtAccessTokenManager implements BearerAccessTokenManagementPlugin {

    private static final List<String> OWN_CLAIMS = List.of("iss", "exp", "iat", "jti", "client_id", "scope");

    private final EllipticCurveJsonWebKey key;
    private String issuer;
    private int lifetimeSeconds;
    private String guidClaim;

    public JwtAccessTokenManager() throws Exception {
        key = EcJwkGenerator.generateJwk(EllipticCurves.P256);
        key.setKeyId("atm-" + Long.toHexString(System.nanoTime()));
    }

    @Override
    public PluginDescriptor getPluginDescriptor() {
        GuiConfigDescriptor gui = new GuiConfigDescriptor("JSON Web Tokens");
        gui.addField(new TextFieldDescriptor("Issuer", "iss of the tokens (none when empty)"));
        TextFieldDescriptor lifetime = new TextFieldDescriptor("Token Lifetime", "Seconds");
        lifetime.setDefaultValue("7200");
        lifetime.addValidator(new IntegerValidator(1, 86400));
        gui.addField(lifetime);
        TextFieldDescriptor guid = new TextFieldDescriptor("Access Grant GUID Claim Name", "Claim carrying the grant id");
        guid.setDefaultValue("guid");
        gui.addField(guid);
        return new PluginDescriptor("JSON Web Tokens", gui);
    }

    @Override
    public void configure(Configuration configuration) {
        issuer = configuration.getFieldValue("Issuer");
        lifetimeSeconds = configuration.getIntFieldValue("Token Lifetime");
        guidClaim = configuration.getFieldValue("Access Grant GUID Claim Name");
    }

    @Override
    public IssuedAccessToken issueAccessToken(Map<String, AttributeValue> attributes, Scope scope, String clientId,
            String accessGrantGuid) {
        JwtClaims claims = new JwtClaims();
        attributes.forEach((name, value) -> claims.setClaim(name, value.getValue()));
        if (issuer != null && !issuer.isEmpty()) {
            claims.setIssuer(issuer);
        }
        NumericDate expires = NumericDate.now();
        expires.addSeconds(lifetimeSeconds);
        claims.setExpirationTime(expires);
        claims.setIssuedAtToNow();
        claims.setGeneratedJwtId();
        claims.setClaim("client_id", clientId);
        claims.setClaim("scope", scope.getScopeStr());
        if (accessGrantGuid != null) {
            claims.setClaim(guidClaim, accessGrantGuid);
        }
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        try {
            return new IssuedAccessToken(jws.getCompactSerialization(), "Bearer", expires.getValueInMillis());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public half of the signing key, for the host's JWKS. */
    public org.jose4j.jwk.JsonWebKey getPublicJwk() {
        try {
            return org.jose4j.jwk.JsonWebKey.Factory.newJwk(key.toJson());
        } catch (org.jose4j.lang.JoseException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public AccessToken validateAccessToken(String rawAccessToken) {
        try {
            JwtClaims claims = new JwtConsumerBuilder().setRequireExpirationTime().setSkipDefaultAudienceValidation()
                    .setVerificationKey(key.getPublicKey()).build().processToClaims(rawAccessToken);
            Map<String, AttributeValue> attributes = new HashMap<>();
            claims.getClaimsMap().forEach((name, value) -> {
                if (!OWN_CLAIMS.contains(name) && !name.equals(guidClaim)) {
                    attributes.put(name, new AttributeValue(String.valueOf(value)));
                }
            });
            return new AccessToken(claims.getExpirationTime().getValueInMillis(), attributes,
                    claims.getStringClaimValue("scope"), claims.getStringClaimValue("client_id"),
                    claims.getStringClaimValue(guidClaim), claims.getJwtId(), claims.getIssuer());
        } catch (Exception e) {
            return null;
        }
    }
}
