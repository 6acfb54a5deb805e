package com.quanovel.lib.core.networking;

import com.quanovel.lib.core.networking.encoding.DecoderFormatException;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IEndpoint {

	/**
	 * Generates a request to the endpoint.
	 * @param deviceInfo
	 * @param bundleInfo
	 * @param otherParams Events hash or device tokens
	 */
	public HttpRequest generateRequest(Map<String, Object> deviceInfo, Map<String, Object> bundleInfo, Map<String, Object> otherParams);
	
	/**
	 * Callers in this package read the result by key, e.g. SessionJob expects "ok".
	 */
	public Map<String, Object> parseResponse(HttpEntity entity) throws DecoderFormatException;
}
