package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for LeanCloud cloud code: the app's cloud functions, run on the in-process
 * server with the current user as the caller.
 */
final class CloudFunctions {
	private static final int SCRIPT_ERROR = 141;

	static Object call(String name, Map<String, ?> params) throws AVException {
		Server server = Server.get();
		switch (name) {
		case "checkInvitationCode":
			invitation(server, params);
			return null;
		case "invalidateInvitationCode":
			server.save("InvitationCode", invitation(server, params), Collections.<String, Object>singletonMap("claimed", true),
					Collections.<String, Number>emptyMap());
			return null;
		case "editQuestion":
			return editQuestion(server, params);
		case "editAnswer":
			return editAnswer(server, params);
		case "createPage":
			return createPage(server, params);
		case "getSystemMessages":
			return systemMessages(server, params);
		default:
			throw new AVException(SCRIPT_ERROR, "Cloud function not found: " + name);
		}
	}

	/** The code is the objectId of an unclaimed InvitationCode requested with that e-mail. */
	private static String invitation(Server server, Map<String, ?> params) throws AVException {
		Map<String, Object> row = server.row("InvitationCode", String.valueOf(params.get("code")));
		if (row == null || !row.get("email").equals(params.get("email")) || Boolean.TRUE.equals(row.get("claimed"))) {
			throw new AVException(SCRIPT_ERROR, "INVALID_INVITATION_CODE");
		}
		return (String) row.get("objectId");
	}

	/** The row of className with that id, which the current user wrote and may still change. */
	private static Map<String, Object> ownRow(Server server, String className, Object id, int refusal) throws AVException {
		Map<String, Object> row = server.existingRow(className, String.valueOf(id));
		AVUser user = server.currentUser;
		if (user == null || !new Pointer("_User", user.getObjectId()).equals(row.get("user"))) {
			throw new AVException(refusal, "ILLEGAL: not the writer");
		}
		Hooks.refuseBlocked(server);
		return row;
	}

	private static Object editQuestion(Server server, Map<String, ?> params) throws AVException {
		ownRow(server, "Question", params.get("id"), 2222);
		Map<String, Object> set = new HashMap<>();
		set.put("text", params.get("text"));
		set.put("detail", params.get("detail"));
		set.put("tags", Codec.encode(params.get("tags"), false));
		set.put("anonymous", params.get("anonymous"));
		server.save("Question", (String) params.get("id"), set, Collections.<String, Number>emptyMap());
		return null;
	}

	private static Object editAnswer(Server server, Map<String, ?> params) throws AVException {
		ownRow(server, "Answer", params.get("aid"), 142);
		Map<String, Object> set = new HashMap<>();
		set.put("content", params.get("text"));
		set.put("anonymous", params.get("anonymous"));
		set.put("contentUpdatedAt", new Date());
		server.save("Answer", (String) params.get("aid"), set, Collections.<String, Number>emptyMap());
		HashMap<String, Object> result = new HashMap<>();
		result.put("message", "OK");
		return result;
	}

	/** Stores a page for a question (pageType 1), answer (2) or comic (4) and answers its id. */
	private static Object createPage(Server server, Map<String, ?> params) throws AVException {
		int type = ((Number) params.get("pageType")).intValue();
		String className = type == 1 ? "Question" : type == 2 ? "Answer" : type == 4 ? "Comic" : null;
		if (className == null) {
			throw new AVException(SCRIPT_ERROR, "Unknown pageType " + type);
		}
		String key = className.toLowerCase();
		Object id = params.get(key + "Id");
		server.existingRow(className, String.valueOf(id));
		Map<String, Object> set = new HashMap<>();
		set.put("pageType", params.get("pageType"));
		set.put(key, new Pointer(className, id.toString()));
		HashMap<String, Object> result = new HashMap<>();
		result.put("pageId", server.save("Page", null, set, Collections.<String, Number>emptyMap()).get("objectId"));
		return result;
	}

	/**
	 * The current user's SystemMessage rows of the given types, newest first, with skip and limit,
	 * as maps; the rows they point to are maps too, whose own pointers are {"__type": "Pointer"} maps.
	 */
	private static Object systemMessages(Server server, Map<String, ?> params) throws AVException {
		if (server.currentUser == null) {
			throw new AVException(211, "Could not find user");
		}
		AVQuery<AVObject> query = new AVQuery<>("SystemMessage");
		query.whereEqualTo("user", server.currentUser);
		query.whereContainedIn("type", (List<?>) params.get("types"));
		query.orderByDescending("createdAt");
		query.skip(((Number) params.get("skip")).intValue());
		query.limit(((Number) params.get("limit")).intValue());
		List<Object> result = new ArrayList<>();
		for (Map<String, Object> row : query.rows(true)) {
			result.add(toMap(server, row, true));
		}
		return result;
	}

	private static Map<String, Object> toMap(Server server, Map<String, Object> row, boolean expand) {
		Map<String, Object> map = new HashMap<>();
		for (Map.Entry<String, Object> e : row.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Pointer) {
				Pointer pointer = (Pointer) value;
				Map<String, Object> target = expand ? server.row(pointer.className, pointer.objectId) : null;
				if (target != null) {
					value = toMap(server, target, false);
				} else {
					Map<String, Object> ref = new HashMap<>();
					ref.put("__type", Pointer.FILE.equals(pointer.className) ? "File" : "Pointer");
					ref.put("className", pointer.className);
					ref.put("objectId", pointer.objectId);
					value = ref;
				}
			}
			if (!"ACL".equals(e.getKey())) {
				map.put(e.getKey(), value);
			}
		}
		return map;
	}
}
