/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.alnenor.droid.data;

public class BarzException extends RuntimeException {
	private static final long serialVersionUID = 6280094377010852815L;
	
	public BarzException(final String message) {
		super(message);
	}
	
}
