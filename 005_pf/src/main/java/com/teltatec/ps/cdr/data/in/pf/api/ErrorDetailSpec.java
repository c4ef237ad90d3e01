package com.teltatec.ps.cdr.data.in.pf.api;

import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.spec.AuthnErrorDetailSpec;

/**
 * @see ActionSpec
 */
public class ErrorDetailSpec {

	/**
	 * A submitted body named an attribute the action's model does not have.
	 */
	public static final AuthnErrorDetailSpec INVALID_ATTRIBUTE_NAME = new AuthnErrorDetailSpec.Builder()
			.code("INVALID_ATTRIBUTE_NAME").message("The attribute name is not valid for this action.")
			.parentCode(CommonErrorSpec.VALIDATION_ERROR.getCode()).build();
}
