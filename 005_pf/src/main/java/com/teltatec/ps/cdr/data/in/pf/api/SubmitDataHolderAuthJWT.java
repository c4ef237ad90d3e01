/*
 * Request body for the submit-JWT action, holding the response string from the data holder; the
 * schema marks it required.
 */
package com.teltatec.ps.cdr.data.in.pf.api;

import io.swagger.v3.oas.annotations.media.Schema;

public class SubmitDataHolderAuthJWT {

	private String response;

	@Schema(description = "The data holder auth JWT response.", required = true)
	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
