package com.teltatec.ps.cdr.pf.cdr.par;

/**
 * A pushed authorization request or request object that breaks a rule: the OAuth error code and its
 * description.
 */
public class InvalidPARException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public InvalidPARException(String errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
