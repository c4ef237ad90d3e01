package com.teltatec.ps.pf.adapter.idp.json;

/**
 * The consent API's list answer: the number of consents and the consents themselves.
 */
public class Embedded {
	private int count;
	private Consents _embedded;

	public int getCount() {
		return count;
	}

	public void setCount(final int count) {
		this.count = count;
	}

	public Consents get_embedded() {
		return _embedded;
	}

	public void set_embedded(final Consents _embedded) {
		this._embedded = _embedded;
	}
}
