package com.teltatec.ps.cdr.pf.filters.wrappers;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Pass-through response wrapper; every call goes to the wrapped response.
 */
public class BasicResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * Construct a wrapper for the HTTP response
	 * @param response Injected response
	 */
	public BasicResponseWrapper(HttpServletResponse response) {
		super(response);
	}
	
}
