/*
 * Carries the data holder redirect URL returned while the flow waits for an authorization code to
 * be submitted.
 */
package com.teltatec.ps.cdr.data.in.pf.api;

import io.swagger.v3.oas.annotations.media.Schema;

public class DataHolderAuthCodeRequired {

	private String redirectUrl;

	@Schema(description = "Data Holder redirection URL.")
	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
