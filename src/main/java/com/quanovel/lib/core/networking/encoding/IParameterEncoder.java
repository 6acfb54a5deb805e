/*
 * Contract for turning a parameter map into an HTTP request body; encode declares no checked
 * exception.
 */
package com.quanovel.lib.core.networking.encoding;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IParameterEncoder {

	/**
	 * Encodes the parameters as the body of a request.
	 */
	public HttpEntity encode(Map<String, Object> params);
}
