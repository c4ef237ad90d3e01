/*
 * Mutable holder for three links: a localization, a self link and a definition link, each set on
 * its own and null until set.
 */
package com.teltatec.ps.pf.adapter.idp.json;

public class Links {
	private Localization localization;
	private SelfLinks self;
	private DefinitionLinks definition;

	/**
	 * A single localization here, unlike the array that ConsentDefinitionLinks holds.
	 */
	public Localization getLocalization() {
		return localization;
	}

	public void setLocalization(final Localization localization) {
		this.localization = localization;
	}

	public SelfLinks getSelf() {
		return self;
	}

	public void setSelf(final SelfLinks self) {
		this.self = self;
	}

	public DefinitionLinks getDefinition() {
		return definition;
	}

	public void setDefinition(final DefinitionLinks definition) {
		this.definition = definition;
	}

}
