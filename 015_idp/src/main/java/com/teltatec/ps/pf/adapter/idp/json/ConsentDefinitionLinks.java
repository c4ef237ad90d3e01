/*
 * Mutable holder that pairs a self link with an array of localization links; both stay null until
 * set.
 */
package com.teltatec.ps.pf.adapter.idp.json;

public class ConsentDefinitionLinks {
	private Localization[] localizations;
	private SelfLinks self;

	public SelfLinks getSelf() {
		return self;
	}

	public void setSelf(final SelfLinks self) {
		this.self = self;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public Localization[] getLocalizations() {
		return localizations;
	}

	public void setLocalizations(final Localization[] localizations) {
		this.localizations = localizations;
	}

}
