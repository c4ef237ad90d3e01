package com.teltatec.ps.pge.impersonation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.sourceid.saml20.adapter.ConfigurableAuthnAdapter;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.LdapDatastoreFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * Builds the admin GUI descriptor for the impersonation adapter and keeps the values read back in
 * configure. Each *_NAME constant is both the label shown to the admin and the key used to read
 * the saved value. Changing a label's text therefore stops previously saved settings from being
 * found under it.
 */
public class ImpersonationIdPAdapterConfiguration {

    /**
     * ID: Adapter version.
     */
    public static final String VERSION_NUMBER = "1.2.2-SNAPSHOT";

    /**
     * ID: Adapter description.
     */
    public static final String ADAPTER_DESCRIPTION = "Impersonation Adapter v" + VERSION_NUMBER;

    /**
     * ID: The name of the contract attribute holding the impersonated username.
     */
    public static final String ATTRIBUTE_IMPERSONATED_USERNAME = "impersonatedUsername";

    /**
     * ID: The name of the contract attribute holding the CSR ID.
     */
    public static final String ATTRIBUTE_CSR_ID = "csrId";

    
    /**
     * ID: The name of the "application_name" setting.
     */
    public static final String APPLICATION_NAME = "Application Name";

    /**
     * ID: The description of the "application_name" setting.
     */
    public static final String APPLICATION_NAME_DESC = "The application name as passed in the vnd_pi_application_name "
            + "query string parameter.";

    /**
     * ID: The name of the "csr_datastore" setting.
     */
    public static final String CSR_DATASTORE_NAME = "CSR Data Store";

    /**
     * ID: The description of the "csr_datastore" setting.
     */
    public static final String CSR_DATASTORE_DESC = "The datastore to use when querying for CSR information.";

    /**
     * ID: The name of the "csr_base_dn" setting.
     */
    public static final String CSR_BASE_DN_NAME = "CSR Base DN";

    /**
     * ID: The description of the "csr_base_dn" setting.
     */
    public static final String CSR_BASE_DN_DESC = "The base DN to search for a CSR.";

    /**
     * ID: The name of the "csr_search_filter" setting.
     */
    public static final String CSR_SEARCH_FILTER_NAME = "CSR Search Filter";

    /**
     * ID: The description of the "csr_search_filter" setting.
     */
    public static final String CSR_SEARCH_FILTER_DESC = "The search filter to apply when searching the CSR datastore.";

    /**
     * ID: The name of the "user_datastore" setting.
     */
    public static final String USER_DATASTORE_NAME = "User Data Store";

    /**
     * ID: The description of the "user_datastore" setting.
     */
    public static final String USER_DATASTORE_DESC = "The datastore to use when querying for User information.";

    /**
     * ID: The name of the "user_base_dn" setting.
     */
    public static final String USER_BASE_DN_NAME = "User Base DN";

    /**
     * ID: The description of the "user_base_dn" setting.
     */
    public static final String USER_BASE_DN_DESC = "The base DN to search for a User.";

    /**
     * ID: The name of the "user_search_filter" setting.
     */
    public static final String USER_SEARCH_FILTER_NAME = "User Search Filter";

    /**
     * ID: The description of the "user_search_filter" setting.
     */
    public static final String USER_SEARCH_FILTER_DESC = "The search filter to apply when searching the User datastore.";

    /**
     * ID: The name of the "session_state_impersonatee_id_name" setting.
     */
    public static final String SESSION_STATE_IMPERSONATEE_ID_NAME = "Impersonatee ID Query String Parameter Name";

    /**
     * ID: The description of the "session_state_impersonatee_id_name" setting.
     */
    public static final String SESSION_STATE_IMPERSONATEE_ID_NAME_DESC = "The query string parameter to use when fetching "
            + "the impersonatee ID.";

    /**
     * ID: The default value of the "session_state_impersonatee_id_name" setting.
     */
    public static final String SESSION_STATE_IMPERSONATEE_ID_NAME_DEFAULT = "impersonatee_id";

    /**
     * ID: The name of the "session_state_csr_id_name" setting.
     */
    public static final String SESSION_STATE_CSR_ID_NAME = "CSR ID Session State Variable Name";

