/*
 * Checked exception a decoder throws when a reply body cannot be turned into parameters; the cause
 * may be null.
 */
package com.quanovel.lib.core.networking.encoding;

/**
 * A reply that is not in the decoder's format.
 */
public class DecoderFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecoderFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
