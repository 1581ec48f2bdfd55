package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Stand-in for the LeanCloud SDK's AVQuery: a query evaluated on the in-process server's rows.
 * Constraints on one key all hold; an OR query holds when one of its sub-queries does. Orders are
 * descending, a missing key sorting lowest; rows equal in every order key stay oldest first.
 * Without limit a page holds 100 rows. The server is always reachable, so cache policies read it
 * directly.
 */
public class AVQuery<T extends AVObject> {
	public enum CachePolicy { CACHE_ELSE_NETWORK, NETWORK_ELSE_CACHE, NETWORK_ONLY }

	private interface Condition {
		boolean test(Object value);
	}

	private static final int DEFAULT_LIMIT = 100;

	private final String className;
	private final Class<? extends AVObject> resultClass;
	private final List<Predicate<Map<String, Object>>> conditions = new ArrayList<>();
	private List<AVQuery<T>> alternatives;
	private AVException invalid;
	private final Map<String, Object> equalities = new HashMap<>();
	private final List<String> order = new ArrayList<>();
	private final Set<String> includes = new HashSet<>();
	private Set<String> selected;
	private int skip, limit = -1;
	private volatile boolean cancelled;

	public AVQuery(String className) {
		this(className, null);
	}

	AVQuery(String className, Class<? extends AVObject> resultClass) {
		this.className = className;
		this.resultClass = resultClass;
	}

	public static <T extends AVObject> AVQuery<T> getQuery(String className) {
		return new AVQuery<>(className);
	}

