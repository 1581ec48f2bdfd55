package com.avos.avoscloud;

import org.json.JSONArray;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the LeanCloud SDK's AVObject: a row of the in-process server, by class name and objectId. */
public class AVObject {
	private String className;
	private String objectId;
	private Date createdAt, updatedAt;
	private AVACL acl;
	final Map<String, Object> data = new HashMap<>();

	public AVObject() {
	}

	public AVObject(String className) {
		this.className = className;
	}

	public static AVObject create(String className) {
		return new AVObject(className);
	}

	public static void registerSubclass(Class<? extends AVObject> cls) {
	}

	public String getClassName() {
		return className;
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
	}

	public Object get(String key) {
		return data.get(key);
	}

	public String getString(String key) {
		return (String) get(key);
	}

	public int getInt(String key) {
		Object v = get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(get(key));
	}

	public Date getDate(String key) {
		return (Date) get(key);
	}

	public JSONArray getJSONArray(String key) {
		return (JSONArray) get(key);
	}

	@SuppressWarnings("unchecked")
	public <T extends AVObject> T getAVObject(String key) {
		return (T) get(key);
	}

	public <T extends AVObject> T getAVObject(String key, Class<T> cls) {
		return cls.cast(get(key));
	}

	@SuppressWarnings("unchecked")
	public <T extends AVUser> T getAVUser(String key) {
		return (T) get(key);
	}

	public AVFile getAVFile(String key) {
		return (AVFile) get(key);
	}

	public void increment(String key) {
		increment(key, 1);
	}

	public void increment(String key, Number amount) {
	}

	public void setACL(AVACL acl) {
		this.acl = acl;
	}

	public AVACL getACL() {
		return acl;
	}

	public void setFetchWhenSave(boolean fetchWhenSave) {
	}

	public void save() throws AVException {
	}

	public void saveInBackground(SaveCallback callback) {
	}

	public void deleteInBackground(DeleteCallback callback) {
	}

	public <T extends AVObject> void fetchInBackground(GetCallback<T> callback) {
	}

	public <T extends AVObject> void refreshInBackground(RefreshCallback<T> callback) {
	}
}
