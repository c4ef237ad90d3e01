/*
 * Checked exception offering cause-only, message-with-cause and message-only constructors.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

public class CDRException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CDRException(Throwable e)
	{
		super(e);
	}

	public CDRException(String msg, Throwable e)
	{
		super(msg, e);
	}

	public CDRException(String msg)
	{
		super(msg);
	}
}
