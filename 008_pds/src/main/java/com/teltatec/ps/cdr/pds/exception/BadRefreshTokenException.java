/*
 * Checked exception for a rejected refresh token, carrying a message and optionally the underlying
 * cause.
 */
package com.teltatec.ps.cdr.pds.exception;

public class BadRefreshTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadRefreshTokenException(String msg, Throwable e) {
		super(msg,e);
	}

	public BadRefreshTokenException(String msg) {
		super(msg);
	}

}
