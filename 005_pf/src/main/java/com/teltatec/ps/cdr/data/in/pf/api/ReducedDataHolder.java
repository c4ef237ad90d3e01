/*
 * Serializable pair of issuer and sector, a reduced view of a data holder for the selection list;
 * both values are fixed at construction and may be null.
 */
package com.teltatec.ps.cdr.data.in.pf.api;

import java.io.Serializable;

public class ReducedDataHolder implements Serializable {

	private static final long serialVersionUID = -1000492652123383268L;

	private final String issuer;
	private final String sector;

	public ReducedDataHolder(final String issuer, final String sector) {
		this.issuer = issuer;
		this.sector = sector;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSector() {
		return sector;
	}
}
