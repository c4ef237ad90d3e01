/*
 * Mutable holder for one array of consent definition localizations.
 */
package com.teltatec.ps.pf.adapter.idp.json;

public class ConsentDefinitionEmbedded {

	private ConsentDefinitionLocalization[] localizations;

	public ConsentDefinitionLocalization[] getLocalizations() {
		// Returns the held array itself, so it is null until set.
		return localizations;
	}

	public void setLocalizations(final ConsentDefinitionLocalization[] localizations) {
		this.localizations = localizations;
	}
}
