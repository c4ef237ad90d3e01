package com.teltatec.ps.pf.adapter.idp;

/**
 * Per-user T&C consent state, pairing the version the user consented to with the current
 * definition's version.
 */
public class TnC {
	private boolean accepted;
	private Integer major_version;
	private Integer minor_version;
	private Integer current_major;
	private Integer current_minor;
	private String id;
	private String locale;
	
	public TnC(String id, String locale, String status, String consent_version, String current_version) {
		
		// Only the exact string "accepted" counts as accepted.
		this.accepted = ("accepted").contentEquals(status);
		
		if (consent_version!=null) {
			// The dot is regex-escaped because split takes a pattern; "2.1" gives major 2, minor
			// 1.
			String[] parts = consent_version.split("\\.");
			this.major_version=Integer.parseInt(parts[0]);
			this.minor_version=Integer.parseInt(parts[1]);
		} else {
			// A missing consent version is treated as 1.0.
			this.major_version=1;
			this.minor_version=0;
		}
		
		// without a user consent version, the current version also defaults to 1.0
		if (consent_version!=null && current_version!=null) {
			String[] parts = current_version.split("\\.");
			this.current_major=Integer.parseInt(parts[0]);
			this.current_minor=Integer.parseInt(parts[1]);
		} else {
			this.current_major=1;
			this.current_minor=0;
		}
		
		this.id = id;
		this.locale = locale;
	}
	
	/**
	 * Has the user accepted the T&C
	 * 
	 * @return if the user has accepted the T&C.
	 */
	public Boolean isAccepted() {
		return this.accepted;
	}
	
	/**
	 * Has the user accepted the latest version of the T&C
	 * 
	 * @return if the user has accepted the latest version of the T&C
	 */
	public Boolean isLatest() {
		// Integer.equals compares values; == would compare references and fail for values outside
		// the Integer cache.
		return (major_version.equals(current_major) && minor_version.equals(current_minor));
	}
	
	/**
	 * The ID of this T&C definition (to identify same T&C on different locales)
	 * 
	 * @return the ID of this T&C definition
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * Locale of this T&C definition
	 * 
	 * @return the locale of this T&C definition
	 */
	public String getLocale() {
		return this.locale;
	}	
	
	/**
	 * Return if the user has a null consent (version 0.0).
	 * 
	 * @return true or false
	 */
	public Boolean isNullConsent() {
		// True only when the consent version string parsed to 0.0.
		return (major_version.equals(0) && minor_version.equals(0));
	}	
}
