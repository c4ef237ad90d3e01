/*
 * Plain mutable bean for one consent record: each getter returns its field as last stored, and
 * each setter replaces it, with no checks or copying. The getter and setter pairs follow bean
 * naming, so a property-based mapper can fill an instance field by field.
 */
package com.teltatec.ps.pf.adapter.idp.json;

/**
 * A consent record of the consent API; every member stays null until set.
 */
public class Consent {
	private String id;
	private String status;
	private String subject;
	private String actor;
	private String audience;
	/**
	 * A nested object rather than flat fields, so callers must check it for null before reading
	 * its version or locale.
	 */
	private Definition definition;
	/**
	 * These texts belong to the record itself, apart from any localization of its definition.
	 */
	private String dataText;
	private String purposeText;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getActor() {
		return actor;
	}

	public void setActor(final String actor) {
		this.actor = actor;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(final String audience) {
		this.audience = audience;
	}

	public Definition getDefinition() {
		return definition;
	}

	public void setDefinition(final Definition definition) {
		this.definition = definition;
	}

	public String getDataText() {
		return dataText;
	}

	public void setDataText(final String dataText) {
		this.dataText = dataText;
	}

	public String getPurposeText() {
		return purposeText;
	}

	public void setPurposeText(final String purposeText) {
		this.purposeText = purposeText;
	}
}
