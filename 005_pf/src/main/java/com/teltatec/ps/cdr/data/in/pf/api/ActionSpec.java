/*
 * Defines the three actions a client can submit during authentication as static AuthnActionSpec
 * constants. Each one binds an action id to the model class its request body maps to and to the
 * validation error it can report.
 */
package com.teltatec.ps.cdr.data.in.pf.api;

import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;

/**
 * @see AuthnAdapterSpec
 * @see StateSpec
 */
public class ActionSpec {

	/**
	 * All three actions declare the same error pair: the common validation error, detailed as an
	 * invalid attribute name. StateSpec reads these constants to attach each action to its state.
	 */
	public static final AuthnActionSpec<SubmitDataHolderAuthJWT> SUBMIT_DATAHOLDER_JWT = new AuthnActionSpec.Builder().id("submitDataHolderAuthJWT")
			.description("Submit the returning data holder authorization JARM response.").modelClass(SubmitDataHolderAuthJWT.class)
			.error(CommonErrorSpec.VALIDATION_ERROR).errorDetail(ErrorDetailSpec.INVALID_ATTRIBUTE_NAME).build();

	public static final AuthnActionSpec<SubmitDataHolderAuthCode> SUBMIT_DATAHOLDER_CODE = new AuthnActionSpec.Builder().id("submitDataHolderAuthCode")
			.description("Submit the returning data holder authorization code.").modelClass(SubmitDataHolderAuthCode.class)
			.error(CommonErrorSpec.VALIDATION_ERROR).errorDetail(ErrorDetailSpec.INVALID_ATTRIBUTE_NAME).build();

	public static final AuthnActionSpec<SubmitDataHolderSelection> SUBMIT_DATAHOLDER_SELECTION = new AuthnActionSpec.Builder().id("submitDataHolderSelection")
			.description("Submit the selected data holder issuer.").modelClass(SubmitDataHolderSelection.class)
			.error(CommonErrorSpec.VALIDATION_ERROR).errorDetail(ErrorDetailSpec.INVALID_ATTRIBUTE_NAME).build();
}
