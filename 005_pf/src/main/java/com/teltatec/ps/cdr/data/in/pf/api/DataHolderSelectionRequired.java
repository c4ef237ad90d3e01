/*
 * Carries the list of data holders offered while the flow waits for a selection; the list is
 * stored and returned as given, not copied.
 */
package com.teltatec.ps.cdr.data.in.pf.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class DataHolderSelectionRequired {

	private List<ReducedDataHolder> dataHolderList;

	/**
	 * The accessors are named dataHolder, not dataHolderList, so bean-based serialization exposes
	 * the list under dataHolder.
	 */
	@Schema(description = "A list of data holders that are supported by this adapter instance.")
	public List<ReducedDataHolder> getDataHolder() {
		return dataHolderList;
	}

	public void setDataHolder(List<ReducedDataHolder> dataHolderList) {
		this.dataHolderList = dataHolderList;
	}
}
