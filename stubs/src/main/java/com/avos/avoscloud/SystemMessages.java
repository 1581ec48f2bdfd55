package com.avos.avoscloud;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Part of the stand-in for the LeanCloud service: the SystemMessage rows its hooks write as the
 * app's own rows arrive, with the keys SystemMessageLoaderWrapper reads: type, user (who is told),
 * user1 (who acted), user1Anonymous, question, answer, comment and topics (the question's tag
 * titles). Nobody is told about their own act.
 */
final class SystemMessages {
	/**
	 * The question and topic feeds read types 5 and 107, which ParcelableSystemMessage names
	 * REWARD_ADDED and CONSOLIDATED_NEW_QA. The app asks with no reward and adds none later, so a
	 * question's feed row is 107: made with the question, and moved up by each new answer, which it
	 * shows before the two answers it showed last.
	 */
	private static final int NEW_QA = 107;

	private SystemMessages() {
	}

	static void created(Server server, String className, Map<String, Object> row) throws AVException {
		Object user = row.get("user"), question = row.get("question"), anonymous = Boolean.TRUE.equals(row.get("anonymous"));
		Pointer self = new Pointer(className, (String) row.get("objectId"));
		switch (className) {
		case "Question":
			for (int type : new int[] {1, NEW_QA}) {
				save(server, message(type, "user1", user, "user1Anonymous", anonymous, "question", self, "topics", row.get("tags")));
			}
			break;
		case "QuestionFollower":
			save(server, message(2, "user1", user, "user1Anonymous", anonymous, "question", question));
			break;
		case "Answer":
			Object asker = owner(server, question);
			// An answer is the asker's notice and the answerer's news; an answer to one's own question only the news.
			save(server, message(6, "user", Objects.equals(asker, user) ? null : asker, "user1", user,
					"user1Anonymous", anonymous, "question", question, "answer", self));
			answered(server, question, self);
			break;
		case "Comment":
			Object writer = row.get("writer"), answer = row.get("answer");
			int type = ((Number) row.get("type")).intValue();
			Object[] about = {"user1", writer, "user1Anonymous", anonymous, "question", question, "answer", answer, "comment", self};
			if (type < 2) { // a question's or an answer's comment, not a user's
				tell(server, owner(server, type == 0 ? question : answer), type == 0 ? 101 : 103, about);
			}
			tell(server, row.get("mention"), 11, about);
			break;
		case "UserFollower":
			tell(server, row.get("followee"), 105, "user1", user, "user1Anonymous", false);
			break;
		case "AnswerInvitation":
			tell(server, row.get("invitee"), 4, "user1", user, "user1Anonymous", false, "question", question);
			break;
		}
	}

	/** A Vote row whose value became 1: the voter's news, and the answer's author's notice. */
	static void votedUp(Server server, Map<String, Object> vote) throws AVException {
		Object[] about = {"user1", vote.get("user"), "user1Anonymous", Boolean.TRUE.equals(vote.get("anonymous")),
				"question", vote.get("question"), "answer", vote.get("answer")};
		save(server, message(7, about));
		tell(server, owner(server, vote.get("answer")), 102, about);
	}

	/** The question's feed row shows the new answer first, then the two it showed before. */
	private static void answered(Server server, Object question, Pointer answer) throws AVException {
		for (Map<String, Object> row : about(server, question)) {
			if (Objects.equals(NEW_QA, row.get("type"))) {
				Map<String, Object> set = message(NEW_QA, "answer", answer, "answer2", row.get("answer"),
						"answer3", row.get("answer2"));
				server.save("SystemMessage", (String) row.get("objectId"), set, new HashMap<String, Number>());
			}
		}
	}

	/** The rows about a question that the filter picks take the key's new value, in place. */
	static void restamp(Server server, Object question, String key, Object value, Predicate<Map<String, Object>> filter) {
		for (Map<String, Object> row : about(server, question)) {
			if (filter.test(row)) {
				server.put(new Pointer("SystemMessage", (String) row.get("objectId")), key, value);
			}
		}
	}

	/** A deleted question's rows go with it. */
	static void deleted(Server server, Object question) throws AVException {
		for (Map<String, Object> row : about(server, question)) {
			server.delete("SystemMessage", (String) row.get("objectId"));
		}
	}

	private static List<Map<String, Object>> about(Server server, Object question) {
		List<Map<String, Object>> rows = server.rows("SystemMessage");
		rows.removeIf(row -> question == null || !question.equals(row.get("question")));
		return rows;
	}

	/** The user who wrote the row the pointer points to. */
	private static Object owner(Server server, Object pointer) {
		Map<String, Object> row = server.row(((Pointer) pointer).className, ((Pointer) pointer).objectId);
		return row == null ? null : row.get("user");
	}

	/** Tells a user of what user1 did, unless nobody is told or it is user1 himself. */
	private static void tell(Server server, Object user, int type, Object... keysAndValues) throws AVException {
		Map<String, Object> message = message(type, keysAndValues);
		if (user != null && !user.equals(message.get("user1"))) {
			message.put("user", user);
			save(server, message);
		}
	}

	/** A row of the type, with the keys and values that follow; null values are left out. */
	private static Map<String, Object> message(int type, Object... keysAndValues) {
		Map<String, Object> message = new HashMap<>();
		message.put("type", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				message.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return message;
	}

	private static void save(Server server, Map<String, Object> message) throws AVException {
		server.save("SystemMessage", null, message, new HashMap<String, Number>());
	}
}
