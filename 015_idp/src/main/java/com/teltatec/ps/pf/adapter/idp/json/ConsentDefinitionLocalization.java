/*
 * Plain mutable bean for one localization of a definition; each setter stores its argument
 * unchanged and each getter returns it as stored.
 */
package com.teltatec.ps.pf.adapter.idp.json;

/**
 * One localization of a consent definition: its locale, version and texts.
 */
public class ConsentDefinitionLocalization {
	private String id;
	/**
	 * The tests write locales with a hyphen, as "fr-FR", while accessor calls pass "en_US" with an
	 * underscore.
	 */
	private String locale;
	/**
	 * Kept as text, such as "1.0" or "2.0", and not as a number.
	 */
	private String version;
	private String titleText;
	private String dataText;
	private String purposeText;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(final String locale) {
		this.locale = locale;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(final String titleText) {
		this.titleText = titleText;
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
