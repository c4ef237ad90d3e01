package com.teltatec.ps.cdr.pf.exceptions;

/**
 * To be thrown when a customer selects an account that was not one of their
 * original preselected accounts.
 */
public class AccountNotInOriginalListException extends Exception{
    /**
     * Fixed serialization version; changing it breaks deserializing previously serialized
     * instances.
     */
    public static final long serialVersionUID = 4328743L;
    
    public AccountNotInOriginalListException(String msg) {
        super(msg);
    }
}