    /**
     * ID: The description of the "session_state_csr_id_name" setting.
     */
    public static final String SESSION_STATE_CSR_ID_NAME_DESC = "The variable name to use when storing the CSR ID "
            + "in session state.";

    /**
     * ID: The default value of the "session_state_csr_id_name" setting.
     */
    public static final String SESSION_STATE_CSR_ID_NAME_DEFAULT = "PGE_csr_id";

    /**
     * ID: The name of the "impersonation_error_template_name" setting.
     */
    public static final String IMPERSONATION_ERROR_TEMPLATE_NAME = "Impersonation Forbidden Template";

    /**
     * ID: The description of the "impersonation_error_template_name" setting.
     */
    public static final String IMPERSONATION_ERROR_TEMPLATE_DESC = "The template to render when an impersonation is forbidden due to "
            + "missing groups.";

    /**
     * ID: The default value of the "impersonation_error_template_name" setting.
     */
    public static final String IMPERSONATION_ERROR_TEMPLATE_DEFAULT = "impersonation.forbidden.template.html";

    /**
     * ID: The name of the "missing_application_template_name" setting.
     */
    public static final String MISSING_APPLICATION_TEMPLATE_NAME = "Missing Application Template";

    /**
     * ID: The description of the "missing_application_template_name" setting.
     */
    public static final String MISSING_APPLICATION_TEMPLATE_DESC = "The template rendered when the application is not found in "
            + "the application mappings table.";

    /**
     * ID: The default value of the "missing_application_template_name" setting.
     */
    public static final String MISSING_APPLICATION_TEMPLATE_DEFAULT = "impersonation.application.missing.template.html";

    /**
     * ID: The name of the "missing_parameter_template_name" setting.
     */
    public static final String MISSING_PARAMETER_TEMPLATE_NAME = "Missing Parameter Template";

    /**
     * ID: The description of the "missing_parameter_template_name" setting.
     */
    public static final String MISSING_PARAMETER_TEMPLATE_DESC = "The template rendered when a required parameter is missing.";

    /**
     * ID: The default value of the "missing_parameter_template_name" setting.
     */
    public static final String MISSING_PARAMETER_TEMPLATE_DEFAULT = "impersonation.parameter.missing.template.html";

    /**
     * ID: The name of the "impersonation_application_mappings_table" setting.
     */
    public static final String APPLICATION_MAPPINGS_TABLE_NAME = "Application Mappings";

    /**
     * ID: The description of the "impersonation_application_mappings_table" setting.
     */
    public static final String APPLICATION_MAPPINGS_TABLE_DESCRIPTION = "The mappings between an application and a CSR and "
            + "User's access groups.";

    /**
     * These stay null until configure has run. The getters return whatever configure last stored,
     * with no defaults applied here.
     */
    private transient String impersonateeIdParameterName;
    private transient String sessionStateCsrIdVariableName;
    private transient String impersonationForbiddenTemplateName;
    private transient String missingApplicationTemplateName;
    private transient String missingParameterTemplateName;
    private transient List<Row> applicationMappings;

