/*
 * Holds the settings shared by both stages of the remember-last-user adapter. getAdapterDescriptor
 * builds the admin form, configure reads the saved values back, and getJwtClaimsStore builds a
 * cookie store from them. The stage decides the form: PRE adds the fingerprint template field,
 * POST adds the confirmation fields, and both get cookie, maximum age and the two key fields.
 * configure must run before getJwtClaimsStore, since it creates the FingerprintToken the store is
 * given. Blank text values fall back to their defaults.
 */
package com.teltatec.ps.pf.adapter.idp;

import com.teltatec.ps.pf.adapter.idp.datastore.JwtClaimsCookieStore;
import com.teltatec.ps.pf.adapter.idp.helpers.ObsfucationUtil;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.lang.JoseException;
import org.sourceid.saml20.adapter.ConfigurableAuthnAdapter;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RegExValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class RememberLastUserAdapterConfiguration {

    /**
     * These are the two radio choices; configure treats any case of "Yes" as enabled.
     */
    protected static final String OPTION_YES = "Yes";
    protected static final String OPTION_NO = "No";

    private static final Log LOG = LogFactory.getLog(RememberLastUserAdapterConfiguration.class);

    private static final String ATTRIBUTE_USERNAME = "username";
    /**
     * This joins the adapter name and the jar's implementation version with a space. When the
     * manifest has no version, getImplementationVersion gives null and the name ends in "null".
     */
    private static final String BUILD_NAME_FORMAT = "%s %s";

    /* @formatter:off */

    private static final String DEVICE_FINGER_PRINT_TEMPLATE_DEFAULT_VALUE = "device.fingerprint.template.html";

    /**
     * The label constants serve both as form field names and as the keys configure passes to
     * getFieldValue. Renaming one changes which saved value is read.
     */
    private static final String DEVICE_FINGER_PRINT_TEMPLATE = "Device Fingerprint Template";
    private static final String DEVICE_FINGER_PRINT_TEMPLATE_DESC = "Name of the Velocity template that will do the device fingerprint (default is '"
                        + DEVICE_FINGER_PRINT_TEMPLATE_DEFAULT_VALUE + "').";

    private static final String COOKIE_NAME_KEY = "Cookie Name";
    private static final String COOKIE_NAME_DEFAULT = "pf-remember-last-user";
    private static final String COOKIE_NAME_DESC = "Name of HTTP cookie used to store previous user and fingerprint. Default value is "
                        + COOKIE_NAME_DEFAULT;
    /**
     * The cookie name field only accepts one or more characters from this class of word characters
     * and listed punctuation.
     */
    private static final String COOKIE_NAME_REG_EX = "[\\w\\d!#\\$%&\'\\*\\+-\\.\\^`\\|~]+";

    private static final String COOKIE_PATH = "Cookie Path";
    private static final String COOKIE_PATH_DESC = "Specifies a path for the email cookie to which the client should return the cookie (consult RFC 2109 (available on the Internet) for more information on setting path names for cookies).";
    private static final String COOKIE_PATH_DEFAULT = "/idp";

    private static final String FINGERPRINT_MAX_AGE = "Fingerprint Maximum Age";
    private static final String FINGERPRINT_MAX_AGE_DESC = "Maximum age of the fingerprint in days.";

    private static final String JWS_KEY = "JWS KEY";
    private static final String JWS_KEY_DESC = "The JSON Web Key used to sign and validate the fingerprint value.";

    private static final String JWE_KEY = "JWE KEY";
    private static final String JWE_KEY_DESC = "The JSON Web Key used to decrypt/encrypt the fingerprint value.";

    private static final String CONFIRM_REMEMBER_KEY = "Ask for confirmation";
    private static final String CONFIRM_REMEMBER_DESC = "Enables or disables displaying a page to confirm whether the user wishes to use the \"remember last user\" functionality.";
    /**
     * Confirmation is off unless an administrator picks Yes.
     */
    private static final String CONFIRM_REMEMBER_DEFAULT = OPTION_NO;

    private static final String CONFIRM_REMEMBER_TEMPLATE_KEY = "Confirmation Page Template";
    private static final String CONFIRM_REMEMBER_TEMPLATE_DEFAULT = "confirm.remember.template.html";
    private static final String CONFIRM_REMEMBER_TEMPLATE_DESC = "Name of Velocity template used to display the confirmation page. Default value is " + OPTION_NO;

    private static final String CONFIRM_TITLE_KEY = "Confirmation Title";
    private static final String CONFIRM_TITLE_DEFAULT = "Remember Me";
    private static final String CONFIRM_TITLE_DESC = "Title to display on default confirmation page template. May not be used on alternate confirmation page templates. Default value is "
                        + CONFIRM_TITLE_DEFAULT;

    private static final String CONFIRM_MESSAGE_KEY = "Confirmation Message";
    private static final String CONFIRM_MESSAGE_DEFAULT = "Do you want to be remembered on this browser?";
    private static final String CONFIRM_MESSAGE_DESC = "Message to display on default confirmation page template. May not be used on alternate confirmation page templates. Default value is "
                        + CONFIRM_MESSAGE_DEFAULT;

    /* @formatter:on */

    private final String buildName;

    /**
     * The stage is fixed at construction and selects the form fields and the toString layout.
     */
    private final AdapterStage stage;

    /**
     * This stays null until configure succeeds; a store built earlier receives null.
     */
    private FingerprintToken fingerprintToken;
    private String deviceFingerPrintTemplate;
    private String cookieName = COOKIE_NAME_DEFAULT;
    private String cookiePath = COOKIE_PATH_DEFAULT;
    /**
     * Defaults to 30 days. The form's default is taken from this field, so it shows "30" when the
     * descriptor is built before configure.
     */
    private Duration fingerprintDuration = Duration.ofDays(30);
    private String jwkSignature;
    private String jwkEncryption;
    private boolean confirmEnabled;
    private String confirmRememberTemplate = CONFIRM_REMEMBER_TEMPLATE_DEFAULT;
    private String confirmTitle = CONFIRM_TITLE_DEFAULT;
    private String confirmMessage = CONFIRM_MESSAGE_DEFAULT;

    public RememberLastUserAdapterConfiguration(String name, AdapterStage stage) {
        // The version is read from the package of PreRememberLastUserAdapter, so both stages
        // report the same version.
        Package plugin = PreRememberLastUserAdapter.class.getPackage();
        String version = plugin.getImplementationVersion();
        this.buildName = String.format(BUILD_NAME_FORMAT, name, version);
        this.stage = stage;
    }

    public IdpAuthnAdapterDescriptor getAdapterDescriptor(ConfigurableAuthnAdapter adapter) {

        AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor(buildName);

        // The template field exists only for PRE, because only that stage renders the fingerprint
        // page.
        if (stage == AdapterStage.PRE) {
            TextFieldDescriptor deviceFingerprintTemplateField = new TextFieldDescriptor(DEVICE_FINGER_PRINT_TEMPLATE, DEVICE_FINGER_PRINT_TEMPLATE_DESC);
            deviceFingerprintTemplateField.setDefaultValue(DEVICE_FINGER_PRINT_TEMPLATE_DEFAULT_VALUE);
            deviceFingerprintTemplateField.addValidator(new RequiredFieldValidator());
            guiDescriptor.addField(deviceFingerprintTemplateField);
        }

        TextFieldDescriptor cookieNameField = new TextFieldDescriptor(COOKIE_NAME_KEY, COOKIE_NAME_DESC);
        cookieNameField.setDefaultValue(COOKIE_NAME_DEFAULT);
        cookieNameField.addValidator(new RequiredFieldValidator());
        // The required check and the pattern check both apply, so an empty name and one with
        // disallowed characters are each rejected.
        cookieNameField.addValidator(new RegExValidator(COOKIE_NAME_REG_EX));
        guiDescriptor.addField(cookieNameField);

        TextFieldDescriptor cookiePathField = new TextFieldDescriptor(COOKIE_PATH, COOKIE_PATH_DESC);
        cookiePathField.setDefaultValue(COOKIE_PATH_DEFAULT);
        guiDescriptor.addField(cookiePathField);

        TextFieldDescriptor cookieMaxAgeField = new TextFieldDescriptor(FINGERPRINT_MAX_AGE, FINGERPRINT_MAX_AGE_DESC);
        cookieMaxAgeField.setDefaultValue(String.valueOf(fingerprintDuration.toDays()));
        cookieMaxAgeField.addValidator(new RequiredFieldValidator());
        // The Integer check keeps configure's parseInt from failing on text entered through this
        // form.
        cookieMaxAgeField.addValidator(new IntegerValidator());
        guiDescriptor.addField(cookieMaxAgeField);

        TextFieldDescriptor jwsKeyField = new TextFieldDescriptor(JWS_KEY, JWS_KEY_DESC, true);
        jwsKeyField.addValidator(new RequiredFieldValidator());
        guiDescriptor.addField(jwsKeyField);

        TextFieldDescriptor jweKeyField = new TextFieldDescriptor(JWE_KEY, JWE_KEY_DESC, true);
        jweKeyField.addValidator(new RequiredFieldValidator());
        guiDescriptor.addField(jweKeyField);

        // Confirmation settings appear only for POST. In PRE they stay absent and configure falls
        // back to their defaults.
        if (stage == AdapterStage.POST) {
            String[] options = { OPTION_YES, OPTION_NO };
            RadioGroupFieldDescriptor confirmRememberEnabled = new RadioGroupFieldDescriptor(CONFIRM_REMEMBER_KEY, CONFIRM_REMEMBER_DESC, options);
            confirmRememberEnabled.setDefaultValue(CONFIRM_REMEMBER_DEFAULT);
            confirmRememberEnabled.addValidator(new RequiredFieldValidator());
            guiDescriptor.addField(confirmRememberEnabled);

            TextFieldDescriptor confirmTemplateField = new TextFieldDescriptor(CONFIRM_REMEMBER_TEMPLATE_KEY, CONFIRM_REMEMBER_TEMPLATE_DESC);
            confirmTemplateField.setDefaultValue(CONFIRM_REMEMBER_TEMPLATE_DEFAULT);
            guiDescriptor.addField(confirmTemplateField);

            TextFieldDescriptor confirmTitleField = new TextFieldDescriptor(CONFIRM_TITLE_KEY, CONFIRM_TITLE_DESC);
            confirmTitleField.setDefaultValue(CONFIRM_TITLE_DEFAULT);
            guiDescriptor.addField(confirmTitleField);

            TextFieldDescriptor confirmMessageField = new TextFieldDescriptor(CONFIRM_MESSAGE_KEY, CONFIRM_MESSAGE_DESC);
            confirmMessageField.setDefaultValue(CONFIRM_MESSAGE_DEFAULT);
            guiDescriptor.addField(confirmMessageField);
        }

        // The contract declares exactly one attribute, "username", which is the key the pre
        // adapter fills on success.
        Set<String> contract = new HashSet<>();
        contract.add(ATTRIBUTE_USERNAME);

        return new IdpAuthnAdapterDescriptor(adapter, buildName, contract, false, guiDescriptor, false);
    }

    public void configure(Configuration conf) {
        // Each text setting follows the same pattern: a null, empty or whitespace-only value is
        // replaced by its default. This also covers fields this stage never showed.
        deviceFingerPrintTemplate = conf.getFieldValue(DEVICE_FINGER_PRINT_TEMPLATE);
        if (deviceFingerPrintTemplate == null || StringUtils.isEmpty(deviceFingerPrintTemplate.trim())) {
            deviceFingerPrintTemplate = DEVICE_FINGER_PRINT_TEMPLATE_DEFAULT_VALUE;
        }

        cookieName = conf.getFieldValue(COOKIE_NAME_KEY);
        if (cookieName == null || StringUtils.isEmpty(cookieName.trim())) {
            cookieName = COOKIE_NAME_DEFAULT;
        }

        // trimToNull already yields null for blank input; isBlank then maps that null to "/idp".
        cookiePath = StringUtils.trimToNull(conf.getFieldValue(COOKIE_PATH));
        if (StringUtils.isBlank(cookiePath)) {
            cookiePath = COOKIE_PATH_DEFAULT;
        }

        // For example, "30" gives a 30-day Duration. A null or non-numeric value makes parseInt
        // throw NumberFormatException, which is not caught here.
        fingerprintDuration = Duration.ofDays(Integer.parseInt(conf.getFieldValue(FINGERPRINT_MAX_AGE)));
        jwkSignature = conf.getFieldValue(JWS_KEY);
        jwkEncryption = conf.getFieldValue(JWE_KEY);

        // In PRE there is no confirmation field, so this takes the default No and confirmEnabled
        // becomes false.
        String confirmEnabledText = conf.getFieldValue(CONFIRM_REMEMBER_KEY);
        if (confirmEnabledText == null || StringUtils.isEmpty(confirmEnabledText.trim())) {
            confirmEnabledText = CONFIRM_REMEMBER_DEFAULT;
        }
        // The comparison ignores case, so "yes" and "YES" also enable confirmation.
        confirmEnabled = confirmEnabledText.equalsIgnoreCase(OPTION_YES);

        confirmRememberTemplate = conf.getFieldValue(CONFIRM_REMEMBER_TEMPLATE_KEY);
        if (confirmRememberTemplate == null || StringUtils.isEmpty(confirmRememberTemplate.trim())) {
            confirmRememberTemplate = CONFIRM_REMEMBER_TEMPLATE_DEFAULT;
        }

        confirmTitle = conf.getFieldValue(CONFIRM_TITLE_KEY);
        if (confirmTitle == null || StringUtils.isEmpty(confirmTitle.trim())) {
            confirmTitle = CONFIRM_TITLE_DEFAULT;
        }

        confirmMessage = conf.getFieldValue(CONFIRM_MESSAGE_KEY);
        if (confirmMessage == null || StringUtils.isEmpty(confirmMessage.trim())) {
            confirmMessage = CONFIRM_MESSAGE_DEFAULT;
        }

        // The token is built from both key strings and the same duration the store uses. A
        // JoseException is rethrown unchecked, so configure fails instead of leaving
        // fingerprintToken null.
        try {
            fingerprintToken = new FingerprintToken(jwkSignature, jwkEncryption, fingerprintDuration);
        } catch (JoseException e) {
            LOG.error("Unable to configure FingerprintToken!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A new store is created per call, bound to this request and response, and shares the
     * configured token, cookie name, path and duration.
     */
    public JwtClaimsCookieStore getJwtClaimsStore(HttpServletRequest request, HttpServletResponse response) {

        return new JwtClaimsCookieStore(request, response, fingerprintToken, cookieName, cookiePath, fingerprintDuration);
    }

    public String getDeviceFingerPrintTemplate() {
        return deviceFingerPrintTemplate;
    }

    public boolean isConfirmEnabled() {
        return confirmEnabled;
    }

    public String getConfirmRememberTemplate() {
        return confirmRememberTemplate;
    }

    public String getConfirmTitle() {
        return confirmTitle;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    @Override
    public String toString() {
        // Both keys go through ObsfucationUtil.obsfucate instead of being printed as they are. The
        // template name appears only for PRE.
        return "RememberLastUserAdapterConfiguration { stage='" + stage.toString() + "', "
                        + (stage == AdapterStage.PRE ? "deviceFingerPrintTemplate='" + deviceFingerPrintTemplate + "', " : "") + "cookieName='"
                        + cookieName + "', fingerprintDuration=" + fingerprintDuration + "', jwkSignature='" + ObsfucationUtil.obsfucate(jwkSignature) + "', jwkEncryption='"
                        + ObsfucationUtil.obsfucate(jwkEncryption) + " }";
    }

}
