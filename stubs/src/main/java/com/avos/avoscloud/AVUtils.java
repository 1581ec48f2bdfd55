package com.avos.avoscloud;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the LeanCloud SDK's AVUtils: copies a row that a cloud function answered as a map
 * into an AVObject. {"__type": "Pointer"} and {"__type": "File"} maps become an object or file
 * with that objectId; other maps stay maps.
 */
public class AVUtils {
	public static void copyPropertiesFromMapToAVObject(Map<String, Object> map, AVObject target) {
		target.setServerState(map);
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Map && ((Map<?, ?>) value).get("__type") != null) {
				Map<?, ?> ref = (Map<?, ?>) value;
				value = new Pointer("Pointer".equals(ref.get("__type")) ? (String) ref.get("className") : Pointer.FILE,
						(String) ref.get("objectId"));
			}
			if (!Codec.META.contains(e.getKey())) {
				target.data.put(e.getKey(), Codec.decode(value, false, null, null));
			}
		}
	}
}
