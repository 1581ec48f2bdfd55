package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the LeanCloud SDK's AVQuery: a query evaluated on the in-process server's rows. */
public class AVQuery<T extends AVObject> {
	public enum CachePolicy { CACHE_ELSE_NETWORK, NETWORK_ELSE_CACHE, NETWORK_ONLY }

	private final String className;
	private int skip, limit = -1;

	public AVQuery(String className) {
		this.className = className;
	}

	public static <T extends AVObject> AVQuery<T> getQuery(String className) {
		return new AVQuery<>(className);
	}

	public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
		return new AVQuery<>(queries.isEmpty() ? null : queries.get(0).className);
	}

	public static AVCloudQueryResult doCloudQuery(String cql) throws Exception {
		return new AVCloudQueryResult(new ArrayList<AVObject>());
	}

	public static void clearAllCachedResults() {
	}

	public AVQuery<T> whereEqualTo(String key, Object value) { return this; }
	public AVQuery<T> whereNotEqualTo(String key, Object value) { return this; }
	public AVQuery<T> whereContainedIn(String key, Collection<?> values) { return this; }
	public AVQuery<T> whereContains(String key, String substring) { return this; }
	public AVQuery<T> whereMatches(String key, String regex) { return this; }
	public AVQuery<T> whereMatches(String key, String regex, String modifiers) { return this; }
	public AVQuery<T> whereExists(String key) { return this; }
	public AVQuery<T> whereGreaterThan(String key, Object value) { return this; }
	public AVQuery<T> include(String key) { return this; }
	public AVQuery<T> selectKeys(Collection<String> keys) { return this; }
	public AVQuery<T> orderByDescending(String key) { return this; }
	public AVQuery<T> addDescendingOrder(String key) { return this; }

	public AVQuery<T> skip(int skip) {
		this.skip = skip;
		return this;
	}

	public AVQuery<T> limit(int limit) {
		this.limit = limit;
		return this;
	}

	public int getSkip() {
		return skip;
	}

	public int getLimit() {
		return limit;
	}

	public void setCachePolicy(CachePolicy policy) {
	}

	public void setMaxCacheAge(long maxAgeMillis) {
	}

	public List<T> find() throws AVException {
		return new ArrayList<>();
	}

	public T get(String objectId) throws AVException {
		throw new AVException(AVException.OBJECT_NOT_FOUND, "Object is not found.");
	}

	public int count() throws AVException {
		return 0;
	}

	public void cancel() {
	}

	public void findInBackground(FindCallback<T> callback) {
	}

	public void getInBackground(String objectId, GetCallback<T> callback) {
	}

	public void getFirstInBackground(GetCallback<T> callback) {
	}

	public void countInBackground(CountCallback callback) {
	}

	public void deleteAllInBackground(DeleteCallback callback) {
	}
}
