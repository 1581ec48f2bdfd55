/*
 * Builds and runs cloud queries that return user lists. processArgument, called when a loader is
 * created, turns the bundle's "mode" into one of two queries: a relation query over a follower or
 * invitation class, filtered by a pointer to the object whose "id" is given, or a keyword search
 * over _User. loadInBackground runs the stored query and takes the AVUser from the field the mode
 * names, or uses the row itself for searches. It converts each user to a ParcelableUser and sets
 * an OK or FAILURE signal. The mode and query are instance state, overwritten by each loader
 * creation.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class UserLoaderWrapper
		extends AVLoaderWrapperBase<List<ParcelableUser>, AVObject, UserLoader, SupportUserLoader> {
	public UserLoaderWrapper(Context appContext) {
		super(appContext, null);
	}

	/**
	 * Values for the "mode" key; SEARCH, SEARCH_EMPTY, SEARCH_INVITE and any unlisted value all
	 * reach prepareSearchQuery.
	 */
	public static class Mode {
		public static final int USER_FOLLOWER = 200;
		public static final int USER_FOLLOWEE = 201;
		public static final int QUESTION_FOLLOWER = 202;
		public static final int TOPIC_FOLLOWER = 203;
		public static final int SEARCH = 204;
		public static final int SEARCH_EMPTY = 205;
		public static final int EXISTING_INVITATIONS = 206;
		public static final int SEARCH_INVITE = 207;
	}

	private void processArgument(Bundle args) {
		// Bundle.getInt yields 0 when "mode" is absent, which matches no listed mode and is
		// therefore handled as a search.
		final int mode = args.getInt("mode");
		final String field;
		final String fieldToDisplay;

		_mode = mode;

		AiLog.d(this, "processArgument() - mode: " + _mode);

		// field names the pointer that rows are filtered on and fieldToDisplay the pointer holding
		// the user to show. For example, USER_FOLLOWER keeps UserFollower rows whose followee is
		// the given user and shows each row's user, and USER_FOLLOWEE does the reverse.
		switch (mode) {
			case Mode.USER_FOLLOWER: {
				setQuery(AVQuery.getQuery("UserFollower"));
				field = "followee";
				fieldToDisplay = "user";
				break;
			}

			case Mode.USER_FOLLOWEE: {
				setQuery(AVQuery.getQuery("UserFollower"));
				field = "user";
				fieldToDisplay = "followee";
				break;
			}

			case Mode.QUESTION_FOLLOWER: {
				setQuery(AVQuery.getQuery("QuestionFollower"));
				field = "question";
				fieldToDisplay = "user";
				break;
			}

			case Mode.TOPIC_FOLLOWER: {
				setQuery(AVQuery.getQuery("TopicFollower"));
				field = "topic";
				fieldToDisplay = "user";
				AiLog.d(this, "processArgument() - className: TopicFollower");
				break;
			}

			case Mode.EXISTING_INVITATIONS: {
				setQuery(AVQuery.getQuery("AnswerInvitation"));
				field = "question";
				fieldToDisplay = "invitee";
				break;
			}

			default: {
				prepareSearchQuery(mode, args);
				// Search modes return here, so the relation paging and updatedAt ordering below
				// never apply to them.
				return;
			}
		}

		final AVQuery<AVObject> query = getQuery();
		final String id = args.getString("id");
		final String className;

		// Paging and newest-first order are shared by all relation modes.
		applyLimitSkip(args);
		query.orderByDescending("updatedAt");

		switch (mode) {
			case Mode.USER_FOLLOWER: {
				className = "_User";
				query.whereEqualTo(field, createDummy(className, id));
				query.include(fieldToDisplay);
				break;
			}

			case Mode.USER_FOLLOWEE: {
				className = "_User";
				query.whereEqualTo(field, createDummy(className, id));
				query.include(fieldToDisplay);
				break;
			}

			case Mode.QUESTION_FOLLOWER: {
				className = "Question";
				query.whereEqualTo(field, createDummy(className, id));
				query.include(fieldToDisplay);
				break;
			}

			case Mode.TOPIC_FOLLOWER: {
				className = "Topic";
				query.whereEqualTo(field, createDummy(className, id));
				query.include(fieldToDisplay);
				break;
			}

			case Mode.EXISTING_INVITATIONS: {
				className = "Question";
				// Only invitation rows whose type is 1 are listed.
				query.whereEqualTo("type", 1);
				query.whereEqualTo(field, createDummy(className, id));
				query.include(fieldToDisplay);
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * With an empty keyword string, SEARCH lists all users ordered by likes, then followers, then
	 * recency, with paging; any other mode clears the query, so loadInBackground returns an empty
	 * list. Any other keyword value gives each of five user fields a case-insensitive regex match,
	 * ORs the matches and orders them newest first.
	 */
	private void prepareSearchQuery(int mode, Bundle args) {
		final String keywordRegex = args.getString("keywords");

		if (keywordRegex != null && keywordRegex.isEmpty()) {
			AVQuery<AVObject> query = AVQuery.getQuery("_User");

			if (mode == Mode.SEARCH) {
				query.orderByDescending("likeCount");
				query.addDescendingOrder("followerCount");
				query.addDescendingOrder("updatedAt");
				setQuery(query);
				applyLimitSkip(args);
			} else {
				query = null;
			}
			// Stores the query again: the same ordered query for SEARCH, or null for the other
			// empty-keyword modes.
			setQuery(query);

		} else {
			final String className = "_User";
			final ArrayList<AVQuery<AVObject>> queries = new ArrayList<>(3);

			queries.add(buildKeywordQuery(className, "firstName", keywordRegex));
			queries.add(buildKeywordQuery(className, "lastName", keywordRegex));
			queries.add(buildKeywordQuery(className, "shortDescription", keywordRegex));
			queries.add(buildKeywordQuery(className, "fullName", keywordRegex));
			queries.add(buildKeywordQuery(className, "email", keywordRegex));

			final AVQuery<AVObject> main = AVQuery.or(queries);
			main.orderByDescending("updatedAt");
			setQuery(main);
			applyLimitSkip(args);
		}
	}

	private AVQuery<AVObject> buildKeywordQuery(String className, String field, String keywordRegex) {
		final AVQuery<AVObject> ret = AVQuery.getQuery(className);
		ret.whereMatches(field, keywordRegex, "i");
		return ret;
	}

	/**
	 * An unsaved object carrying only a class name and id, used as the pointer value in equality
	 * filters.
	 */
	private static AVObject createDummy(String className, String id) {
		final AVObject obj = new AVObject(className);
		obj.setObjectId(id);
		return obj;
	}

	@Override
	List<ParcelableUser> loadInBackground() {
		List<ParcelableUser> users;

		try {
			final AVQuery<AVObject> query = getQuery();

			// Here a null query comes only from a non-SEARCH mode with an empty keyword string; it
			// yields an empty list with OK.
			if (query == null) {
				users = new ArrayList<>(0);
				setSignal(CloudSignals.OK);
			} else {
				final List<AVObject> fromCloud = query.find();

				users = new ArrayList<>(fromCloud.size());

				switch (_mode) {
					// USER_FOLLOWEE shows the followee, while USER_FOLLOWER and TOPIC_FOLLOWER
					// fall to the default branch and read "user".
					case Mode.USER_FOLLOWEE: {
						dumpToList(fromCloud, users, "followee");
						break;
					}

					case Mode.QUESTION_FOLLOWER: {
						AiLog.d(this, "loadInBackground() - mode: " + _mode + ", results count: " + fromCloud.size());
						// Question followers keep each row's anonymous flag on the user; rows
						// without a user pointer are skipped.
						for (AVObject obj : fromCloud) {
							AVUser user = obj.getAVUser("user");
							if (user != null) {
								final ParcelableUser pu = ParcelableUser.fromAVUser(user, false, false);
								pu.setAnonymous(obj.getBoolean("anonymous"));
								users.add(pu);
							}
						}
						break;
					}

					// Search queries run on _User, so each row is itself the user.
					case Mode.SEARCH: {
						dumpToList(fromCloud, users);
						break;
					}

					case Mode.SEARCH_EMPTY: {
						dumpToList(fromCloud, users);
						break;
					}

					case Mode.SEARCH_INVITE: {
						dumpToList(fromCloud, users);
						break;
					}

					case Mode.EXISTING_INVITATIONS: {
						dumpToList(fromCloud, users, "invitee");
						break;
					}

					default: {
						AiLog.d(this, "loadInBackground() - mode: " + _mode + ", results count: " + fromCloud.size());
						dumpToList(fromCloud, users, "user");
						break;
					}
				}

				setSignal(CloudSignals.OK);
			}

			return users;

		} catch (AVException e) {
			printErrorMessage(e, "");
			e.printStackTrace();
			setSignal(CloudSignals.FAILURE);
			users = null;
		}

		return users;
	}

	/**
	 * Rows whose pointer field is empty are skipped, so the list can be shorter than the query
	 * result.
	 */
	private void dumpToList(List<AVObject> fromCloud, List<ParcelableUser> list, String field) {
		for (AVObject obj : fromCloud) {
			final AVUser user = obj.getAVUser(field);
			if (user != null) {
				list.add(ParcelableUser.fromAVUser(user, false, false));
			}
		}
	}

	/**
	 * Casts each row to AVUser, so it is used only with queries on _User; null rows are skipped.
	 */
	private void dumpToList(List<AVObject> fromCloud, List<ParcelableUser> list) {
		for (AVObject obj : fromCloud) {
			if (obj != null) {
				AVUser user = (AVUser) obj;
				list.add(ParcelableUser.fromAVUser(user, false, false));
			}
		}
	}

	/**
	 * Set by processArgument and read by loadInBackground to choose how rows become users.
	 */
	private int _mode;

	@Override
	public UserLoader createLoader(Bundle args) {
		// processArgument must run first, because the loader is handed this wrapper, whose
		// loadInBackground uses the mode and query set here.
		processArgument(args);
		return new UserLoader(getContext(), this);
	}

	@Override
	public SupportUserLoader createSupportLoader(Bundle args) {
		processArgument(args);
		return new SupportUserLoader(getContext(), this);
	}
}
