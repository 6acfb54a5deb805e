/*
 * Reads the whole HTTP body into memory, unpacks one MessagePack value from it and converts that
 * value into plain Java objects. decode handles reading and the check that the top level is a map;
 * toObject converts type by type and recurses into arrays and maps.
 */
package com.quanovel.lib.core.networking.encoding;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

/**
 * Decodes a MessagePack map: booleans as Boolean, strings as String, integers as Long, floats as
 * Double, arrays as Object[] and maps as Map.
 */
public class MPParameterDecoder implements IParameterDecoder {

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> decode(HttpEntity entity) throws DecoderFormatException {
		Object decoded;
		try {
			// Any IOException or MessagePackException from reading or unpacking is rethrown as
			// DecoderFormatException with the cause kept; only the first value is unpacked, so any
			// bytes after it are not looked at.
			decoded = toObject(MessagePack.newDefaultUnpacker(EntityUtils.toByteArray(entity)).unpackValue());
		} catch (IOException | MessagePackException e) {
			throw new DecoderFormatException("Reply is not MessagePack", e);
		}
		// A well-formed reply whose top level is, say, an array or a string still fails here.
		if (!(decoded instanceof Map)) {
			throw new DecoderFormatException("Reply is not a MessagePack map", null);
		}
		return (Map<String, Object>) decoded;
	}

	private static Object toObject(Value value) throws DecoderFormatException {
		switch (value.getValueType()) {
		case NIL:
			return null;
		case BOOLEAN:
			return value.asBooleanValue().getBoolean();
		case INTEGER:
			return value.asIntegerValue().toLong();
		case FLOAT:
			return value.asFloatValue().toDouble();
		case STRING:
			return value.asStringValue().asString();
		case ARRAY:
			ArrayValue array = value.asArrayValue();
			Object[] items = new Object[array.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = toObject(array.get(i));
			}
			return items;
		case MAP:
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<Value, Value> entry : value.asMapValue().entrySet()) {
				// Keys are converted like values and then stringified, so integer key 1 becomes
				// "1" and nil becomes "null"; when two keys stringify alike, the later one in
				// iteration order wins.
				map.put(String.valueOf(toObject(entry.getKey())), toObject(entry.getValue()));
			}
			return map;
		// Binary and extension values end here.
		default:
			throw new DecoderFormatException("Can not decode " + value.getValueType(), null);
		}
	}
}
