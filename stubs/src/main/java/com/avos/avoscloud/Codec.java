package com.avos.avoscloud;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the LeanCloud service: turns client values (AVObject, AVFile,
 * JSONArray, ...) into the server's values and back. Pointers come back as objects of the
 * registered subclass carrying their objectId, filled from their rows where included.
 */
final class Codec {
	static final Set<String> META = new HashSet<>(Arrays.asList("objectId", "createdAt", "updatedAt", "ACL"));

	/** A client value in the server's form; with save, unsaved objects and files are saved first. */
	static Object encode(Object value, boolean save) throws AVException {
		if (value instanceof AVObject) {
			AVObject object = (AVObject) value;
			if (save && object.getObjectId() == null) {
				object.save();
			}
			return new Pointer(object.className(), object.getObjectId());
		}
		if (value instanceof AVFile) {
			if (save) {
				((AVFile) value).save();
			}
			return new Pointer(Pointer.FILE, ((AVFile) value).getObjectId());
		}
		if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				list.add(encode(((JSONArray) value).opt(i), save));
			}
			return list;
		}
		if (value instanceof Object[]) {
			return encode(Arrays.asList((Object[]) value), save);
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<>();
			for (Object element : (Collection<?>) value) {
				list.add(encode(element, save));
			}
			return list;
		}
		if (value instanceof Map) {
			Map<String, Object> map = new HashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), encode(e.getValue(), save));
			}
			return map;
		}
		return value;
	}

	/**
	 * Fills target from a row. includes and selected are dotted key paths (selected null: all
	 * keys); the part before a dot names the key of this row, the rest applies to the row it points to.
	 */
	static void decodeRow(Map<String, Object> row, AVObject target, Set<String> includes, Set<String> selected) {
		target.setServerState(row);
		for (Map.Entry<String, Object> e : row.entrySet()) {
			String key = e.getKey();
			Set<String> subSelected = below(selected, key);
			if (META.contains(key) || selected != null && !selected.contains(key) && subSelected == null) {
				continue;
			}
			Set<String> subIncludes = below(includes, key);
			target.data.put(key, decode(e.getValue(), includes.contains(key) || subIncludes != null,
					subIncludes == null ? Collections.<String>emptySet() : subIncludes, subSelected));
		}
	}

	static Object decode(Object value, boolean included, Set<String> includes, Set<String> selected) {
		if (value instanceof Pointer) {
			Pointer pointer = (Pointer) value;
			if (Pointer.FILE.equals(pointer.className)) {
				return new AVFile(pointer.objectId);
			}
			AVObject object = AVObject.instantiate(pointer.className, null);
			object.setObjectId(pointer.objectId);
			Map<String, Object> row = included ? Server.get().row(pointer.className, pointer.objectId) : null;
			if (row != null) {
				decodeRow(row, object, includes, selected);
			}
			return object;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object element : (List<?>) value) {
				list.add(decode(element, included, includes, selected));
			}
			return list;
		}
		if (value instanceof Map) {
			return new HashMap<>((Map<?, ?>) value);
		}
		return value;
	}

	/** The paths below key ("a.b" below "a" is "b"), or null when none goes below it. */
	private static Set<String> below(Set<String> paths, String key) {
		Set<String> result = null;
		if (paths != null) {
			for (String path : paths) {
				if (path.startsWith(key + ".")) {
					if (result == null) {
						result = new HashSet<>();
					}
					result.add(path.substring(key.length() + 1));
				}
			}
		}
		return result;
	}
}