    /**
     * Define the attribute contract and configuration fields for the IdP Adapter.
     *
     * @param adapter
     *              The adapter the descriptor belongs to.
     * @return
     *              The IdpAuthnAdapterDescriptor object.
     */
    public IdpAuthnAdapterDescriptor getAdapterDescriptor(ConfigurableAuthnAdapter adapter) {
        // The adapter description doubles as the title of the configuration screen, so it changes
        // with VERSION_NUMBER.
        AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor(ADAPTER_DESCRIPTION);

        // Every text field below is required and prefilled with its default. An admin who accepts
        // the defaults still saves a non-empty value for each.
        final TextFieldDescriptor sessionStateImpersonateeIdVariableNameField = new TextFieldDescriptor(
                SESSION_STATE_IMPERSONATEE_ID_NAME, SESSION_STATE_IMPERSONATEE_ID_NAME_DESC);
        sessionStateImpersonateeIdVariableNameField.addValidator(new RequiredFieldValidator());
        sessionStateImpersonateeIdVariableNameField.setDefaultValue(SESSION_STATE_IMPERSONATEE_ID_NAME_DEFAULT);
        guiDescriptor.addField(sessionStateImpersonateeIdVariableNameField);

        final TextFieldDescriptor sessionStateCsrIdVariableNameField = new TextFieldDescriptor(SESSION_STATE_CSR_ID_NAME,
                SESSION_STATE_CSR_ID_NAME_DESC);
        sessionStateCsrIdVariableNameField.addValidator(new RequiredFieldValidator());
        sessionStateCsrIdVariableNameField.setDefaultValue(SESSION_STATE_CSR_ID_NAME_DEFAULT);
        guiDescriptor.addField(sessionStateCsrIdVariableNameField);

        final TextFieldDescriptor impersonationForbiddenTemplateField = new TextFieldDescriptor(IMPERSONATION_ERROR_TEMPLATE_NAME,
                IMPERSONATION_ERROR_TEMPLATE_DESC);
        impersonationForbiddenTemplateField.addValidator(new RequiredFieldValidator());
        impersonationForbiddenTemplateField.setDefaultValue(IMPERSONATION_ERROR_TEMPLATE_DEFAULT);
        guiDescriptor.addField(impersonationForbiddenTemplateField);

        final TextFieldDescriptor missingApplicationTemplateField = new TextFieldDescriptor(MISSING_APPLICATION_TEMPLATE_NAME,
                MISSING_APPLICATION_TEMPLATE_DESC);
        missingApplicationTemplateField.addValidator(new RequiredFieldValidator());
        missingApplicationTemplateField.setDefaultValue(MISSING_APPLICATION_TEMPLATE_DEFAULT);
        guiDescriptor.addField(missingApplicationTemplateField);

        final TextFieldDescriptor missingParameterTemplateField = new TextFieldDescriptor(MISSING_PARAMETER_TEMPLATE_NAME,
                MISSING_PARAMETER_TEMPLATE_DESC);
        missingParameterTemplateField.addValidator(new RequiredFieldValidator());
        missingParameterTemplateField.setDefaultValue(MISSING_PARAMETER_TEMPLATE_DEFAULT);
        guiDescriptor.addField(missingParameterTemplateField);

        // Each table row describes one application: which datastore, base DN and filter to use for
        // the CSR, and which to use for the user.
        final TableDescriptor applicationMappingsTable = getApplicationMappingsTable();
        guiDescriptor.addTable(applicationMappingsTable);

        // These are the only attribute names the contract declares. A HashSet keeps no order, so
        // nothing may rely on the order of the contract.
        final Set<String> contract = new HashSet<>();
        contract.add(ATTRIBUTE_IMPERSONATED_USERNAME);
        contract.add(ATTRIBUTE_CSR_ID);

        return new IdpAuthnAdapterDescriptor(
                adapter,
                ADAPTER_DESCRIPTION,
                contract,
                false,
                guiDescriptor,
                false);
    }

    /**
     * Reads the adapter settings from the configuration.
     *
     * @param configuration
     *            The configuration object.
     */
    public void configure(Configuration configuration) {
        // Each value is read with the same constant the field was registered under in
        // getAdapterDescriptor. A constant renamed on one side only yields a lookup under a name
        // that was never saved.
        this.impersonateeIdParameterName = configuration.getFieldValue(SESSION_STATE_IMPERSONATEE_ID_NAME);
        this.sessionStateCsrIdVariableName = configuration.getFieldValue(SESSION_STATE_CSR_ID_NAME);
        // The table is looked up by its display name, so APPLICATION_MAPPINGS_TABLE_NAME must stay
        // the name given to the TableDescriptor in getApplicationMappingsTable.
        this.applicationMappings = configuration.getTable(APPLICATION_MAPPINGS_TABLE_NAME).getRows();
        this.impersonationForbiddenTemplateName = configuration.getFieldValue(IMPERSONATION_ERROR_TEMPLATE_NAME);

        this.missingApplicationTemplateName = configuration.getFieldValue(MISSING_APPLICATION_TEMPLATE_NAME);
        this.missingParameterTemplateName = configuration.getFieldValue(MISSING_PARAMETER_TEMPLATE_NAME);
    }

