/*
 * Unchecked exception that pairs a TRCode with an optional message or cause; getCode returns the
 * code given at construction, which the constructors store without checking.
 */
package com.talvobex.pc.dm.exception;

public class TRException extends RuntimeException {

	private static final long serialVersionUID = 5193927398785710869L;

	private TRCode _code;

	public TRException (TRCode pCode) {
		_code = pCode;
	}

	public TRException (TRCode pCode, String pMessage) {
		super (pMessage);
		_code = pCode;
	}

	public TRException (TRCode pCode, Throwable pThrowable) {
		super(pThrowable);
		_code = pCode;
	}

	public TRCode getCode() {
		return _code;
	}

}
