/*
 * Replaces an encrypted bearer token in the Authorization header with its decrypted form before
 * the request moves on. handleRequest reads the first Authorization value, drops the scheme word
 * before the first space, decrypts the rest with the keys from Configuration and writes the result
 * back as a Bearer value. Configuration also carries the error-handler settings that
 * getErrorHandlingCallback passes to the SDK callback.
 */
package com.teltatec.ps.cdr.pa;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.RuleInterceptorCategory;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.policy.error.RuleInterceptorErrorHandlingCallback;
import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.ui.ConfigurationType;
import com.teltatec.pa.sdk.ui.Help;
import com.teltatec.pa.sdk.ui.UIElement;
import com.teltatec.ps.cdr.pa.utils.JwtUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

@Rule(
        category = RuleInterceptorCategory.AccessControl,
        type = "CDRAccessTokenDecryptionRule-BETA",
        expectedConfiguration = CDRAccessTokenDecryptionRule.Configuration.class,
        label = "CDR Access Token Decryption Rule (BETA)")
public class CDRAccessTokenDecryptionRule extends AsyncRuleInterceptorBase<CDRAccessTokenDecryptionRule.Configuration> {

    @Override
    public List<ConfigurationField> getConfigurationFields() {
        //generate the UI for configuration based on an annotated configuration class
        return ConfigurationBuilder.from(Configuration.class).toConfigurationFields();
    }

    @Override
    public ErrorHandlingCallback getErrorHandlingCallback() {
        return new RuleInterceptorErrorHandlingCallback(getTemplateRenderer(),
                getConfiguration().getErrorHandlerPolicyConfig());
    }

    @Override
    public CompletionStage<Outcome> handleRequest(Exchange exchange) {
        Headers headers = exchange.getRequest().getHeaders();

        // Only the first Authorization value is looked at, even if the request carries several.
        String accessToken = headers.getFirstValue("Authorization");

        // Requests with no Authorization header or an empty one continue untouched; every return
        // in this method is CONTINUE, so the rule itself never blocks a request.
        if (accessToken == null || accessToken.equals("")) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        // The scheme word is cut at the first space and the rest trimmed, e.g. "Bearer abc.def"
        // gives indexOf 6, substring " abc.def", trimmed to "abc.def".
        String jwt = accessToken.substring(accessToken.indexOf( ' ' ) ).trim();
        // The configured key string is passed unsplit to JwtUtils.decryptJwt, whose plaintext
        // becomes the new header value.
        String decryptedJwt = JwtUtils.decryptJwt(jwt, getConfiguration().getAccessTokenEncryptionKeys());
        // Removing first keeps the request from carrying both the encrypted and the decrypted
        // value.
        headers.removeFields("Authorization");
        headers.add("Authorization", "Bearer " + decryptedJwt);

        return CompletableFuture.completedFuture(Outcome.CONTINUE);
    }

    public static class Configuration extends SimplePluginConfiguration {
        /**
         * CONCEALED hides the entered keys in the configuration UI; required means the rule cannot
         * be saved without them.
         */
        @UIElement(
                order = 42,
                type = ConfigurationType.CONCEALED,
                label = "Access Token Decryption Keys",
                required = true,
                help = @Help(
                        title = "Symmetric Decryption Keys",
                        content = "AES symmetric decryption keys delimited by comma"
                )
        )

        private String accessTokenEncryptionKeys;
        /**
         * JsonUnwrapped makes the error-handler settings read and write at the same JSON level as
         * accessTokenEncryptionKeys instead of as a nested object.
         */
        @JsonUnwrapped
        private ErrorHandlerConfigurationImpl errorHandlerPolicyConfig;

        public String getAccessTokenEncryptionKeys() {
            return accessTokenEncryptionKeys;
        }

        public void setAccessTokenEncryptionKeys(String accessTokenEncryptionKeys) {
            this.accessTokenEncryptionKeys = accessTokenEncryptionKeys;
        }

        public ErrorHandlerConfigurationImpl getErrorHandlerPolicyConfig() {
            return errorHandlerPolicyConfig;
        }

        public void setErrorHandlerPolicyConfig(ErrorHandlerConfigurationImpl errorHandlerPolicyConfig) {
            this.errorHandlerPolicyConfig = errorHandlerPolicyConfig;
        }
    }
}
