/*
 * Defines the three states the flow can pause in as static AuthnStateSpec constants. Each gives a
 * status string, a description, the model class of the data returned in that state, and exactly
 * one allowed action from ActionSpec. The pairs match by kind: JWT required takes the JWT
 * submission, code required takes the code, and selection required takes the selection.
 */
package com.teltatec.ps.cdr.data.in.pf.api;

import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

/**
 * @see AuthnAdapterSpec
 * @see ActionSpec
 */
public class StateSpec {

	public static final AuthnStateSpec<DataHolderAuthJWTRequired> DATAHOLDER_AUTHJWT_REQUIRED =
			new AuthnStateSpec.Builder().status("DATAHOLDER_AUTHJWT_REQUIRED").description("Data Holder Authorization JWT Required")
					.modelClass(DataHolderAuthJWTRequired.class).action(ActionSpec.SUBMIT_DATAHOLDER_JWT).build();

	public static final AuthnStateSpec<DataHolderAuthCodeRequired> DATAHOLDER_AUTHCODE_REQUIRED =
			new AuthnStateSpec.Builder().status("DATAHOLDER_AUTHCODE_REQUIRED").description("Data Holder Authorization Code Required")
					.modelClass(DataHolderAuthCodeRequired.class).action(ActionSpec.SUBMIT_DATAHOLDER_CODE).build();

	public static final AuthnStateSpec<DataHolderSelectionRequired> DATAHOLDER_SELECTION_REQUIRED =
			new AuthnStateSpec.Builder().status("DATAHOLDER_SELECTION_REQUIRED").description("Data Holder Selection Required")
					.modelClass(DataHolderSelectionRequired.class).action(ActionSpec.SUBMIT_DATAHOLDER_SELECTION).build();
}
