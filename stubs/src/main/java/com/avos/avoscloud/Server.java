package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Part of the stand-in for the LeanCloud service: the in-process server's store. Rows are kept by
 * class name and objectId as maps of server values (String, Number, Boolean, Date, List, Map,
 * Pointer, AVACL under "ACL"); passwords and file bytes are kept beside them, and the session's
 * user is the client's current user. AVOSCloud.initialize replaces it with an empty one.
 */
final class Server {
	private static Server current = new Server();

	private final Map<String, Map<String, Map<String, Object>>> classes = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private long lastTime;
	AVUser currentUser;

	static Server get() {
		return current;
	}

	static void reset() {
		current = new Server();
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	private Map<String, Map<String, Object>> table(String className) {
		Map<String, Map<String, Object>> table = classes.get(className);
		if (table == null) {
			table = new LinkedHashMap<>();
			classes.put(className, table);
		}
		return table;
	}

	/** Copies of all rows of a class, oldest first. */
	synchronized List<Map<String, Object>> rows(String className) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : table(className).values()) {
			rows.add(new HashMap<>(row));
		}
		return rows;
	}

	synchronized Map<String, Object> row(String className, String objectId) {
		Map<String, Object> row = table(className).get(objectId);
		return row == null ? null : new HashMap<>(row);
	}

	/** The row, or OBJECT_NOT_FOUND (101) when there is none. */
	synchronized Map<String, Object> existingRow(String className, String objectId) throws AVException {
		Map<String, Object> row = row(className, objectId);
		if (row == null) {
			throw new AVException(AVException.OBJECT_NOT_FOUND, "Object is not found.");
		}
		return row;
	}

	synchronized Map<String, Object> findRow(String className, String key, Object value) {
		for (Map<String, Object> row : table(className).values()) {
			if (Objects.equals(row.get(key), value)) {
				return new HashMap<>(row);
			}
		}
		return null;
	}

	/** Creates (objectId null) or updates a row; the server's hooks run before and after. */
	synchronized Map<String, Object> save(String className, String objectId, Map<String, Object> set,
			Map<String, Number> increments) throws AVException {
		Map<String, Object> old = objectId == null ? null : existingRow(className, objectId);
		Map<String, Object> row = old == null ? new HashMap<String, Object>() : new HashMap<>(old);
		row.putAll(set);
		for (Map.Entry<String, Number> e : increments.entrySet()) {
			row.put(e.getKey(), add(row.get(e.getKey()), e.getValue()));
		}
		Date now = now();
		if (old == null) {
			row.put("objectId", newId());
			row.put("createdAt", now);
		}
		row.put("updatedAt", now);
		Hooks.beforeSave(this, className, row, old == null);
		table(className).put((String) row.get("objectId"), row);
		Hooks.afterSave(this, className, old, row);
		return new HashMap<>(row);
	}

	synchronized void delete(String className, String objectId) throws AVException {
		Map<String, Object> row = table(className).get(objectId);
		if (row != null) {
			Hooks.beforeDelete(this, className, row);
			table(className).remove(objectId);
			Hooks.afterDelete(this, className, row);
		}
	}

	/** Changes a counter field in place, as the server's own hooks do. */
	synchronized void increment(Object pointer, String key, int amount) {
		Map<String, Object> row = stored(pointer);
		if (row != null) {
			row.put(key, add(row.get(key), amount));
		}
	}

	/** Sets (null: removes) a field in place, as the server's own hooks do. */
	synchronized void put(Object pointer, String key, Object value) {
		Map<String, Object> row = stored(pointer);
		if (row != null && value != null) {
			row.put(key, value);
		} else if (row != null) {
			row.remove(key);
		}
	}

	/** The stored row itself (not a copy) that a pointer points to, or null. */
	private Map<String, Object> stored(Object pointer) {
		return pointer instanceof Pointer ? table(((Pointer) pointer).className).get(((Pointer) pointer).objectId) : null;
	}

	static Number add(Object value, Number amount) {
		if (value instanceof Double || amount instanceof Double) {
			return (value instanceof Number ? ((Number) value).doubleValue() : 0) + amount.doubleValue();
		}
		return (value instanceof Number ? ((Number) value).intValue() : 0) + amount.intValue();
	}

	/** Strictly increasing, so that rows saved in the same millisecond still order by time. */
	private Date now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return new Date(lastTime);
	}

	synchronized void setPassword(String userId, String password) {
		passwords.put(userId, password);
	}

	synchronized String password(String userId) {
		return passwords.get(userId);
	}

	synchronized String putFile(byte[] data) {
		String id = newId();
		files.put(id, data);
		return id;
	}

	synchronized byte[] file(String id) {
		return files.get(id);
	}

	synchronized void deleteFile(String id) {
		files.remove(id);
	}
}
