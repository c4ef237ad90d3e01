/*
 * Checked exception carrying a message and, in its second form, the cause it wraps.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

public class DCRConfigException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DCRConfigException(String msg)
	{
		super(msg);
	}

	public DCRConfigException(String msg, Throwable e)
	{
		super(msg, e);
	}
}
