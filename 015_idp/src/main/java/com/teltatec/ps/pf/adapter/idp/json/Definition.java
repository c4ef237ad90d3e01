package com.teltatec.ps.pf.adapter.idp.json;

/**
 * The definition a consent record refers to: its id, locale, the version consented to and the
 * definition's current version in that locale.
 */
public class Definition {
	private String id;
	private String locale;
	private String version;
	private String currentVersion;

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

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(final String currentVersion) {
		this.currentVersion = currentVersion;
	}
}
