package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Part of the stand-in for the LeanCloud service: the server-side rules the app relies on and no
 * client code performs. Refusals are error 142 with the words the app looks for.
 */
final class Hooks {
	private static final int VALIDATION_ERROR = 142;

	/** Classes of which a user may hold one row per target: class, then the keys that must differ. */
	private static final String[][] UNIQUE = {
			{"QuestionFollower", "user", "question"},
			{"TopicFollower", "user", "topic"},
			{"UserFollower", "user", "followee"},
			{"AnswerInvitation", "user", "question", "invitee"}};

	/**
	 * Counters the server keeps: a row of the class (of the type given last, if any) adds one to the
	 * field of the row it points to.
	 */
	private static final String[][] COUNTERS = {
			{"QuestionFollower", "question", "followCount"},
			{"TopicFollower", "topic", "followCount"},
			{"UserFollower", "followee", "followerCount"},
			{"Answer", "question", "answerCount"},
			{"Comment", "question", "commentCount", "0"},
			{"Comment", "answer", "commentCount", "1"}};

	/** Counters on each user's stats row (made with the user): a row adds one to the field of its user's stats. */
	private static final String[][] STATS = {
			{"Question", "user", "questionCount"},
			{"Answer", "user", "answerCount"},
			{"UserFollower", "user", "followeeCount"},
			{"Comment", "user", "commentCount"}};

	static void beforeSave(Server server, String className, Map<String, Object> row, boolean created)
			throws AVException {
		if ("_User".equals(className) && row.get("username") != null) {
			Map<String, Object> other = server.findRow("_User", "username", row.get("username"));
			if (other != null && !other.get("objectId").equals(row.get("objectId"))) {
				throw new AVException(202, "Username has already been taken.");
			}
		}
		if (!created) {
			return;
		}
		if ("_User".equals(className)) {
			Map<String, Object> stats = server.save("UserStats", null, new HashMap<String, Object>(),
					new HashMap<String, Number>());
			row.put("stats", new Pointer("UserStats", (String) stats.get("objectId")));
		}
		if (className.matches("Question|Answer|Comment|AnswerInvitation")) {
			refuseBlocked(server);
		}
		if ("Answer".equals(className)) {
			Pointer question = (Pointer) row.get("question");
			if (question == null || server.row("Question", question.objectId) == null) {
				throw new AVException(VALIDATION_ERROR, "NO_SUCH_QUESTION");
			}
			putDefault(row, "score", 0);
			putDefault(row, "viewCount", 0);
			putDefault(row, "commentCount", 0);
			putDefault(row, "isWinner", false);
		}
		for (String[] unique : UNIQUE) {
			if (unique[0].equals(className) && hasTwin(server, row, unique)) {
				throw new AVException(VALIDATION_ERROR, "DUPLICATE: " + className + " already exists.");
			}
		}
	}

	/** The answers of a question that no longer exists are refused (141), as the service's hook does. */
	static void beforeFind(Server server, String className, Map<String, Object> equalities) throws AVException {
		Object question = equalities.get("question");
		if ("Answer".equals(className) && question instanceof Pointer
				&& server.row("Question", ((Pointer) question).objectId) == null) {
			throw new AVException(141, "NO_SUCH_QUESTION");
		}
	}

	static void beforeDelete(Server server, String className, Map<String, Object> row) throws AVException {
		if ("Question".equals(className)
				&& server.findRow("Answer", "question", new Pointer("Question", (String) row.get("objectId"))) != null) {
			throw new AVException(VALIDATION_ERROR, "QUESTION_ALREADY_ANSWERED");
		}
	}

	/** After a row is stored: old is the row before an update, null for a new row. */
	static void afterSave(Server server, String className, Map<String, Object> old, Map<String, Object> row)
			throws AVException {
		if (old == null) {
			count(server, className, row, 1);
			SystemMessages.created(server, className, row);
		} else if ("Question".equals(className)) {
			countTags(server, old.get("tags"), -1);
			countTags(server, row.get("tags"), 1);
			SystemMessages.restamp(server, new Pointer("Question", (String) row.get("objectId")), "topics",
					row.get("tags"), message -> message.containsKey("topics"));
		}
		if ("Vote".equals(className) && isUp(row) && (old == null || !isUp(old))) {
			SystemMessages.votedUp(server, row);
		}
		if ("Answer".equals(className)) {
			rankAnswers(server, row.get("question"));
		} else if ("Question".equals(className)) {
			markAsker(server, row);
		} else if ("Anonymous".equals(className) && old == null) {
			markQuestion(server, row, true);
		}
	}

	static void afterDelete(Server server, String className, Map<String, Object> row) throws AVException {
		count(server, className, row, -1);
		if ("Answer".equals(className)) {
			rankAnswers(server, row.get("question"));
		} else if ("Anonymous".equals(className)) {
			markQuestion(server, row, false);
		} else if ("Question".equals(className)) {
			SystemMessages.deleted(server, new Pointer("Question", (String) row.get("objectId")));
		}
	}

