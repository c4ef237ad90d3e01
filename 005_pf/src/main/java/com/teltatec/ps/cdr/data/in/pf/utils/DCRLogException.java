/*
 * Checked exception carrying only a message.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

public class DCRLogException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public DCRLogException(String msg)
	{
		super(msg);
	}
}
