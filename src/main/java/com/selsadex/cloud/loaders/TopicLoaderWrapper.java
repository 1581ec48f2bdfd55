/*
 * Builds and runs cloud queries for topics. createLoader or createSupportLoader first calls
 * processArgument, which reads "mode" from the bundle, picks the Topic or TopicFollower class and
 * configures filters, ordering, caching and paging on the stored query. loadInBackground later
 * runs that query, fetching one object by id in ACCURATE mode and a list otherwise. It converts
 * each result to a ParcelableTopic and records an OK or FAILURE signal. _mode, _id and the query
 * are instance state, so each loader creation overwrites what the previous one configured.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Topic;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TopicLoaderWrapper
		extends AVLoaderWrapperBase<List<ParcelableTopic>, AVObject, TopicLoader, SupportTopicLoader> {
	public TopicLoaderWrapper(Context appContext) {
		super(appContext, null);
	}

	/**
	 * Values read from the "mode" key; an absent key means DEFAULT, and an unlisted value matches
	 * no case in processArgument, leaving only the base Topic query with cache policy and
	 * numQuestions ordering.
	 */
	public static class Mode {
		public static final int DEFAULT = 400;
		public static final int TOP_N = 401;
		public static final int BY_NAME = 402;
		public static final int SEARCH = 403;
		public static final int SEARCH_EMPTY = 404;
		public static final int FOLLOWED_TOPICS = 405;
		public static final int ACCURATE = 406;
		public static final int FROM_TITLES = 407;
		public static final int ACCURATE_BY_TITLE = 408;
	}

	/**
	 * Cached results older than three hours are not used, and "pic" is included so each topic's
	 * picture object comes back with it. fromCache true reads the cache first and uses the network
	 * only on a miss; false does the reverse.
	 */
	private static void applyCachePolicy(boolean fromCache, AVQuery<AVObject> query) {
		query.setMaxCacheAge(TimeUnit.HOURS.toMillis(3));
		query.include("pic");

		if (fromCache) {
			query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
		} else {
			query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
		}
	}

	@Override
	List<ParcelableTopic> loadInBackground() {
		AiLog.d(this, "Task started in background...");

		try {
			final AVQuery<AVObject> query = getQuery();
			final List<ParcelableTopic> results;

			// In this class a null query is set only by SEARCH_EMPTY with an empty keyword string;
			// it yields an empty list with OK instead of a network call.
			if (query == null) {
				results = new ArrayList<>(0);
				setSignal(CloudSignals.OK);
			} else {
				switch (_mode) {
					case Mode.ACCURATE: {
						// get(_id) fetches a single object by id, and the cast requires it to be a
						// Topic.
						final Topic topic = (Topic) query.get(_id);
						results = new ArrayList<>(1);
						results.add(topic.toParcelable());
						setSignal(CloudSignals.OK);
						break;
					}

					default: {
						final List<AVObject> topics = query.find();

						AiLog.d(this, "Topics obtained");

						results = new ArrayList<>(topics.size());
						for (final AVObject obj : topics) {
							final Topic topic;

							// TopicFollower rows point at the topic, so the topic comes from the
							// included "topic" field rather than from the row itself.
							if (_mode == Mode.FOLLOWED_TOPICS) {
								topic = (Topic) obj.getAVObject("topic");
								results.add(topic.toParcelable());
							} else {
								topic = (Topic) obj;
								results.add(topic.toParcelable());
							}
						}

						AiLog.d(this, "Topics converted to parcelables");
						setSignal(CloudSignals.OK);
						break;
					}
				}
			}

			return results;
		} catch (AVException ave) {
			printErrorMessage(ave, "loading topics");
			setSignal(CloudSignals.FAILURE);
			return null;
		}
	}

	private String _id;
	private int _mode;

	private void processArgument(Bundle args) {
		_mode = args.getInt("mode", Mode.DEFAULT);
		if (_mode == Mode.FOLLOWED_TOPICS) {
			setQuery(AVQuery.getQuery("TopicFollower"));
		} else {
			setQuery(AVQuery.getQuery("Topic"));
		}
		AVQuery<AVObject> query = getQuery();

		// Follower queries skip caching and the numQuestions order; every other mode starts sorted
		// by numQuestions descending, with fromCache defaulting to true.
		if (_mode != Mode.FOLLOWED_TOPICS) {
			boolean fromCache = args.getBoolean("fromCache", true);
			applyCachePolicy(fromCache, query);
			query.orderByDescending("numQuestions");
		}

		// Only DEFAULT, TOP_N and the search modes set limit and skip; the other modes apply no
		// paging here.
		switch (_mode) {
			case Mode.DEFAULT: {
				applyLimitSkip(args);
				break;
			}

			case Mode.FOLLOWED_TOPICS: {
				final String uid = args.getString("uid");
				// A bare AVUser carrying only the object id serves as the pointer value for the
				// "user" filter.
				final AVUser user = new AVUser();
				user.setObjectId(uid);

				query.whereEqualTo("user", user);
				query.include("topic");

				// Only the followed topic's title is selected, so the converted topics carry
				// little beyond their titles.
				final ArrayList<String> keys = new ArrayList<>(1);
				keys.add("topic.title");
				query.selectKeys(keys);

				break;
			}

			case Mode.BY_NAME: {
				final ArrayList<String> keys = new ArrayList<>(1);
				keys.add("title");
				query.selectKeys(keys);
				break;
			}

			case Mode.TOP_N: {
				// n defaults to 0 when absent and skip is fixed at 0. orderByDescending replaces
				// the numQuestions order set above, then numQuestions is re-added as the
				// tie-breaker.
				final int n = args.getInt("n", 0);
				applyLimitSkip(n, 0);
				query.orderByDescending("editorsChoiceScore");
				query.addDescendingOrder("numQuestions");
				break;
			}

			case Mode.ACCURATE: {
				_id = args.getString("tid");
				break;
			}

			case Mode.SEARCH_EMPTY:
			case Mode.SEARCH: {
				prepareSearchQuery(_mode, args);
				break;
			}

			case Mode.FROM_TITLES: {
				// "titles" holds the anchored alternation from buildArgsFromTopicTitles, so this
				// matches topics whose whole title equals one of the listed titles.
				query.whereMatches("title", args.getString("titles"));
				break;
			}

			case Mode.ACCURATE_BY_TITLE: {
				query.whereEqualTo("title", args.getString("title"));
				break;
			}
		}
	}

	/**
	 * An empty keyword string means no search: SEARCH keeps the base Topic query and applies
	 * paging, while SEARCH_EMPTY clears the query. Any other keyword value builds a new query
	 * ORing case-insensitive regex matches on title and summary. That query replaces the base one,
	 * so its cache policy, "pic" include and numQuestions ordering are not carried over.
	 */
	private void prepareSearchQuery(int mode, Bundle args) {
		final String keywordRegex = args.getString("keywords");

		if (keywordRegex != null && keywordRegex.isEmpty()) {
			if (mode == Mode.SEARCH) {
				applyLimitSkip(args);
			} else {
				setQuery(null);
			}
		} else {
			final AVQuery<AVObject> query1 = AVQuery.getQuery("Topic");
			final AVQuery<AVObject> query2 = AVQuery.getQuery("Topic");
			final ArrayList<AVQuery<AVObject>> queries = new ArrayList<>(2);

			query1.whereMatches("title", keywordRegex, "i");
			query2.whereMatches("summary", keywordRegex, "i");

			queries.add(query1);
			queries.add(query2);

			final AVQuery<AVObject> main = AVQuery.or(queries);
			setQuery(main);

			applyLimitSkip(args);
		}
	}

	@Override
	public TopicLoader createLoader(Bundle args) {
		// processArgument must run before the loader is built, because the loader is handed this
		// wrapper, whose loadInBackground uses the query and mode set here.
		processArgument(args);
		return new TopicLoader(getContext(), this);
	}

	@Override
	public SupportTopicLoader createSupportLoader(Bundle args) {
		processArgument(args);
		return new SupportTopicLoader(getContext(), this);
	}
}