	private static boolean isUp(Map<String, Object> vote) {
		return vote.get("value") instanceof Number && ((Number) vote.get("value")).intValue() == 1;
	}

	/** A question's topAnswer1 to topAnswer3 are its highest-scored answers; allAnswerUpvote sums their scores. */
	private static void rankAnswers(Server server, Object question) {
		List<Map<String, Object>> answers = new ArrayList<>();
		int sum = 0;
		for (Map<String, Object> answer : server.rows("Answer")) {
			if (answer.get("question").equals(question)) {
				answers.add(answer);
				sum += score(answer);
			}
		}
		answers.sort((a, b) -> score(b) - score(a));
		server.put(question, "allAnswerUpvote", sum);
		for (int rank = 1; rank <= 3; rank++) {
			server.put(question, "topAnswer" + rank, rank > answers.size() ? null
					: new Pointer("Answer", (String) answers.get(rank - 1).get("objectId")));
		}
	}

	private static int score(Map<String, Object> answer) {
		return ((Number) answer.get("score")).intValue();
	}

	/**
	 * A question's anonymity and its asker's Anonymous row for it stay in step: a question saved
	 * anonymous gets the row, one saved not anonymous loses it.
	 */
	private static void markAsker(Server server, Map<String, Object> question) throws AVException {
		Pointer pointer = new Pointer("Question", (String) question.get("objectId"));
		boolean marked = false;
		for (Map<String, Object> mark : server.rows("Anonymous")) {
			if (pointer.equals(mark.get("question")) && Objects.equals(question.get("user"), mark.get("user"))) {
				marked = true;
				if (!Boolean.TRUE.equals(question.get("anonymous"))) {
					server.delete("Anonymous", (String) mark.get("objectId"));
				}
			}
		}
		if (!marked && Boolean.TRUE.equals(question.get("anonymous"))) {
			Map<String, Object> mark = new HashMap<>();
			mark.put("user", question.get("user"));
			mark.put("question", pointer);
			server.save("Anonymous", null, mark, new HashMap<String, Number>());
		}
	}

	/**
	 * A user's Anonymous row made (or deleted) marks the rows about the question that tell what the
	 * user did, and the asker's makes the question anonymous (or not).
	 */
	private static void markQuestion(Server server, Map<String, Object> mark, boolean anonymous) {
		Pointer pointer = (Pointer) mark.get("question");
		SystemMessages.restamp(server, pointer, "user1Anonymous", anonymous,
				message -> Objects.equals(mark.get("user"), message.get("user1")));
		Map<String, Object> question = pointer == null ? null : server.row("Question", pointer.objectId);
		if (question != null && Objects.equals(question.get("user"), mark.get("user"))) {
			server.put(pointer, "anonymous", anonymous);
		}
	}

	/** After a row is created (amount 1) or deleted (amount -1). */
	private static void count(Server server, String className, Map<String, Object> row, int amount) {
		for (String[] counter : COUNTERS) {
			if (counter[0].equals(className)
					&& (counter.length < 4 || counter[3].equals(String.valueOf(row.get("type"))))) {
				server.increment(row.get(counter[1]), counter[2], amount);
			}
		}
		if ("Question".equals(className)) {
			countTags(server, row.get("tags"), amount);
		}
		for (String[] stat : STATS) {
			Map<String, Object> user = stat[0].equals(className) && row.get(stat[1]) instanceof Pointer
					? server.row("_User", ((Pointer) row.get(stat[1])).objectId) : null;
			if (user != null) {
				server.increment(user.get("stats"), stat[2], amount);
			}
		}
	}

	/** A topic's numQuestions counts the questions tagged with its title. */
	private static void countTags(Server server, Object tags, int amount) {
		for (Object title : tags instanceof List ? (List<?>) tags : new ArrayList<Object>()) {
			Map<String, Object> topic = server.findRow("Topic", "title", title);
			if (topic != null) {
				server.increment(new Pointer("Topic", (String) topic.get("objectId")), "numQuestions", amount);
			}
		}
	}

	/** A user row with "blocked" true may not post. */
	static void refuseBlocked(Server server) throws AVException {
		AVUser user = server.currentUser;
		Map<String, Object> row = user == null ? null : server.row("_User", user.getObjectId());
		if (row != null && Boolean.TRUE.equals(row.get("blocked"))) {
			throw new AVException(VALIDATION_ERROR, "BLOCKED_USER");
		}
	}

	private static void putDefault(Map<String, Object> row, String key, Object value) {
		if (row.get(key) == null) {
			row.put(key, value);
		}
	}

	private static boolean hasTwin(Server server, Map<String, Object> row, String[] unique) {
		for (Map<String, Object> other : server.rows(unique[0])) {
			boolean same = true;
			for (int i = 1; i < unique.length; i++) {
				same &= row.get(unique[i]) != null && row.get(unique[i]).equals(other.get(unique[i]));
			}
			if (same) {
				return true;
			}
		}
		return false;
	}
}
