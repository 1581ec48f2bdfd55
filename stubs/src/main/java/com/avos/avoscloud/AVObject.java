/*
 * Keeps each row's fields in a local map, together with the keys put and the increment deltas
 * still pending since the last save. save hands both to Server.get(), reads back the server's row
 * for the id, the dates, the ACL and the totals of incremented keys, and then clears what was
 * pending. Rows come back as the subclass registered for their class name, as AVUser for _User, or
 * as a plain AVObject. getAVObject with a class converts a stored object to that class and keeps
 * the copy. Each background method runs the same synchronous work through Background.run and
 * passes its result or error to the callback.
 */
package com.avos.avoscloud;

import org.json.JSONArray;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the LeanCloud SDK's AVObject: the client copy of a row of the in-process server,
 * by class name and objectId. put marks a key to be sent by the next save; increment sends a
 * delta that the server adds.
 */
public class AVObject {
	private static final Map<String, Class<? extends AVObject>> SUBCLASSES = new ConcurrentHashMap<>();

	private final String className;
	private String objectId;
	private Date createdAt, updatedAt;
	private AVACL acl;
	private boolean fetchWhenSave;
	final Map<String, Object> data = new HashMap<>();
	private final Set<String> dirty = new HashSet<>();
	private final Map<String, Number> increments = new HashMap<>();

	public AVObject() {
		AVClassName name = getClass().getAnnotation(AVClassName.class);
		className = name != null ? name.value() : getClass().getSimpleName();
	}

	public AVObject(String className) {
		this.className = className;
	}

	public static AVObject create(String className) {
		return new AVObject(className);
	}

	public static void registerSubclass(Class<? extends AVObject> cls) {
		SUBCLASSES.put(instantiate(null, cls).className, cls);
	}

	/** A new object for a row: of cls if given, else of the subclass registered for the class. */
	static AVObject instantiate(String className, Class<? extends AVObject> cls) {
		if (cls == null) {
			cls = SUBCLASSES.get(className);
		}
		if (cls == null) {
			return "_User".equals(className) ? new AVUser() : new AVObject(className);
		}
		try {
			Constructor<? extends AVObject> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(cls + " needs a constructor without arguments", e);
		}
	}

	/** The same row as an object of cls, sharing nothing with this one. */
	static <T extends AVObject> T convert(AVObject source, Class<T> cls) {
		AVObject target = instantiate(source.className, cls);
		target.objectId = source.objectId;
		target.createdAt = source.createdAt;
		target.updatedAt = source.updatedAt;
		target.acl = source.acl;
		target.data.putAll(source.data);
		target.dirty.addAll(source.dirty);
		target.increments.putAll(source.increments);
		return cls.cast(target);
	}

	String className() {
		return className;
	}

	void setServerState(Map<String, Object> row) {
		objectId = (String) row.get("objectId");
		createdAt = (Date) row.get("createdAt");
		updatedAt = (Date) row.get("updatedAt");
		acl = row.get("ACL") == null ? null : ((AVACL) row.get("ACL")).copy();
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void put(String key, Object value) {
		data.put(key, value);
		dirty.add(key);
		increments.remove(key);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public String getString(String key) {
		Object value = get(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(get(key));
	}

	public Date getDate(String key) {
		Object value = get(key);
		return value instanceof Date ? (Date) value : null;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value instanceof Collection) {
			return new JSONArray((Collection<?>) value);
		}
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	@SuppressWarnings("unchecked")
	public <T extends AVObject> T getAVObject(String key) {
		Object value = get(key);
		return value instanceof AVObject ? (T) value : null;
	}

	public <T extends AVObject> T getAVObject(String key, Class<T> cls) {
		Object value = get(key);
		if (!(value instanceof AVObject)) {
			return null;
		}
		if (!cls.isInstance(value)) {
			value = convert((AVObject) value, cls);
			data.put(key, value);
		}
		return cls.cast(value);
	}

	@SuppressWarnings("unchecked")
	public <T extends AVUser> T getAVUser(String key) {
		return (T) getAVObject(key, AVUser.class);
	}

	public AVFile getAVFile(String key) {
		Object value = get(key);
		return value instanceof AVFile ? (AVFile) value : null;
	}

	public void increment(String key) {
		increment(key, 1);
	}

	public void increment(String key, Number amount) {
		data.put(key, Server.add(data.get(key), amount));
		if (!dirty.contains(key)) {
			increments.put(key, Server.add(increments.get(key), amount));
		}
	}

	public void setACL(AVACL acl) {
		this.acl = acl;
		dirty.add("ACL");
	}

	public AVACL getACL() {
		return acl;
	}

	public void setFetchWhenSave(boolean fetchWhenSave) {
		this.fetchWhenSave = fetchWhenSave;
	}

	/**
	 * Sends the keys put since the last save (objects and files they hold that are not saved yet
	 * are saved first) and the increments. Keys the server holds that this copy lacks are read
	 * back when fetchWhenSave is set.
	 */
	public void save() throws AVException {
		Map<String, Object> set = new HashMap<>();
		for (String key : dirty) {
			set.put(key, "ACL".equals(key) ? (acl == null ? null : acl.copy()) : Codec.encode(data.get(key), true));
		}
		Map<String, Object> row = Server.get().save(className, objectId, set, increments);
		setServerState(row);
		for (String key : increments.keySet()) {
			data.put(key, row.get(key));
		}
		if (fetchWhenSave) {
			for (Map.Entry<String, Object> e : row.entrySet()) {
				if (!data.containsKey(e.getKey()) && !Codec.META.contains(e.getKey())) {
					data.put(e.getKey(), Codec.decode(e.getValue(), false, Collections.<String>emptySet(), null));
				}
			}
		}
		dirty.clear();
		increments.clear();
	}

	/** Replaces this copy with the server's row. */
	void refresh() throws AVException {
		Map<String, Object> row = Server.get().existingRow(className, objectId);
		data.clear();
		dirty.clear();
		increments.clear();
		Codec.decodeRow(row, this, Collections.<String>emptySet(), null);
	}

	public void saveInBackground(final SaveCallback callback) {
		Background.run(() -> {
			save();
			return null;
		}, (result, e) -> {
			if (callback != null) {
				callback.done(e);
			}
		});
	}

	public void deleteInBackground(final DeleteCallback callback) {
		Background.run(() -> {
			Server.get().delete(className, objectId);
			return null;
		}, (result, e) -> callback.done(e));
	}

	public <T extends AVObject> void fetchInBackground(final GetCallback<T> callback) {
		refreshInBackground(new RefreshCallback<T>() {
			@Override
			public void done(T object, AVException e) {
				callback.done(object, e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T extends AVObject> void refreshInBackground(final RefreshCallback<T> callback) {
		Background.run(() -> {
			refresh();
			return (T) this;
		}, callback::done);
	}
}
