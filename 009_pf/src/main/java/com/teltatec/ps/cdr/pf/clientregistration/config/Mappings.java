/*
 * Holds one mapping rule linking a dynamic client registration attribute name to a client
 * management path, plus the flags that describe it: how its value is retrieved, whether it is
 * required, updatable or multi-valued, its allowed subset values, the error code to report and an
 * optional default. Four constructors fill the same final fields. Those without a type argument
 * set the attribute type to "string", and those without a default leave the default value null.
 * The getters only return the stored fields and perform no checks.
 */
package com.teltatec.ps.cdr.pf.clientregistration.config;

import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.util.List;

public class Mappings {
    private final String dcrAttribute;
    /**
     * Always non-null when the constructors without a type argument are used, because they fix it
     * to "string"; the other two constructors store whatever is passed, including null.
     */
    private final String dcrAttributeType;
    private final String pfClientMgtPath;
    private final boolean required;
    private final boolean canUpdate;
    /**
     * The list instance passed to the constructor is kept as-is and handed back by
     * getSubsetValues.
     */
    private final List<String> subsetValues;
    private final ValueRetrievalMethod retrievalMethod;
    private final boolean multiValue;
    private final ClientRegistrationException.ErrorCode errorCode;
    private final String defaultValue;

    /**
     * Selects where the attribute value is taken from; the class only stores the choice and
     * attaches no behaviour to any constant.
     */
    public enum ValueRetrievalMethod {
        SOFTWARE_STATEMENT,
        REQUEST_SUBSET,
        REQUEST_SOFTWARE_STATEMENT_SUBSET,
        CONFIGURED_VALUES_REQUESTJWT
    }

    /**
     * Sets the type to "string" and keeps the given default.
     */
    public Mappings(String pfClientMgtPath, String dcrAttribute, boolean required, boolean canUpdate, ValueRetrievalMethod retrievalMethod, List<String> subsetValues, boolean multiValue, ClientRegistrationException.ErrorCode errorCode, String defaultValue) {
        this.pfClientMgtPath = pfClientMgtPath;
        this.dcrAttribute = dcrAttribute;
        this.dcrAttributeType = "string";
        this.canUpdate = canUpdate;
        this.subsetValues = subsetValues;
        this.retrievalMethod = retrievalMethod;
        this.multiValue = multiValue;
        this.required = required;
        this.errorCode = errorCode;
        this.defaultValue = defaultValue;
    }

    /**
     * Takes an explicit attribute type and default value.
     */
    public Mappings(String pfClientMgtPath, String dcrAttribute, String dcrAttributeType, boolean required, boolean canUpdate, ValueRetrievalMethod retrievalMethod, List<String> subsetValues, boolean multiValue, ClientRegistrationException.ErrorCode errorCode, String defaultValue) {
        this.pfClientMgtPath = pfClientMgtPath;
        this.dcrAttribute = dcrAttribute;
        this.dcrAttributeType = dcrAttributeType;
        this.canUpdate = canUpdate;
        this.subsetValues = subsetValues;
        this.retrievalMethod = retrievalMethod;
        this.multiValue = multiValue;
        this.required = required;
        this.errorCode = errorCode;
        this.defaultValue = defaultValue;
    }

    /**
     * Sets the type to "string" and leaves the default null.
     */
    public Mappings(String pfClientMgtPath, String dcrAttribute, boolean required, boolean canUpdate, ValueRetrievalMethod retrievalMethod, List<String> subsetValues, boolean multiValue, ClientRegistrationException.ErrorCode errorCode) {
        this.pfClientMgtPath = pfClientMgtPath;
        this.dcrAttribute = dcrAttribute;
        this.dcrAttributeType = "string";
        this.canUpdate = canUpdate;
        this.subsetValues = subsetValues;
        this.retrievalMethod = retrievalMethod;
        this.multiValue = multiValue;
        this.required = required;
        this.errorCode = errorCode;
        this.defaultValue = null;
    }

    /**
     * Takes an explicit attribute type; the default value stays null.
     */
    public Mappings(String pfClientMgtPath, String dcrAttribute, String dcrAttributeType, boolean required, boolean canUpdate, ValueRetrievalMethod retrievalMethod, List<String> subsetValues, boolean multiValue, ClientRegistrationException.ErrorCode errorCode) {
        this.pfClientMgtPath = pfClientMgtPath;
        this.dcrAttribute = dcrAttribute;
        this.dcrAttributeType = dcrAttributeType;
        this.canUpdate = canUpdate;
        this.subsetValues = subsetValues;
        this.retrievalMethod = retrievalMethod;
        this.multiValue = multiValue;
        this.required = required;
        this.errorCode = errorCode;
        this.defaultValue = null;
    }

    public String getDCRAttributeName() {
        return this.dcrAttribute;
    }

    public String getDCRAttributeType() {
        return this.dcrAttributeType;
    }

    public String getClientMgtPath() {
        return pfClientMgtPath;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    /**
     * Returns the same list reference given at construction, so callers that modify it change this
     * mapping as well.
     */
    public List<String> getSubsetValues() {
        return subsetValues;
    }

    public ValueRetrievalMethod getRetrievalMethod() {
        return retrievalMethod;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public boolean isRequired() {
        return required;
    }

    public ClientRegistrationException.ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Null when either constructor without a default-value argument was used.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

}
