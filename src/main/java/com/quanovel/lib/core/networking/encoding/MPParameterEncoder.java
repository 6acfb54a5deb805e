/*
 * Packs a parameter map into an in-memory MessagePack buffer and wraps the bytes as a request
 * body; pack walks the value tree recursively and picks the MessagePack type from each value's
 * Java class.
 */
package com.quanovel.lib.core.networking.encoding;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

/**
 * Encodes maps, Object[] arrays, strings, integers, longs, booleans and null as MessagePack.
 */
public class MPParameterEncoder implements IParameterEncoder {

	@Override
	public HttpEntity encode(Map<String, Object> params) {
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		try {
			pack(packer, params);
			packer.close();
		} catch (IOException e) {
			// A buffer packer writes to memory only.
			throw new IllegalStateException(e);
		}
		return new ByteArrayEntity(packer.toByteArray());
	}

	private static void pack(MessageBufferPacker packer, Object value) throws IOException {
		if (value == null) {
			packer.packNil();
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			// Keys go through pack too, so they need not be strings; entries are written in the
			// map's iteration order.
			packer.packMapHeader(map.size());
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				pack(packer, entry.getKey());
				pack(packer, entry.getValue());
			}
		} else if (value instanceof Object[]) {
			// Only Object[] counts as an array, so a List or an int[] falls to the last branch.
			Object[] array = (Object[]) value;
			packer.packArrayHeader(array.length);
			for (Object item : array) {
				pack(packer, item);
			}
		} else if (value instanceof String) {
			packer.packString((String) value);
		} else if (value instanceof Boolean) {
			packer.packBoolean((Boolean) value);
		} else if (value instanceof Integer || value instanceof Long) {
			// Both widths go through packLong, so Integer 5 and Long 5L produce the same bytes.
			packer.packLong(((Number) value).longValue());
		} else {
			// Double, Float, Short and any other type end here, and the unchecked exception
			// escapes encode.
			throw new IllegalArgumentException("Can not encode " + value.getClass());
		}
	}
}
