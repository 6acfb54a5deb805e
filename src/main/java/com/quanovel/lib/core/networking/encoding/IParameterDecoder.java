/*
 * Contract for turning the body of an HTTP reply into a parameter map, failing with
 * DecoderFormatException when the body is not in the expected format.
 */
package com.quanovel.lib.core.networking.encoding;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IParameterDecoder {

	/**
	 * Decodes the body of a reply into its parameters.
	 */
	public Map<String, Object> decode(HttpEntity entity) throws DecoderFormatException;
}
