package com.teltatec.ps.cdr.data.in.pf.api;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Body of the code action; code holds the returned authorization code.
 */
public class SubmitDataHolderAuthCode {

	private String code;

	@Schema(description = "The data holder authorization code.", required = true)
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
