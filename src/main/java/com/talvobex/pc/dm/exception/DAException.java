/*
 * Checked exception that holds a message and, optionally, a cause, both passed straight to
 * Exception.
 */
package com.talvobex.pc.dm.exception;

public class DAException extends Exception {

	private static final long serialVersionUID = -1086376519741081558L;

	public DAException (String pMessage) {
		super (pMessage);
	}

	public DAException (String pMessage, Throwable pThrowable) {
		super(pMessage, pThrowable);
	}
}
