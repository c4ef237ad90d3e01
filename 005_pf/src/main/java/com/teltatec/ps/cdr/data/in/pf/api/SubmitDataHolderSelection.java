/*
 * Request body for the selection action, carrying the chosen data holder as a string; the schema
 * marks it required.
 */
package com.teltatec.ps.cdr.data.in.pf.api;

import io.swagger.v3.oas.annotations.media.Schema;

public class SubmitDataHolderSelection {

	private String dataHolder;

	@Schema(description = "The data holder selection.", required = true)
	public String getDataHolder() {
		return dataHolder;
	}

	public void setDataHolder(String dataHolder) {
		this.dataHolder = dataHolder;
	}
}
