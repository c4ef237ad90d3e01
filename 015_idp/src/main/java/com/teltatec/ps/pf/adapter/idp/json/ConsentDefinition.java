package com.teltatec.ps.pf.adapter.idp.json;

/**
 * A consent definition; its localizations are embedded only when asked for with
 * expand=localizations.
 */
public class ConsentDefinition {
	private String id;
	private ConsentDefinitionEmbedded _embedded;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public ConsentDefinitionEmbedded get_embedded() {
		return _embedded;
	}

	public void set_embedded(final ConsentDefinitionEmbedded _embedded) {
		this._embedded = _embedded;
	}
}