    private TableDescriptor getApplicationMappingsTable() {
        // All seven columns are required. Every saved row therefore names an application, two
        // datastores, two base DNs and two search filters.
        final FieldDescriptor applicationNameField = new TextFieldDescriptor(APPLICATION_NAME, APPLICATION_NAME_DESC);
        applicationNameField.addValidator(new RequiredFieldValidator());

        final LdapDatastoreFieldDescriptor csrDatastoreField = new LdapDatastoreFieldDescriptor(CSR_DATASTORE_NAME,
                CSR_DATASTORE_DESC);
        csrDatastoreField.addValidator(new RequiredFieldValidator());

        final FieldDescriptor csrBaseDnField = new TextFieldDescriptor(CSR_BASE_DN_NAME, CSR_BASE_DN_DESC);
        csrBaseDnField.addValidator(new RequiredFieldValidator());

        final FieldDescriptor csrFilterField = new TextFieldDescriptor(CSR_SEARCH_FILTER_NAME, CSR_SEARCH_FILTER_DESC);
        csrFilterField.addValidator(new RequiredFieldValidator());

        final LdapDatastoreFieldDescriptor userDatastoreField = new LdapDatastoreFieldDescriptor(USER_DATASTORE_NAME,
                USER_DATASTORE_DESC);
        userDatastoreField.addValidator(new RequiredFieldValidator());

        final FieldDescriptor userBaseDnField = new TextFieldDescriptor(USER_BASE_DN_NAME, USER_BASE_DN_DESC);
        userBaseDnField.addValidator(new RequiredFieldValidator());

        final FieldDescriptor userFilterField = new TextFieldDescriptor(USER_SEARCH_FILTER_NAME,
                USER_SEARCH_FILTER_DESC);
        userFilterField.addValidator(new RequiredFieldValidator());

        final List<FieldDescriptor> applicationMappingsItems = new ArrayList<>();
        // The order of these adds sets the column order shown in the mappings table.
        applicationMappingsItems.add(applicationNameField);
        applicationMappingsItems.add(csrDatastoreField);
        applicationMappingsItems.add(csrBaseDnField);
        applicationMappingsItems.add(csrFilterField);
        applicationMappingsItems.add(userDatastoreField);
        applicationMappingsItems.add(userBaseDnField);
        applicationMappingsItems.add(userFilterField);

        return new TableDescriptor(
                APPLICATION_MAPPINGS_TABLE_NAME,
                APPLICATION_MAPPINGS_TABLE_DESCRIPTION,
                applicationMappingsItems);
    }

    /**
     * Gets the name of the query string parameter holding the impersonatee ID.
     *
     * @return
     *          The impersonatee ID query string parameter name.
     */
    public String getImpersonateeIdParameterName() {
        return impersonateeIdParameterName;
    }

    /**
     * Gets the name of the session state variable used to store the CSR ID in session state.
     *
     * @return
     *          The CSR ID session state variable name.
     */
    public String getSessionStateCsrIdVariableName() {
        return sessionStateCsrIdVariableName;
    }

    /**
     * Gets the impersonation forbidden template name.
     *
     * @return
     *          The impersonation forbidden template name.
     */
    public String getImpersonationForbiddenTemplateName() {
        return impersonationForbiddenTemplateName;
    }

    /**
     * Gets the application missing template name.
     *
     * @return
     *          The application missing template name.
     */
    public String getMissingApplicationTemplateName() {
        return missingApplicationTemplateName;
    }

    /**
     * Gets the parameter missing template name.
     *
     * @return
     *          The parameter missing template name.
     */
    public String getMissingParameterTemplateName() {
        return missingParameterTemplateName;
    }
    
    /**
     * Gets the application mappings table configuration values.
     *
     * @return
     *          The application mappings table configuration values.
     */
    public List<Row> getApplicationMappings() {
        // The list is returned as configure stored it, with no copy made here. A change made by
        // one caller is seen by every later caller until configure runs again.
        return applicationMappings;
    }
}
