package com.teltatec.ps.connectid.rp.pf;

/**
 * Custom exception for the ConnectID relying party adapter.
 */
public class ConnectIDException extends Exception {

	private static final long serialVersionUID = -5081609027998300322L;
	
	public ConnectIDException(String message) {
        super(message);
    }
	
	public ConnectIDException(String message, Throwable t){
		super(message, t);
	}

}