	/** Rows that match one of the queries; over no queries, no rows. */
	public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
		AVQuery<T> first = queries.isEmpty() ? null : queries.get(0);
		AVQuery<T> query = new AVQuery<>(first == null ? null : first.className, first == null ? null : first.resultClass);
		query.alternatives = new ArrayList<>(queries);
		return query;
	}

	/** CQL of the form "select k1, k2 from Class" (or "select * from Class"). */
	public static AVCloudQueryResult doCloudQuery(String cql) throws Exception {
		// Only a bare select list and class name match this pattern, so a CQL string with a where,
		// order by or limit clause is refused here with code 300, while LeanCloud's CQL accepts
		// those clauses.
		Matcher m = Pattern.compile("select\\s+(.+?)\\s+from\\s+(\\w+)", Pattern.CASE_INSENSITIVE).matcher(cql.trim());
		if (!m.matches()) {
			throw new AVException(300, "CQL syntax error: " + cql);
		}
		AVQuery<AVObject> query = new AVQuery<>(m.group(2));
		if (!"*".equals(m.group(1).trim())) {
			query.selectKeys(Arrays.asList(m.group(1).trim().split("\\s*,\\s*")));
		}
		return new AVCloudQueryResult(query.find());
	}

	/**
	 * The body is empty and nothing changes: this stub keeps no query cache, while LeanCloud's SDK
	 * clears the query results it has cached.
	 */
	public static void clearAllCachedResults() {
	}

	private AVQuery<T> where(String key, Condition condition) {
		conditions.add(row -> condition.test(row.get(key)));
		return this;
	}

	public AVQuery<T> whereEqualTo(String key, Object value) {
		equalities.put(key, reference(value));
		return where(key, equalTo(equalities.get(key)));
	}

	public AVQuery<T> whereNotEqualTo(String key, Object value) {
		Condition equal = equalTo(reference(value));
		return where(key, v -> !equal.test(v));
	}

	public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
		List<?> wanted = (List<?>) reference(values);
		return where(key, v -> {
			for (Object element : v instanceof List ? (List<?>) v : Arrays.asList(v)) {
				for (Object w : wanted) {
					if (same(element, w)) {
						return true;
					}
				}
			}
			return false;
		});
	}

	public AVQuery<T> whereContains(String key, String substring) {
		return where(key, v -> v instanceof String && ((String) v).contains(substring));
	}

	public AVQuery<T> whereMatches(String key, String regex) {
		return whereMatches(key, regex, "");
	}

	public AVQuery<T> whereMatches(String key, String regex, String modifiers) {
		try {
			Pattern pattern = Pattern.compile(regex, modifiers.contains("i") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
			return where(key, v -> v instanceof String && pattern.matcher((String) v).find());
		} catch (PatternSyntaxException e) {
			// Like the server, the query is refused when it runs, not when it is built.
			invalid = new AVException(102, "Invalid regular expression: " + regex);
			return this;
		}
	}

	public AVQuery<T> whereExists(String key) {
		return where(key, v -> v != null);
	}

	public AVQuery<T> whereGreaterThan(String key, Object value) {
		return where(key, v -> v != null && compare(v, value) > 0);
	}

	public AVQuery<T> include(String key) {
		includes.add(key);
		return this;
	}

	public AVQuery<T> selectKeys(Collection<String> keys) {
		selected = new HashSet<>(keys);
		return this;
	}

	public AVQuery<T> orderByDescending(String key) {
		order.clear();
		order.add(key);
		return this;
	}

	public AVQuery<T> addDescendingOrder(String key) {
		order.add(key);
		return this;
	}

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

	private static Object reference(Object value) {
		try {
			return Codec.encode(value, false);
		} catch (AVException e) {
			throw new IllegalStateException(e);
		}
	}

	/** On an array field a single value means "the array holds it". */
	private static Condition equalTo(Object wanted) {
		return v -> {
			if (v instanceof List && !(wanted instanceof List)) {
				for (Object element : (List<?>) v) {
					if (same(element, wanted)) {
						return true;
					}
				}
				return false;
			}
			return same(v, wanted);
		};
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return Objects.equals(a, b);
	}

	/** Numbers, strings, dates and booleans by value; null (a missing key) lowest. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof String && b instanceof String || a instanceof Date && b instanceof Date
				|| a instanceof Boolean && b instanceof Boolean) {
			return ((Comparable) a).compareTo(b);
		}
		return 0;
	}

	private boolean matches(Map<String, Object> row) {
		for (Predicate<Map<String, Object>> condition : conditions) {
			if (!condition.test(row)) {
				return false;
			}
		}
		if (alternatives == null) {
			return true;
		}
		for (AVQuery<T> alternative : alternatives) {
			if (alternative.matches(row)) {
				return true;
			}
		}
		return false;
	}

	private void checkValid() throws AVException {
		if (invalid != null) {
			throw invalid;
		}
		Hooks.beforeFind(Server.get(), className, equalities);
		if (alternatives != null) {
			for (AVQuery<T> alternative : alternatives) {
				alternative.checkValid();
			}
		}
	}

	/** The matching rows in order; with page, only skip and limit's share of them. */
	List<Map<String, Object>> rows(boolean page) throws AVException {
		checkValid();
		List<Map<String, Object>> rows = new ArrayList<>();
		if (className != null) {
			for (Map<String, Object> row : Server.get().rows(className)) {
				if (matches(row)) {
					rows.add(row);
				}
			}
		}
		rows.sort((a, b) -> {
			for (String key : order) {
				int c = compare(b.get(key), a.get(key));
				if (c != 0) {
					return c;
				}
			}
			return 0;
		});
		if (!page) {
			return rows;
		}
		int from = Math.min(Math.max(skip, 0), rows.size());
		return rows.subList(from, Math.min(rows.size(), from + (limit > 0 ? limit : DEFAULT_LIMIT)));
	}

	@SuppressWarnings("unchecked")
	private T decode(Map<String, Object> row) {
		AVObject object = AVObject.instantiate(className, resultClass);
		Codec.decodeRow(row, object, includes, selected);
		return (T) object;
	}

	public List<T> find() throws AVException {
		List<T> results = new ArrayList<>();
		for (Map<String, Object> row : rows(true)) {
			results.add(decode(row));
		}
		return results;
	}

	/** Unknown ids fail with OBJECT_NOT_FOUND (101). */
	public T get(String objectId) throws AVException {
		return decode(Server.get().existingRow(className, objectId));
	}

	public int count() throws AVException {
		return rows(false).size();
	}

	/** The first match, or null when nothing matches. */
	private T first() throws AVException {
		List<Map<String, Object>> rows = rows(true);
		return rows.isEmpty() ? null : decode(rows.get(0));
	}

	/** A cancelled query's callback is not called. */
	public void cancel() {
		cancelled = true;
	}

	private <R> void inBackground(Background.Work<R> work, Background.Done<R> done) {
		Background.run(work, (result, e) -> {
			if (!cancelled) {
				done.done(result, e);
			}
		});
	}

	public void findInBackground(FindCallback<T> callback) {
		inBackground(this::find, callback::done);
	}

	public void getInBackground(String objectId, GetCallback<T> callback) {
		inBackground(() -> get(objectId), callback::done);
	}

	public void getFirstInBackground(GetCallback<T> callback) {
		inBackground(this::first, callback::done);
	}

	public void countInBackground(CountCallback callback) {
		inBackground(this::count, (count, e) -> callback.done(count == null ? 0 : count, e));
	}

	public void deleteAllInBackground(DeleteCallback callback) {
		inBackground(() -> {
			for (Map<String, Object> row : rows(false)) {
				Server.get().delete(className, (String) row.get("objectId"));
			}
			return null;
		}, (result, e) -> callback.done(e));
	}
}
