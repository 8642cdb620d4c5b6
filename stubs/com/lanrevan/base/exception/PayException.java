// Stand-in for the Lanrevan payment SDK's PayException: a failed request.
package com.lanrevan.base.exception;

public class PayException extends Exception {
	private static final long serialVersionUID = 1L;

	public PayException(Throwable cause) {
		super(cause);
	}
}
