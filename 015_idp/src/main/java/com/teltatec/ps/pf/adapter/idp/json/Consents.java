/*
 * Wraps an array of consents behind one getter/setter pair.
 */
package com.teltatec.ps.pf.adapter.idp.json;

public class Consents {
	private Consent[] consents;

	public Consent[] getConsents() {
		return consents;
	}

	public void setConsents(final Consent[] consents) {
		this.consents = consents;
	}
}
