/*
 * Wraps the LeanCloud (AVOS) SDK behind one lazily created singleton whose public final fields
 * group the calls by area: questions and answers, topics, users, user settings, comments, images,
 * miscellaneous files and instant messaging. Callers run initializeCloud first to register the
 * AVObject subclasses and set the app keys, then reach a group through get(). Nearly every method
 * builds an AVQuery, an AVObject or a cloud-function call, runs it in the background, and turns
 * the callback's AVException into a CloudSignals value for the caller's listener, usually logging
 * it through getLocalMessageAndCode. The groups are inner classes that share the outer instance's
 * helpers, and IMServices also keeps login state between calls.
 */
package com.selsadex.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;

import com.selsadex.AiAPIKeys;
import com.selsadex.AiApp;
import com.selsadex.activities.ComplainActivity;
import com.selsadex.activities.WelcomeActivity;
import com.selsadex.cloud.CloudEventListeners.OnActionCompleteListener;
import com.selsadex.cloud.CloudEventListeners.OnDetailPairsRetrievedListener;
import com.selsadex.cloud.CloudEventListeners.OnDetailRetrievedListener;
import com.selsadex.cloud.CloudEventListeners.OnDetailsRetrievedListener;
import com.selsadex.cloud.CloudEventListeners.OnFileLoadedListener;
import com.selsadex.cloud.CloudEventListeners.OnNamesRetrievedListener;
import com.selsadex.cloud.CloudEventListeners.OnObjectCreatedListener;
import com.selsadex.cloud.CloudEventListeners.OnObjectSavedListener;
import com.selsadex.cloud.CloudEventListeners.OnPageCreatedListener;
import com.selsadex.cloud.chat.CacheService;
import com.selsadex.cloud.chat.ChatAdapter;
import com.selsadex.cloud.chat.ConversationManager;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.cloud.objects.Anonymous;
import com.selsadex.cloud.objects.Answer;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.cloud.objects.InvitationCode;
import com.selsadex.cloud.objects.Question;
import com.selsadex.cloud.objects.Topic;
import com.selsadex.cloud.objects.UserDetails;
import com.selsadex.cloud.objects.UserSettings;
import com.selsadex.cloud.tasks.LogInTask;
import com.selsadex.cloud.tasks.SaveUserTask;
import com.selsadex.cloud.tasks.SignUpTask;
import com.selsadex.cloud.tasks.TopicRetrievalTask;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableComment;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.DeviceUtil;
import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVQuery.CachePolicy;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.RequestPasswordResetCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avoscloud.leanchatlib.controller.ChatManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Singleton facade. The eight service groups are inner, non-static classes, so each holds a
 * reference to this instance and can call its private helpers such as getLocalMessageAndCode,
 * createObject and throwException.
 */
public final class CloudServices {

	/**
	 * The service groups are built once in the constructor and never replaced, so a caller may
	 * keep a reference such as CloudServices.get().QA for the life of the process.
	 */
	public final QAServices QA;
	public final TopicServices TOPIC;
	public final UserServices USER;
	public final UserSettingsServices USER_SETTINGS;
	public final CommentServices COMMENT;
	public final ImageServices IMAGE;
	public final MiscServices MISC;
	public final IMServices IM;

	/**
	 * Created on first use by get(); get() is synchronized, so this field is only written while
	 * the class lock is held.
	 */
	private static CloudServices _instance = null;

	/**
	 * Private, so get() is the only way to obtain an instance; each group is constructed with this
	 * instance as its enclosing object.
	 */
	private CloudServices() {
		QA = new QAServices();
		TOPIC = new TopicServices();
		USER = new UserServices();
		COMMENT = new CommentServices();
		USER_SETTINGS = new UserSettingsServices();
		IMAGE = new ImageServices();
		MISC = new MiscServices();
		IM = new IMServices();
	}

	/**
	 * A synchronized static method locks the class object, so two threads calling get() at the
	 * same moment still end up with a single instance.
	 */
	public synchronized static CloudServices get() {
		if (_instance == null) {
			_instance = new CloudServices();
		}
		return _instance;
	}

	/**
	 * Must run before any other cloud call. Subclasses are registered first, then the SDK is
	 * initialised with the app id and client key, and WelcomeActivity is set as the default
	 * activity for push notifications.
	 */
	public void initializeCloud(Context ctx) {
		AiLog.i(this, "Initialize cloud.");
		// Registering before initialize lets queries on Question, Topic, Answer and the other
		// listed classes return those subclasses rather than plain AVObject, which the casts and
		// toParcelable calls below rely on.
		registerSubClasses();
		AVOSCloud.initialize(ctx, AiAPIKeys.LEANCLOUD_APP_ID,
				AiAPIKeys.LEANCLOUD_CLIENT_KEY);
		PushService.setDefaultPushCallback(ctx, WelcomeActivity.class);
	}

	/**
	 * Drops every cached query result held by the SDK, including topic searches that used
	 * CACHE_ELSE_NETWORK, so the next cached query goes to the network.
	 */
	public void clearCachedQueries() {
		AVQuery.clearAllCachedResults();
	}

	private void registerSubClasses() {
		AVObject.registerSubclass(Question.class);
		AVObject.registerSubclass(Topic.class);
		AVObject.registerSubclass(Answer.class);
		AVObject.registerSubclass(Comment.class);
		AVObject.registerSubclass(Anonymous.class);
		AVObject.registerSubclass(InvitationCode.class);
		AVObject.registerSubclass(UserSettings.class);
		AVObject.registerSubclass(UserDetails.class);
	}

	/**
	 * Builds the log text used on most error paths; for example a message BLOCKED_USER with code
	 * 142 gives: Cloud error "BLOCKED_USER" (142).
	 */
	private String getLocalMessageAndCode(AVException e) {
		return "Cloud error \"" + e.getLocalizedMessage() + "\" ("
				+ e.getCode() + ")";
	}

	/**
	 * Makes an unsaved stub that only has a class name and objectId, which is enough to serve as a
	 * pointer value in a field or as a query constraint.
	 */
	private AVObject createObject(String objectClass, String objectId) {
		AVObject obj = new AVObject(objectClass);
		obj.setObjectId(objectId);
		return obj;
	}

	/**
	 * This overload is chosen for listeners and any argument whose static type is not AVObject; it
	 * fails fast before any background work is started.
	 */
	private static void throwException(Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException("Listener cannot be null.");
		}
	}

	/**
	 * Chosen at compile time when the argument's static type is AVObject, so the message names the
	 * object rather than the listener.
	 */
	private static void throwException(AVObject object) {
		if (object == null) {
			throw new IllegalArgumentException("Object cannot be null.");
		}
	}

	/**
	 * Maps image ids to file URLs and saves new Image rows that link an id to an AVFile.
	 */
	public final class ImageServices {

		public static final String TAG = "ImageServices";

		/**
		 * Finds Image rows whose imageId is in the list and returns a map from imageId to file
		 * URL. Rows without a file or without a URL are logged and skipped, so the map can hold
		 * fewer entries than there were ids.
		 */
		public void getUrlsByImageIds(List<String> imageIds,
				final CloudEventListeners.OnMapRetrievedListener<String> listener) {
			throwException(listener);
			AiLog.i(TAG, "Get Image URLs: "
					+ (imageIds != null ? Arrays
							.toString(imageIds.toArray(new String[0])) : "null"));
			AVQuery<AVObject> query = AVQuery.getQuery("Image");
			query.whereContainedIn("imageId", imageIds);
			query.findInBackground(new FindCallback<AVObject>() {

				@Override
				public void done(List<AVObject> imageObjects, AVException e) {

					if (e == null) {
						// An empty or null result is reported as FAILURE with a null map, not as
						// OK with an empty map, so callers must treat FAILURE as possibly meaning
						// that no image matched.
						if (imageObjects != null && !imageObjects.isEmpty()) {
							HashMap<String, String> result = new HashMap<>();
							for (AVObject object : imageObjects) {
								if (object.getAVFile("imageFile") != null) {
									AVFile imageFile = object
											.getAVFile("imageFile");
									if (imageFile.getUrl() != null) {
										// Two rows with the same imageId write the same key, so
										// the one returned later wins.
										result.put(object.getString("imageId"),
												imageFile.getUrl());
									} else {
										AiLog.e(TAG, "Image URL is null");
									}
								} else {
									AiLog.e(TAG, "Image file is null");
								}
							}
							listener.onRetrieved(CloudSignals.OK, result);
						} else {
							AiLog.e(TAG, "Images not found");
							listener.onRetrieved(CloudSignals.FAILURE, null);
						}
					} else {
						AiLog.e(TAG, "Error when getUrlsByImageIds: "
								+ e.getLocalizedMessage());
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Stores the id and file on a new Image row whose ACL lets anyone read it but only the
		 * current user change it.
		 */
		public void saveImage(String imageId, AVFile file,
				final CloudEventListeners.OnActionCompleteListener listener) {
			throwException(listener);
			AVObject image = AVObject.create("Image");
			image.put("imageId", imageId);
			image.put("imageFile", file);

			AVACL acl = new AVACL();
			acl.setPublicReadAccess(true);
			// Write access goes to whoever is logged in when this method runs, not when the save
			// completes.
			acl.setWriteAccess(AVUser.getCurrentUser(), true);
			image.setACL(acl);

			image.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						AiLog.e(TAG, "Failed to save image object: "
								+ e.getLocalizedMessage());
						listener.onComplete(CloudSignals.FAILURE);
					}
				}

			});

		}
	}

	/**
	 * Tracks the chat (IM) client login so a second login call is answered with
	 * IM_ALREADY_LOGGED_IN instead of opening the client again.
	 */
	public final class IMServices {

		public static final String TAG = "IM";

		/**
		 * Set to true only by a successful openClient callback; _loggingIn is true from the start
		 * of login until that callback runs.
		 */
		private boolean _loggedIn;
		private boolean _loggingIn;
		private CloudSignals _loginSignal;
		private final Object LOGIN_LOCK = new Object();
		private Set<CloudEventListeners.OnActionCompleteListener> _listeners;

		/**
		 * Listener of the login in flight; it is cleared right after being notified, so it hears
		 * at most one result.
		 */
		private OnActionCompleteListener _loginListener;

		public boolean isLoggedIn() {
			return _loggedIn;
		}

		public boolean isLoggingIn() {
			return _loggingIn;
		}

		public IMServices() {
			_loggedIn = false;
			_loggingIn = false;
			_loginSignal = CloudSignals.NULL;
			_listeners = new HashSet<CloudEventListeners.OnActionCompleteListener>(
					4);
		}

		/**
		 * Answers at once when already logged in or when no cloud user exists. Otherwise
		 * ChatManager is initialised with the context, the user is cached, the manager is bound to
		 * the user's objectId and its event handler and adapter are set, all before openClient;
		 * its callback then reports OK or FAILURE.
		 */
		public void login(Context ctx,
				CloudEventListeners.OnActionCompleteListener lis) {
			throwException(lis);
			AVUser user = AVUser.getCurrentUser();
			// The checks run in this order, so an existing IM login is reported even if the cloud
			// user has since logged out.
			if (_loggedIn) {
				lis.onComplete(CloudSignals.IM_ALREADY_LOGGED_IN);
			} else if (user == null) {
				lis.onComplete(CloudSignals.NO_USER);
			} else {
				// A second call while a login is still in flight overwrites this field, so only
				// the latest listener hears the result.
				_loginListener = lis;
				_loggingIn = true;
				final ChatManager c = ChatManager.get();
				c.init(ctx);
				ChatManager.setDebugEnabled(true);
				CacheService.registerUser(user);
				CacheService.fetchSelfDetail();
				c.setupManagerWithUserId(user.getObjectId());
				c.setConversationEventHandler(ConversationManager
						.getEventHandler());
				c.setChatManagerAdapter(new ChatAdapter(ctx));
				c.openClient(new AVIMClientCallback() {

					@Override
					public void done(AVIMClient avimClient, AVIMException e) {
						// Cleared on both outcomes before the listener runs, so a listener that
						// retries sees isLoggingIn() as false.
						_loggingIn = false;
						if (e == null) {
							_loggedIn = true;
							if (_loginListener != null) {
								_loginListener.onComplete(CloudSignals.OK);
								_loginListener = null;
							}
						} else {
							_loggedIn = false;
							AiLog.d(CloudServices.this, getLocalMessageAndCode(e));
							if (_loginListener != null) {
								_loginListener.onComplete(CloudSignals.FAILURE);
								_loginListener = null;
							}
						}

					}
				});
			}
		}
	}

	/**
	 * Reads and writes the current user's UserSettings rows, each identified by a key field.
	 */
	public final class UserSettingsServices {

		public static final String TAG = "CloudUserSettings";

		/**
		 * Returns the current user's rows whose key is in keys; a key with no row is simply absent
		 * from the list, and an error gives FAILURE with a null list.
		 */
		public void get(List<String> keys,
				final CloudEventListeners.OnObjectsRetrievedListener<UserSettings> listener) {
			throwException(listener);
			final AVQuery<UserSettings> getSettings = AVQuery
					.getQuery("UserSettings");
			final AVUser user = AVUser.getCurrentUser();
			getSettings.whereEqualTo("user", user);
			getSettings.whereContainedIn("key", keys);
			getSettings.findInBackground(new FindCallback<UserSettings>() {

				@Override
				public void done(List<UserSettings> settings, AVException e) {
					if (e == null) {
						ArrayList<UserSettings> list = new ArrayList<>();
						list.addAll(settings);
						listener.onRetrieved(CloudSignals.OK, list);
					} else {
						AiLog.e("get()", e.getLocalizedMessage());
						e.printStackTrace();
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Fills in user and a private ACL only where they are missing, then saves each row on its
		 * own. The listener gets OK as soon as the saves have been started, without waiting for
		 * them, and save errors are only logged.
		 */
		public void set(List<UserSettings> settings,
				final CloudEventListeners.OnActionCompleteListener listener) {
			throwException(listener);

			AVUser user = AVUser.getCurrentUser();

			if (settings != null) {
				for (final UserSettings s : settings) {
					// Rows read through get() already carry their user, so editing them keeps
					// their owner; new rows get the current user.
					if (s.get("user") == null) {
						s.setUser(user);
					}
					// Owner-only ACL: read and write for the current user, nothing public.
					if (s.getACL() == null) {
						final AVACL acl = new AVACL();
						acl.setWriteAccess(user, true);
						acl.setReadAccess(user, true);
						s.setACL(acl);
					}
					s.saveInBackground(new SaveCallback() {

						@Override
						public void done(AVException e) {
							if (e != null) {
								AiLog.e("set()", e.getLocalizedMessage());
							}
						}
					});
				}
			}
			// Also reached with a null list, in which case nothing is saved.
			listener.onComplete(CloudSignals.OK);
		}

	}

	/**
	 * Counts, lists and posts comments attached to a question, an answer or a user profile; the
	 * CommentType decides which pointer field is used.
	 */
	public final class CommentServices {

		public static final String TAG = "CloudComment";

		/**
		 * Shared filter: the type's value plus one pointer chosen by type. For example
		 * ANSWER_COMMENT with answerId a1 matches rows of that type whose answer points at a1, and
		 * questionId and userId are ignored.
		 */
		private AVQuery<Comment> createBasicQuery(Comment.CommentType type,
				String questionId, String answerId, String userId) {
			AVQuery<Comment> q = AVQuery.getQuery("Comment");
			q.whereEqualTo("type", type.getValue());
			switch (type) {
			case USER_COMMENT:
				AVUser user = new AVUser();
				user.setObjectId(userId);
				q.whereEqualTo("user", user);
				break;
			case QUESTION_COMMENT:
				Question question = new Question();
				question.setObjectId(questionId);
				q.whereEqualTo("question", question);
				break;
			case ANSWER_COMMENT:
				Answer answer = new Answer();
				answer.setObjectId(answerId);
				q.whereEqualTo("answer", answer);
				break;
			}
			return q;
		}

		/**
		 * Shortcut for question comments; only questionId is used.
		 */
		public void countCommentsQ(String questionId,
				CloudEventListeners.OnCountedListener listener) {
			count(Comment.CommentType.QUESTION_COMMENT, questionId, null, null,
					listener);
		}

		public void countCommentsA(String answerId,
				CloudEventListeners.OnCountedListener listener) {
			count(Comment.CommentType.ANSWER_COMMENT, null, answerId, null,
					listener);
		}

		/**
		 * An error gives FAILURE with a count of 0, so callers must check the signal to tell an
		 * error apart from no comments.
		 */
		public void count(Comment.CommentType type, String questionId,
				String answerId, String userId,
				final CloudEventListeners.OnCountedListener listener) {
			throwException(listener);
			AVQuery<Comment> q = createBasicQuery(type, questionId, answerId,
					userId);

			q.countInBackground(new CountCallback() {

				@Override
				public void done(int i, AVException e) {
					if (e == null) {
						listener.onCounted(CloudSignals.OK, i);
					} else {
						listener.onCounted(CloudSignals.FAILURE, 0);
					}
				}
			});
		}

		/**
		 * Newest first; skip and limit page through results, so limit 20 with skip 40 returns the
		 * third page. include makes the writer and mention pointers arrive filled in with the same
		 * request.
		 */
		public void searchDetails(int limit, int skip,
				Comment.CommentType type, String questionId, String answerId,
				String userId, final OnDetailsRetrievedListener<ParcelableComment> listener) {
			throwException(listener);
			AVQuery<Comment> q = createBasicQuery(type, questionId, answerId,
					userId);
			q.orderByDescending("createdAt");
			q.skip(skip);
			q.limit(limit);
			q.include("writer");
			q.include("mention");
			q.findInBackground(new FindCallback<Comment>() {
				@Override
				public void done(List<Comment> avObjects, AVException e) {
					if (e == null) {
						ArrayList<ParcelableComment> list = new ArrayList<>(
								avObjects.size());
						for (Comment c : avObjects) {
							list.add(c.toParcelable());
						}
						listener.onRetrieved(CloudSignals.OK, list);
					} else {
						AiLog.e("searchDetails()", e.getLocalizedMessage());
						e.printStackTrace();
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Builds and saves a comment by the current user. fetchWhenSave makes the save bring back
		 * server-set fields, so the comment passed to toParcelable reflects the stored row.
		 */
		public void postNewComment(Comment.CommentType type, String questionId,
				String answerId, String userId, String content,
				boolean anonymous, String mentionId,
				final OnObjectCreatedListener<ParcelableComment> listener) {
			throwException(listener);
			final Comment comment = new Comment();
			comment.setFetchWhenSave(true);
			comment.setCommentType(type);
			AVUser currUser = AVUser.getCurrentUser();
			comment.setWriter(currUser);
			switch (type) {
			case QUESTION_COMMENT:
				Question question = new Question();
				question.setObjectId(questionId);
				comment.setQuestion(question);
				break;
			// Answer comments also point at their question, while createBasicQuery filters answer
			// comments by the answer pointer alone.
			case ANSWER_COMMENT:
				Question q = new Question();
				q.setObjectId(questionId);
				comment.setQuestion(q);

				Answer a = new Answer();
				a.setObjectId(answerId);
				comment.setAnswer(a);
				break;
			case USER_COMMENT:
				AVUser user = new AVUser();
				user.setObjectId(userId);
				comment.setUser(user);
				break;
			}
			comment.setContent(content);
			comment.setAnonymous(anonymous);
			// The mention is optional; a null mentionId leaves the field unset.
			if (mentionId != null) {
				AVUser mention = new AVUser();
				mention.setObjectId(mentionId);
				comment.setMention(mention);
			}
			// The writer starts as owner, public read is then opened, and only the writer keeps
			// write access.
			AVACL acl = new AVACL(currUser);
			acl.setPublicReadAccess(true);
			acl.setWriteAccess(currUser, true);
			comment.setACL(acl);
			comment.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onCreated(CloudSignals.OK,
								comment.toParcelable());
					} else {
						AiLog.e(TAG,
								getLocalMessageAndCode(e)
										+ " when posting a new comment.");
						// Code 142 with BLOCKED_USER in the message gets its own signal; every
						// other error, including other 142 messages, becomes FAILURE.
						if (e.getCode() == 142 &&
								e.getMessage().contains("BLOCKED_USER")) {
							listener.onCreated(CloudSignals.BLOCKED_USER, null);
						} else {
							listener.onCreated(CloudSignals.FAILURE, null);
						}
					}
				}
			});

		}

	}

	/**
	 * Question and answer operations: reading, posting and editing, anonymity markers, follows,
	 * deletion, answer invitations and share pages.
	 */
	public final class QAServices {

		public static final String TAG = "CloudQA";

		/**
		 * Three outcomes: OK with the question, NO_SUCH_OBJECT when the id matches no row, and
		 * FAILURE for any other error.
		 */
		public void getQuestion(String questionId,
				final OnDetailRetrievedListener<ParcelableQuestion> listener) {
			throwException(listener);
			AVQuery<Question> q = AVQuery.getQuery("Question");
			q.getInBackground(questionId, new GetCallback<Question>() {

				@Override
				public void done(Question question, AVException e) {
					if (e == null) {
						listener.onRetrieved(CloudSignals.OK,
								question.toParcelable());
					} else if (e.getCode() == AVException.OBJECT_NOT_FOUND) {
						listener.onRetrieved(CloudSignals.NO_SUCH_OBJECT, null);
					} else {
						AiLog.e(TAG,
								"Error " + e.getCode() + ": "
										+ e.getLocalizedMessage()
										+ " when getting question with ID " + questionId);
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Looks up the current user's answer to the question. The result is YES with a
		 * ParcelableAnswer built here, NO when there is none, NO_SUCH_OBJECT on code 141 naming
		 * NO_SUCH_QUESTION, otherwise FAILURE.
		 */
		public void checkAlreadyAnswered(String questionId,
				final OnDetailRetrievedListener<ParcelableAnswer> listener) {
			throwException(listener);
			AVQuery<Answer> checkDuplication = AVQuery.getQuery("Answer");
			final Question question = new Question(questionId);
			checkDuplication.whereEqualTo("question", question);
			final AVUser user = AVUser.getCurrentUser();
			checkDuplication.whereEqualTo("user", user);
			checkDuplication.getFirstInBackground(new GetCallback<Answer>() {

				@Override
				public void done(Answer answer, AVException e) {
					if (e == null) {
						// A null answer without an error is treated as not yet answered.
						if (answer == null) {
							listener.onRetrieved(CloudSignals.NO, null);
						} else {
							AVUser user = (AVUser) answer.get("user");
							Question question = (Question) answer.get("question");
							// anonymous and contentUpdatedAt may be missing from a row; they fall
							// back to false and to the creation time.
							boolean anonymous = false;
							if (answer.get("anonymous") != null) {
								anonymous = (boolean) answer.get("anonymous");
							}
							Date contentUpdatedAt;
							if (answer.get("contentUpdatedAt") != null) {
								contentUpdatedAt = (Date) answer.get("contentUpdatedAt");
							} else {
								contentUpdatedAt = answer.getCreatedAt();
							}
							// Writer name, description and picture are read from the current user,
							// which matches the answer's writer because the query is limited to
							// that user; a missing description or picture becomes an empty string.
							String fullName = AVUser.getCurrentUser().getString("fullName");
							String shortDescription = "";
							if (AVUser.getCurrentUser().getString("shortDescription") != null) {
								shortDescription = AVUser.getCurrentUser().getString("shortDescription");
							}
							String thumbnail = "";
							if (AVUser.getCurrentUser().getAVFile("profilePic") != null) {
								thumbnail = AVUser.getCurrentUser().getAVFile("profilePic").getUrl();
							}
							// score, viewCount, commentCount and isWinner are cast straight from
							// the row, so these fields must be present on every Answer row.
							ParcelableAnswer ans = new ParcelableAnswer(
									user.getObjectId(),
									answer.getObjectId(),
									question.getObjectId(),
									(String) answer.get("content"),
									(int) answer.get("score"),
									(int) answer.get("viewCount"),
									(int) answer.get("commentCount"),
									(boolean) answer.get("isWinner"),
									answer.getCreatedAt(),
									contentUpdatedAt,
									anonymous,
									fullName,
									shortDescription,
									thumbnail
							);
							listener.onRetrieved(CloudSignals.YES, ans);
						}
					} else if (e.getCode() == 141
							&& e.getMessage().contains("NO_SUCH_QUESTION")) {
						listener.onRetrieved(
								CloudSignals.NO_SUCH_OBJECT,
								null);
					} else {
						AiLog.e(TAG, getLocalMessageAndCode(e)
								+ " when checking answer duplication.");
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Saves a new question by the current user with a public-read, owner-write ACL.
		 * fetchWhenSave lets toParcelable see server-filled fields once the save returns.
		 */
		public void postNewQ(String text, String detail, boolean anonymous,
				List<ParcelableTopic> tags, int rewardAmount,
				final OnObjectCreatedListener<ParcelableQuestion> listener) {
			final AVUser user = AVUser.getCurrentUser();
			final Question q = new Question();
			q.setFetchWhenSave(true);
			q.setText(text);
			q.setDetail(detail);
			q.setAnonymous(anonymous);
			q.setUser(user);
			q.setRewardAmount(rewardAmount);
			q.setTags(tags);
			AVACL acl = new AVACL(user);
			acl.setPublicReadAccess(true);
			acl.setWriteAccess(user, true);
			q.setACL(acl);

			q.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e != null) {
						AiLog.e(TAG,
								getLocalMessageAndCode(e)
										+ " when posting a new question.");
						if (e.getCode() == 142 &&
								e.getMessage().contains("BLOCKED_USER")) {
							listener.onCreated(CloudSignals.BLOCKED_USER, null);
						} else {
							listener.onCreated(CloudSignals.FAILURE, null);
						}
					} else {
						listener.onCreated(CloudSignals.OK,
								q.toParcelable());
					}

				}
			});
		}

		/**
		 * Edits go through the editQuestion cloud function rather than a direct save. Code 2222
		 * maps to ILLEGAL, an error mentioning BLOCKED_USER to BLOCKED_USER, and anything else to
		 * FAILURE.
		 */
		public void editQ(ParcelableQuestion question,
				final OnActionCompleteListener listener) {
			throwException(listener);

			HashMap<String, Object> map = new HashMap<>(10);
			map.put("id", question.getId());
			map.put("text", question.getText());
			map.put("detail", question.getDetail());
			// toArray with an array of exactly the right size fills and returns that same array,
			// so tags are sent as a String array.
			map.put("tags", question.getTags().toArray(
					new String[question.getTags().size()]));
			map.put("anonymous", question.isAnonymous());

			AiLog.d(TAG, "Edit question " + question.getId() + " anonymously: " + question.isAnonymous());

			AVCloud.callFunctionInBackground("editQuestion", map,
					new FunctionCallback<Void>() {

						@Override
						public void done(Void ob, AVException e) {
							if (e == null) {
								listener.onComplete(CloudSignals.OK);
							} else if (e.getCode() == 2222) {
								listener.onComplete(CloudSignals.ILLEGAL);
							} else if (e.getLocalizedMessage().contains("BLOCKED_USER")) {
								listener.onComplete(CloudSignals.BLOCKED_USER);
							} else {
								listener.onComplete(CloudSignals.FAILURE);
								AiLog.e(TAG,
										getLocalMessageAndCode(e)
												+ " when editing question.");
							}
						}
					});
		}

		/**
		 * Mirrors the question's anonymity in an Anonymous marker row: true creates one, false
		 * deletes the user's markers for the question. Any signal other than OK is passed on as
		 * FAILURE.
		 */
		public void updateAnonymous(final boolean anonymous,
									final Question question,
									final OnActionCompleteListener listener) {
			if (anonymous) {
				postAnonymous(question, new OnActionCompleteListener() {

					@Override
					public void onComplete(CloudSignals signal) {
						if (signal == CloudSignals.OK) {
							listener.onComplete(CloudSignals.OK);
						} else {
							listener.onComplete(CloudSignals.FAILURE);
						}
					}
				});
			} else {
				deleteAnonymous(question, new OnActionCompleteListener() {

					@Override
					public void onComplete(CloudSignals signal) {
						if (signal == CloudSignals.OK) {
							listener.onComplete(CloudSignals.OK);
						} else {
							listener.onComplete(CloudSignals.FAILURE);
						}
					}
				});
			}
		}

		/**
		 * The marker is readable and writable only by its user.
		 */
		private void postAnonymous(final Question question,
				final OnActionCompleteListener listener) {

			AVUser user = AVUser.getCurrentUser();
			Anonymous anonymous = new Anonymous();
			anonymous.setUser(user);
			anonymous.setQuestion(question);
			AVACL acl = new AVACL();
			acl.setWriteAccess(user, true);
			acl.setReadAccess(user, true);
			anonymous.setACL(acl);
			anonymous.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						AiLog.e(TAG,
								getLocalMessageAndCode(e)
										+ " when posting anonymous object.");
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * Deletes every matching marker, so extra markers left by repeated postAnonymous calls go
		 * in the same request.
		 */
		private void deleteAnonymous(final Question question,
				final OnActionCompleteListener listener) {

			final AVUser user = AVUser.getCurrentUser();
			AVQuery<Anonymous> query = AVQuery.getQuery("Anonymous");
			query.whereEqualTo("user", user);
			query.whereEqualTo("question", question);
			query.deleteAllInBackground(new DeleteCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						AiLog.e(TAG,
								getLocalMessageAndCode(e)
										+ " when deleting anonymous object.");
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * YES when at least one marker exists for this user and question, otherwise NO.
		 */
		public void checkAnonymous(String questionId,
				final OnActionCompleteListener listener) {
			throwException(listener);
			AVUser user = AVUser.getCurrentUser();
			AVQuery<AVObject> query = AVQuery.getQuery("Anonymous");
			query.whereEqualTo("user", user);
			Question question = new Question(questionId);
			query.whereEqualTo("question", question);
			query.countInBackground(new CountCallback() {

				@Override
				public void done(int count, AVException e) {
					if (e == null) {
						listener.onComplete(count > 0 ? CloudSignals.YES
								: CloudSignals.NO);
					} else {
						AiLog.e(TAG,
								getLocalMessageAndCode(e)
										+ " during checkAnonymous operation.");
						e.printStackTrace();
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * Saves the answer, then fetches it again so the parcelable holds the stored row. Code 142
		 * naming NO_SUCH_QUESTION or BLOCKED_USER gets its own signal; all other errors give
		 * FAILURE.
		 */
		public void postNewA(String questionId, String text, boolean anonymous,
				final OnObjectCreatedListener<ParcelableAnswer> listener) {
			throwException(listener);
			final Answer ans = new Answer();
			ans.setFetchWhenSave(true);
			ans.setContent(text);
			ans.setQuestion(questionId);
			ans.setAnonymous(anonymous);
			AVUser user = AVUser.getCurrentUser();
			AVACL acl = new AVACL(user);
			acl.setPublicReadAccess(true);
			acl.setWriteAccess(user, true);
			ans.setUser(AVUser.getCurrentUser());
			ans.setACL(acl);
			ans.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if (e == null) {
						// A second round trip: the listener fires only after the fetch, and a
						// fetch error turns a successful save into FAILURE.
						ans.fetchInBackground(new GetCallback<AVObject>() {
							@Override
							public void done(AVObject avObject, AVException e) {
								if (null == e) {
									ParcelableAnswer parcelableAnswer = ((Answer) avObject).toParcelable();
									listener.onCreated(CloudSignals.OK, parcelableAnswer);
								} else {
									AiLog.e(TAG, getLocalMessageAndCode(e) +
											" when trying to fetch detail after posting a new answer.");
									listener.onCreated(CloudSignals.FAILURE, null);
								}
							}
						});
					} else {
						// The return statements keep the generic log line and FAILURE below from
						// firing as well.
						if (e.getCode() == 142) {
							String msg = e.getMessage();
							if (msg.contains("NO_SUCH_QUESTION")) {
								listener.onCreated(CloudSignals.NO_SUCH_OBJECT, null);
								return;
							} else if (msg.contains("BLOCKED_USER")) {
								listener.onCreated(CloudSignals.BLOCKED_USER, null);
								return;
							}
						}
						AiLog.e(TAG, getLocalMessageAndCode(e) +
								" when trying to post a new answer to question.");
						listener.onCreated(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Runs the editAnswer cloud function with the keys aid, text and anonymous; OK is sent
		 * only when the reply's message field is the string OK.
		 */
		public void editA(ParcelableAnswer answer, String text, boolean anonymous,
				final OnActionCompleteListener listener) {
			throwException(listener);
			HashMap<String, Object> params = new HashMap<>(3);
			params.put("aid", answer.getId());
			params.put("text", text);
			params.put("anonymous", anonymous);
			AVCloud.callFunctionInBackground("editAnswer", params,
					new FunctionCallback<HashMap<String, Object>>() {

						@Override
						public void done(HashMap<String, Object> object,
								AVException e) {
							if (e == null) {
								String rc = (String) object.get("message");
								if (rc.equals("OK")) {
									listener.onComplete(CloudSignals.OK);
								}

							} else {
								// Errors are matched by the BLOCKED_USER text alone, whatever
								// their code.
								if (e.getLocalizedMessage().contains("BLOCKED_USER")) {
									listener.onComplete(CloudSignals.BLOCKED_USER);
								} else {
									AiLog.e(TAG, getLocalMessageAndCode(e)
											+ " when trying to edit answer.");
									listener.onComplete(CloudSignals.FAILURE);
								}

							}
						}
					});

		}

		/**
		 * One contains-query per keyword, OR-ed and capped at 50 results; for keywords {cat, dog}
		 * any question whose text holds either word matches. An empty set skips the network and
		 * returns EMPTY_KEYWORD_SET.
		 */
		public void searchDetailsQ(Set<String> keywords, boolean fetchUsers,
				final OnDetailsRetrievedListener<ParcelableQuestion> listener) {
			throwException(listener);
			List<AVQuery<Question>> queries = new ArrayList<>(16);
			for (String k : keywords) {
				AVQuery<Question> q = AVQuery.getQuery("Question");
				q.whereContains("text", k);
				queries.add(q);
			}
			if (queries.size() >= 1) {
				AVQuery<Question> query = AVQuery.or(queries);
				query.limit(50);
				if (fetchUsers) {
					query.include("user");
				}
				query.findInBackground(new FindCallback<Question>() {
					@Override
					public void done(List<Question> avObject, AVException e) {
						if (e == null) {
							ArrayList<ParcelableQuestion> pqs = new ArrayList<>(
									avObject.size());
							for (Question q : avObject) {
								pqs.add(q.toParcelable());
							}
							listener.onRetrieved(CloudSignals.OK, pqs);
						} else {
							AiLog.e("searchDetailsQ()",
									getLocalMessageAndCode(e)
											+ " when searching question details.");
							listener.onRetrieved(
									CloudSignals.FAILURE,
									null);
						}
					}
				});
			} else {
				listener.onRetrieved(CloudSignals.EMPTY_KEYWORD_SET, null);
			}
		}

		/**
		 * Sorted by score, then isWinner, then updatedAt, all descending; of two answers with
		 * score 5 the winner comes first, and among equal non-winners the one updated later comes
		 * first.
		 */
		public void searchDetailsA(String questionId, int limit, int skip,
				boolean getUser,
				final OnDetailsRetrievedListener<ParcelableAnswer> listener) {
			throwException(listener);
			Question q = new Question();
			q.setObjectId(questionId);
			AVQuery<Answer> query = AVQuery.getQuery("Answer");
			query.whereEqualTo("question", q);
			query.orderByDescending("score");
			query.addDescendingOrder("isWinner");
			query.addDescendingOrder("updatedAt");
			query.skip(skip);
			query.limit(limit);
			if (getUser) {
				query.include("user");
			}
			query.findInBackground(new FindCallback<Answer>() {
				@Override
				public void done(List<Answer> avObjects, AVException e) {
					if (e == null) {
						ArrayList<ParcelableAnswer> list = new ArrayList<>(
								avObjects.size());
						for (Answer a : avObjects) {
							list.add(a.toParcelable());
						}
						listener.onRetrieved(CloudSignals.OK, list);
					} else {
						AiLog.e("searchDetailsA()", e.getLocalizedMessage());
						e.printStackTrace();
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}

			});
		}

		/**
		 * Pairs each of the user's answers with its question, newest first. Answers whose question
		 * pointer is null are dropped, so a page can hold fewer than limit pairs.
		 */
		public void searchDetailsAByUser(
				int limit, int skip, String userId, boolean skipAnonymous, 
				final OnDetailPairsRetrievedListener<ParcelableAnswer, ParcelableQuestion> listener) {
			throwException(listener);

			final AVQuery<Answer> query = AVQuery.getQuery("Answer");
			query.limit(limit);
			query.skip(skip);
			if (skipAnonymous) {
				query.whereNotEqualTo("anonymous", true);
			}
			AVUser user = new AVUser();
			user.setObjectId(userId);
			query.whereEqualTo("user", user);
			query.include("user");
			// Including question makes answer.getQuestion() below arrive with its fields filled
			// in.
			query.include("question");
			query.orderByDescending("createdAt");
			query.findInBackground(new FindCallback<Answer>() {
				@Override
				public void done(List<Answer> list, AVException e) {
					if (null == e) {
						ArrayList<ParcelablePair<ParcelableAnswer, ParcelableQuestion>> pairs = new ArrayList<>(list.size());
						for (Answer answer : list) {
							if (answer.getQuestion() != null) {
								pairs.add(new ParcelablePair<>(answer.toParcelable(), answer.getQuestion().toParcelable()));
							}
						}
						listener.onRetrieved(CloudSignals.OK, pairs);
					} else {
						AiLog.e("searchDetailsAByUser()", getLocalMessageAndCode(e) +
								" when searching answer details.");
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Loads the question by objectId and hands pq to question.updateParcelable; no save is
		 * issued here.
		 */
		public void updateQ(String objectId, final ParcelableQuestion pq,
				final OnActionCompleteListener listener) {
			throwException(listener);
			AVQuery<Question> query = AVQuery.getQuery("Question");
			query.getInBackground(objectId, new GetCallback<Question>() {
				@Override
				public void done(Question question, AVException e) {
					if (e == null) {
						question.updateParcelable(pq);
						listener.onComplete(CloudSignals.OK);
					} else {
						onNoSuchQuestion(e, listener);
					}
				}
			});
		}

		/**
		 * Shared error mapping: OBJECT_NOT_FOUND becomes NO_SUCH_OBJECT, anything else is logged
		 * with its stack trace and becomes FAILURE.
		 */
		private void onNoSuchQuestion(AVException e,
				OnActionCompleteListener listener) {
			if (e.getCode() == AVException.OBJECT_NOT_FOUND) {
				listener.onComplete(CloudSignals.NO_SUCH_OBJECT);
			} else {
				AiLog.e(TAG, getLocalMessageAndCode(e)
						+ " during a QA operation.");
				e.printStackTrace();
				listener.onComplete(CloudSignals.FAILURE);
			}
		}

		/**
		 * Creates a QuestionFollower row readable by all and writable by the follower; code 142 is
		 * read as already following and reported as DOUBLE_ACTION.
		 */
		public void followQ(String objectId, boolean anonymous,
				final OnActionCompleteListener listener) {
			throwException(listener);
			Question q = new Question();
			q.setObjectId(objectId);
			AVUser u = AVUser.getCurrentUser();
			AVObject obj = new AVObject("QuestionFollower");
			obj.put("user", u);
			obj.put("question", q);
			obj.put("anonymous", anonymous);

			AVACL acl = new AVACL();
			acl.setPublicReadAccess(true);
			acl.setWriteAccess(u, true);
			obj.setACL(acl);
			obj.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						if (e.getCode() == 142) {
							listener.onComplete(CloudSignals.DOUBLE_ACTION);
						} else {
							AiLog.e(TAG, getLocalMessageAndCode(e)
									+ " when following a question.");
							listener.onComplete(CloudSignals.FAILURE);
						}
					}
				}
			});
		}

		/**
		 * Deletes every QuestionFollower row linking the current user to the question.
		 */
		public void unfollowQ(String questionId,
				final OnActionCompleteListener listener) {
			Question question = new Question();
			question.setObjectId(questionId);
			final AVUser user = AVUser.getCurrentUser();
			AVQuery<AVObject> query = AVQuery.getQuery("QuestionFollower");
			query.whereEqualTo("user", user);
			query.whereEqualTo("question", question);
			query.deleteAllInBackground(new DeleteCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						AiLog.e(TAG, getLocalMessageAndCode(e)
								+ " when unfollowing a question.");
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * YES if any follower row links the user to the question, otherwise NO; errors go through
		 * onNoSuchQuestion.
		 */
		public void checkFollowedQ(String questionId,
				final OnActionCompleteListener listener) {
			throwException(listener);
			Question question = new Question();
			question.setObjectId(questionId);
			final AVUser user = AVUser.getCurrentUser();
			AVQuery<AVObject> query = AVQuery.getQuery("QuestionFollower");
			query.whereEqualTo("user", user);
			query.whereEqualTo("question", question);
			query.countInBackground(new CountCallback() {
				@Override
				public void done(int count, AVException e) {
					if (e == null) {
						listener.onComplete(count > 0 ? CloudSignals.YES
								: CloudSignals.NO);
					} else {
						onNoSuchQuestion(e, listener);
					}
				}
			});
		}

		/**
		 * Deletes through a pointer stub carrying only the id; code 142 is reported as
		 * QUESTION_ALREADY_ANSWERED.
		 */
		public void deleteQ(String questionId,
				final OnActionCompleteListener listener) {
			throwException(listener);
			Question question = new Question();
			question.setObjectId(questionId);
			question.deleteInBackground(new DeleteCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else if (e.getCode() == 142) {
						listener.onComplete(CloudSignals.QUESTION_ALREADY_ANSWERED);
					} else {
						AiLog.e(TAG, getLocalMessageAndCode(e)
								+ " when trying to delete a question.");
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * Counts every Question row with no filter; an error gives FAILURE with 0.
		 */
		public void getQuestionCount(
				final CloudEventListeners.OnCountedListener listener) {
			throwException(listener);
			AVQuery<AVObject> query = AVQuery.getQuery("Question");
			query.countInBackground(new CountCallback() {

				@Override
				public void done(int count, AVException e) {
					if (e == null) {
						listener.onCounted(CloudSignals.OK, count);
					} else {
						AiLog.e(TAG, getLocalMessageAndCode(e)
								+ " when counting questions.");
						e.printStackTrace();
						listener.onCounted(CloudSignals.FAILURE, 0);
					}
				}
			});
		}

		/**
		 * Records an AnswerInvitation from the current user to the invitee with a coin reward;
		 * type is always 1 here. username is used as the invitee's objectId.
		 */
		public void inviteAnswer(String questionId, String username, int coins,
				final OnActionCompleteListener listener) {

			AVObject q = createObject("Question", questionId);
			AVUser user = AVUser.getCurrentUser();
			AVObject invitee = createObject("_User", username);
			AVObject inv = new AVObject("AnswerInvitation");
			inv.put("question", q);
			inv.put("invitee", invitee);
			inv.put("user", user);
			inv.put("reward", coins);
			inv.put("type", 1);

			// Owner is the inviter; public read is allowed, public write is turned off and write
			// stays with the inviter.
			AVACL acl = new AVACL(user);
			acl.setPublicReadAccess(true);
			acl.setPublicWriteAccess(false);
			acl.setWriteAccess(user, true);
			inv.setACL(acl);
			inv.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else if (e.getCode() == 142) {
						if (e.getMessage().contains("BLOCKED_USER")) {
							listener.onComplete(CloudSignals.BLOCKED_USER);
						} else {
							listener.onComplete(CloudSignals.DOUBLE_ACTION);
						}
					} else {
						AiLog.e(TAG, getLocalMessageAndCode(e));
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * Asks the createPage cloud function for a page with pageType 1 and only questionId set.
		 */
		public void createQuestionPage(String questionId,
				final OnPageCreatedListener listener) {
			createPage(1, questionId, null,
					null, listener);
		}

		/**
		 * Same call with pageType 2 and only answerId set.
		 */
		public void createAnswerPage(String answerId,
				final OnPageCreatedListener listener) {
			createPage(2, null, answerId, null,
					listener);
		}

		/**
		 * Same call with pageType 4 and only comicId set.
		 */
		public void createComicPage(String comicId,
				final OnPageCreatedListener listener) {
			createPage(4, null, null, comicId,
					listener);
		}

		/**
		 * Only non-null ids are sent, and the three callers each pass one, so createAnswerPage(a1)
		 * sends pageType 2 and answerId a1. On success the reply's pageId string goes to the
		 * listener.
		 */
		private void createPage(int type, String questionId, String answerId,
				String comicId, final OnPageCreatedListener listener) {
			final HashMap<String, Object> map = new HashMap<>();
			map.put("pageType", type);
			if (questionId != null) {
				map.put("questionId", questionId);
			}
			if (answerId != null) {
				map.put("answerId", answerId);
			}
			if (comicId != null) {
				map.put("comicId", comicId);
			}
			AVCloud.callFunctionInBackground("createPage", map,
					new FunctionCallback<HashMap<String, Object>>() {

						@Override
						public void done(HashMap<String, Object> object,
								AVException e) {
							if (e != null) {
								AiLog.e(TAG, getLocalMessageAndCode(e)
										+ " when creating page.");
								listener.onCreated(CloudSignals.FAILURE, null);
							} else {
								String pageId = (String) object.get("pageId");
								listener.onCreated(CloudSignals.OK, pageId);
							}
						}
					});
		}
	}

	/**
	 * Topic lookups, searches, follows and follower lists; both searches share SearchTopicCallback
	 * and use the SDK query cache.
	 */
	public final class TopicServices {

		public static final String TAG = "CTopic";

		/**
		 * Runs TopicRetrievalTask with the listener; the task does the loading and reporting.
		 */
		public void getAllTitles(
				OnNamesRetrievedListener listener) {
			TopicRetrievalTask t = new TopicRetrievalTask(listener);
			t.execute();
		}

		/**
		 * Takes the first topic with exactly this title and returns only its objectId; selectKeys
		 * with an empty list keeps the other fields out of the reply.
		 */
		public void getByName(String topicName,
				final OnDetailRetrievedListener<ParcelableTopic> listener) {
			throwException(listener);
			AVQuery<Topic> q = AVQuery.getQuery("Topic");
			q.whereEqualTo("title", topicName);
			q.selectKeys(new ArrayList<String>(0));
			q.getFirstInBackground(new GetCallback<Topic>() {

				@Override
				public void done(Topic topic, AVException e) {
					if (e == null) {
						ParcelableTopic pt = new ParcelableTopic(
								topic.getObjectId());
						listener.onRetrieved(CloudSignals.OK, pt);
					} else {
						AiLog.e(TAG, getLocalMessageAndCode(e));
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * OR of exact-title queries, one per name; matching topics are converted with
		 * toParcelable.
		 */
		public void getTopicsByName(List<String> topicNames,
				final OnDetailsRetrievedListener<ParcelableTopic> listener) {
			throwException(listener);
			ArrayList<AVQuery<Topic>> queries = new ArrayList<>(topicNames
					.size());
			for (String n : topicNames) {
				AVQuery<Topic> q = AVQuery.getQuery("Topic");
				q.whereEqualTo("title", n);
				queries.add(q);
			}
			AVQuery<Topic> query = AVQuery.or(queries);
			query.findInBackground(new FindCallback<Topic>() {
				@Override
				public void done(List<Topic> topics, AVException e) {
					if (e == null) {
						List<ParcelableTopic> list = new ArrayList<>(topics
								.size());
						for (Topic t : topics) {
							list.add(t.toParcelable());
						}
						listener.onRetrieved(CloudSignals.OK, list);
					} else {
						AiLog.e(TAG, getLocalMessageAndCode(e)
								+ " when getting topic by name.");
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Matches topics whose title or summary contains any keyword, with two queries per
		 * keyword, so 3 keywords give 6 OR-ed queries. Results are sorted by numQuestions and may
		 * come from a cache up to one hour (3,600,000 ms) old.
		 */
		public void searchDetails(Set<String> keywords,
				final OnDetailsRetrievedListener<ParcelableTopic> listener) {
			throwException(listener);
			// A null set is a programming error and throws; an empty set is a normal outcome
			// reported as EMPTY_KEYWORD_SET.
			if (keywords == null) {
				throw new IllegalArgumentException("Keyword set is null.");
			}
			if (keywords.size() == 0) {
				listener.onRetrieved(CloudSignals.EMPTY_KEYWORD_SET, null);
			} else {
				ArrayList<AVQuery<Topic>> queries = new ArrayList<>(16);
				for (String k : keywords) {
					AVQuery<Topic> query = AVQuery.getQuery("Topic");
					query.whereContains("title", k);
					queries.add(query);
					AVQuery<Topic> query2 = AVQuery.getQuery("Topic");
					query2.whereContains("summary", k);
					queries.add(query2);
					AiLog.d("CloudTopic", "Keyword: " + k);
				}
				AVQuery<Topic> querymain = AVQuery.or(queries);
				querymain.orderByDescending("numQuestions");
				querymain.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
				querymain.setMaxCacheAge(TimeUnit.HOURS.toMillis(1));
				querymain.findInBackground(new SearchTopicCallback(listener));
			}
		}

		/**
		 * Uses the cached path, with clearCache false.
		 */
		public void searchDetailsTopN(int n,
				final OnDetailsRetrievedListener<ParcelableTopic> l) {
			searchDetailsTopN(n, false, l);
		}

		/**
		 * n <= 0 sets no limit. clearCache forces the network; otherwise a cached result up to 3
		 * hours (10,800,000 ms) old is used.
		 */
		public void searchDetailsTopN(int n, boolean clearCache,
				final OnDetailsRetrievedListener<ParcelableTopic> l) {
			throwException(l);
			AVQuery<Topic> querymain = AVQuery.getQuery("Topic");
			querymain.orderByDescending("numQuestions");
			if (n > 0) {
				querymain.limit(n);
			}
			if (clearCache) {
				querymain.setCachePolicy(CachePolicy.NETWORK_ONLY);
			} else {
				querymain.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
				querymain.setMaxCacheAge(TimeUnit.HOURS.toMillis(3));
			}
			querymain.findInBackground(new SearchTopicCallback(l));
		}

		/**
		 * Creates a TopicFollower row readable by all and writable by the current user; unlike
		 * followQ, every error maps to FAILURE.
		 */
		public void followTopic(String topicId,
				final OnActionCompleteListener listener) {
			throwException(listener);
			Topic topic = new Topic();
			topic.setObjectId(topicId);
			AVUser u = AVUser.getCurrentUser();
			AVObject obj = new AVObject("TopicFollower");
			obj.put("user", u);
			obj.put("topic", topic);
			AiLog.d(TAG, "Adding follow, user: " + u.getObjectId() + ", topic: "
					+ topic.getObjectId());
			AVACL acl = new AVACL();
			acl.setPublicReadAccess(true);
			acl.setWriteAccess(u, true);
			obj.setACL(acl);
			obj.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						AiLog.e("CloudTopic", getLocalMessageAndCode(e)
								+ " when following a topic.");
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * Deletes every TopicFollower row linking the current user to the topic.
		 */
		public void unfollowTopic(String topicId,
				final OnActionCompleteListener listener) {
			Topic topic = new Topic();
			topic.setObjectId(topicId);
			final AVUser user = AVUser.getCurrentUser();
			AVQuery<AVObject> query = AVQuery.getQuery("TopicFollower");
			query.whereEqualTo("user", user);
			query.whereEqualTo("topic", topic);
			query.deleteAllInBackground(new DeleteCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						AiLog.e("CloudTopic", getLocalMessageAndCode(e)
								+ " when unfollowing a topic.");
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * YES if at least one row links the user to the topic, otherwise NO.
		 */
		public void checkFollowedTopic(String topicId,
				final OnActionCompleteListener listener) {
			throwException(listener);
			Topic topic = new Topic();
			topic.setObjectId(topicId);
			final AVUser user = AVUser.getCurrentUser();
			AVQuery<AVObject> query = AVQuery.getQuery("TopicFollower");
			query.whereEqualTo("user", user);
			query.whereEqualTo("topic", topic);
			query.countInBackground(new CountCallback() {
				@Override
				public void done(int count, AVException e) {
					if (e == null) {
						listener.onComplete(count > 0 ? CloudSignals.YES
								: CloudSignals.NO);
					} else {
						AiLog.e("CloudTopic", getLocalMessageAndCode(e)
								+ " during a Topic operation.");
						e.printStackTrace();
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * Counts followers of the topic across all users; an error gives FAILURE with 0.
		 */
		public void getFollowerCount(String topicId,
				final CloudEventListeners.OnCountedListener listener) {
			throwException(listener);
			Topic topic = new Topic();
			topic.setObjectId(topicId);
			final AVQuery<AVObject> query = AVQuery.getQuery("TopicFollower");
			query.whereEqualTo("topic", topic);
			query.countInBackground(new CountCallback() {
				@Override
				public void done(int count, AVException e) {
					if (e == null) {
						listener.onCounted(CloudSignals.OK, count);
					} else {
						AiLog.e("CloudTopic", getLocalMessageAndCode(e)
								+ " during a Topic operation.");
						e.printStackTrace();
						listener.onCounted(CloudSignals.FAILURE, 0);
					}
				}
			});
		}

		/**
		 * Newest follow first, paged by skip and limit; rows whose user pointer is absent are
		 * skipped, so a page can be shorter than limit.
		 */
		public void getFollowers(String topicId, int limit, int skip,
				boolean getUser,
				final OnDetailsRetrievedListener<ParcelableUser> listener) {
			throwException(listener);
			Topic topic = new Topic();
			topic.setObjectId(topicId);
			final AVQuery<AVObject> query = AVQuery.getQuery("TopicFollower");
			query.whereEqualTo("topic", topic);
			query.orderByDescending("updatedAt");
			query.skip(skip);
			query.limit(limit);
			if (getUser) {
				query.include("user");
			}
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> avObjects, AVException e) {
					if (e == null) {
						ArrayList<ParcelableUser> list = new ArrayList<>(
								avObjects.size());
						for (AVObject object : avObjects) {
							AVUser user = object.getAVUser("user");
							if (user != null) {
								list.add(ParcelableUser.fromAVUser(user, false, false));
							}
						}
						listener.onRetrieved(CloudSignals.OK, list);
					} else {
						AiLog.e("getFollowers()", e.getLocalizedMessage());
						e.printStackTrace();
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Looks up the topic's pic file and only logs its URL; nothing is returned to the caller.
		 */
		public void getThumbnailUrl(String topicId) {
			AVQuery<AVObject> query = AVQuery.getQuery("Topic");
			query.include("pic");
			query.getInBackground(topicId, new GetCallback<AVObject>() {

				@Override
				public void done(AVObject topic, AVException e) {
					if (e != null) {
						AiLog.e(TAG, getLocalMessageAndCode(e) + " when trying to get topic " + topicId);
						return;
					}
					AVFile f = topic.getAVFile("pic");
					String url = f == null ? null : f.getUrl();
					AiLog.d(TAG, "URL to topic " + topicId + ": " + url);
				}

			});
		}

		/**
		 * Shared by both topic searches. Hits become parcelables, and a CACHE_MISS error becomes
		 * the CACHE_MISS signal rather than FAILURE, so callers can tell an empty cache from a
		 * real error.
		 */
		private final class SearchTopicCallback extends FindCallback<Topic> {

			private final OnDetailsRetrievedListener<ParcelableTopic> _lis;

			public SearchTopicCallback(
					OnDetailsRetrievedListener<ParcelableTopic> listener) {
				this._lis = listener;
			}

			@Override
			public void done(List<Topic> topics, AVException e) {
				if (e == null) {
					ArrayList<ParcelableTopic> pts = new ArrayList<>(
							topics.size());
					for (Topic t : topics) {
						pts.add(t.toParcelable());
					}
					_lis.onRetrieved(CloudSignals.OK, pts);
				} else {
					if (e.getCode() == AVException.CACHE_MISS) {
						_lis.onRetrieved(CloudSignals.CACHE_MISS, null);
					} else {
						AiLog.e("CloudTopic", getLocalMessageAndCode(e)
								+ " when searching details of topics.");
						e.printStackTrace();
						_lis.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			}
		}

	}

	/**
	 * File upload and replacement, local thumbnail caching, invitation-code requests and
	 * debug-info records.
	 */
	public final class MiscServices {

		public static final String TAG = "CMisc";

		/**
		 * Returns the AVFile at once so the caller holds a handle while the upload runs; the
		 * listener reports when it ends.
		 */
		public AVFile uploadFile(String fileName, byte[] data,
				final CloudEventListeners.OnActionCompleteListener listener) {
			throwException(listener);
			final AVFile f = new AVFile(fileName, data);
			f.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						listener.onComplete(CloudSignals.FAILURE);
					}
				}

			});
			return f;
		}

		/**
		 * Package-private variant: puts a new file under key and saves the owning object.
		 * successSignal lets the caller choose which signal is sent on success.
		 */
		void uploadFile(AVObject object, String key, String fileName,
				byte[] data, final CloudSignals successSignal,
				final CloudEventListeners.OnActionCompleteListener listener) {
			throwException(listener);
			throwException(object);
			final AVFile f = new AVFile(fileName, data);
			object.put(key, f);
			object.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(successSignal);
					} else {
						AiLog.e(this,
								"Cloud error: " + e.getLocalizedMessage());
						listener.onComplete(CloudSignals.FAILURE);
					}
				}

			});
		}

		/**
		 * The old file under key, if any, is scheduled for deletion with deleteEventually before
		 * the new file is attached and saved.
		 */
		public void replaceFile(AVObject object, String key, String fileName,
				byte[] data, final CloudEventListeners.OnActionCompleteListener l) {
			throwException(l);
			AVFile f = object.getAVFile(key);
			if (f != null) {
				f.deleteEventually();
			}
			uploadFile(object, key, fileName, data, CloudSignals.OK, l);
		}

		// Re-encodes the downloaded image as PNG into the local cache file
		// when the cached copy is missing or older than lastUpdateTime.
		void cacheThumbnail(final String thumbnailId, String folderName,
				final AVFile avFile, final long lastUpdateTime) {
			if (avFile == null) {
				throw new IllegalArgumentException(
						"Thumbnail cannot be null.");
			}
			// Cache location comes from AiApp for this folder and thumbnail id; the same path is
			// checked and written below.
			final File temp = AiApp.getCachedFile(folderName, thumbnailId);

			final AsyncTask<AVFile, Void, Void> writeLocal = new AsyncTask<AVFile, Void, Void>() {

				@Override
				protected Void doInBackground(AVFile... params) {
					try {
						AiLog.d(TAG, "Reading AVFile...");
						
						// getData blocks until the whole file is downloaded, which is why it runs
						// in doInBackground.
						byte[] bytes = avFile.getData();

						AiLog.d(TAG, "File completely loaded.");

						FileOutputStream fos = null;
						try {
							AiLog.d(TAG, "Writing to local...");
							fos = new FileOutputStream(temp);
							// Decoding and re-compressing turns whatever image format was
							// downloaded into PNG; PNG is lossless, so the quality value 100 does
							// not change the output.
							Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							// The buffer starts at the source size and grows if the PNG comes out
							// larger.
							ByteArrayOutputStream bos = new ByteArrayOutputStream(
									bytes.length);
							
							if (bmp != null && bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
								fos.write(bos.toByteArray(), 0, bos.size());
								AiLog.d(TAG, "Size after compression: " + bos.size());
							} else {
								AiLog.e(TAG, "Unable to cache file due to unknown error when compressing bytes as PNG.");
							}
							AiLog.d(TAG, "Done!");
						} catch (FileNotFoundException fnfe) {
							AiLog.e(
									TAG,
									fnfe.getLocalizedMessage()
											+ " when trying to open file stream.");
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									AiLog.d(TAG,
											e.getLocalizedMessage()
													+ " when trying to close stream.");
								}
							}
						}
					} catch (AVException e) {
						AiLog.e(TAG,
								getLocalMessageAndCode(e)
										+ " when trying to download thumbnail "
										+ thumbnailId + " from file "
										+ avFile.getObjectId() + " for caching.");
					}
					// Nothing written: the file goes, so that the next call caches the thumbnail.
					if (temp.length() == 0) temp.delete();
					return null;
				}

			};

			// Missing file: create it empty, then write. Present but older than lastUpdateTime:
			// rewrite. Otherwise keep it. With lastModified 2000, lastUpdateTime 3000 rewrites
			// while 1000 keeps the file.
			if (temp.exists()) {
				AiLog.d(TAG, "Temp file exists for " + thumbnailId);
				if (lastUpdateTime <= temp.lastModified()) {
					AiLog.d(TAG, "Temp file for " + thumbnailId
							+ " is up to date.");
				} else {
					AiLog.d(TAG, "Temp file for " + thumbnailId
							+ " is out-dated.");
					// THREAD_POOL_EXECUTOR lets several thumbnails be cached in parallel instead
					// of queueing on AsyncTask's serial executor.
					writeLocal.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				AiLog.d(TAG, "Temp file does not exist for "
						+ thumbnailId);
				try {
					// createNewFile returns false if the file appeared in the meantime; then no
					// write is started.
					if (temp.createNewFile()) {
						AiLog.d(TAG,
								"Temp file created successfully for "
										+ thumbnailId);
						writeLocal.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} catch (IOException e) {
					AiLog.d(TAG, "Unable to create file: "
							+ e.getLocalizedMessage());
				}
			}
		}

		/**
		 * Loads the object by id from className, reads the file under pictureKey and hands its
		 * bytes to the listener, while cacheThumbnail refreshes the local copy using the date
		 * under lastUpdatedKey.
		 */
		public void loadThumbnail(final String className,
								  final String pictureKey,
								  final String lastUpdatedKey,
								  final String folderName,
								  final String objectId,
								  final OnFileLoadedListener listener) {
			throwException(listener);
			AVQuery<AVObject> query = AVQuery.getQuery(className);
			query.include("pic");
			query.getInBackground(objectId, new GetCallback<AVObject>() {

				@Override
				public void done(final AVObject object, AVException e) {
					// Prepares a Looper only when the callback thread has none, since a second
					// prepare on the same thread throws.
					if (Looper.myLooper() == null) {
						Looper.prepare();
						AiLog.d(TAG, "Prepare outer looper.");
					}
					if (e == null) {
						final AVFile thumbnailFile = object.getAVFile(pictureKey);
						if (thumbnailFile == null) {
							// A missing file field is reported as FILE_NOT_EXIST rather than
							// FAILURE.
							listener.onLoaded(CloudSignals.FILE_NOT_EXIST, null);
						} else {
							thumbnailFile
									.getDataInBackground(new GetDataCallback() {

										@Override
										public void done(
												byte[] bytes, AVException e) {
											
											if (Looper.myLooper() == null) {
												Looper.prepare();
												AiLog.d(TAG, "Prepare inner looper.");
											}
											if (e == null) {
												// lastUpdatedKey must hold a date; getTime gives
												// milliseconds that cacheThumbnail compares with the
												// cache file's lastModified.
												Date thumbnailUpdatedAt = object
														.getDate(lastUpdatedKey);
												AiLog.d(TAG, "Thumbnail "
														+ objectId
														+ " last updated on cloud: "
														+ thumbnailUpdatedAt);
												AiLog.d(TAG, "Thumbnail file size: " + bytes.length);
												// cacheThumbnail downloads the file again through
												// getData on its own task; the bytes received here
												// are not passed to it.
												MISC.cacheThumbnail(objectId, folderName,
														thumbnailFile,
														thumbnailUpdatedAt.getTime());
												listener.onLoaded(
														CloudSignals.OK, bytes);
											} else {
												AiLog.e(TAG,
														getLocalMessageAndCode(e)
																+ " when trying to load thumbnail.");
												listener.onLoaded(CloudSignals.FAILURE, null);
											}
										}
									});
						}
					} else {
						AiLog.e(TAG,
								getLocalMessageAndCode(e)
										+ " when trying to get " + className
										+ " with ID " + objectId);
						listener.onLoaded(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Saves an unclaimed InvitationCode request tagged android. The ACL turns off public read
		 * and write and names no user, so it grants access to no one.
		 */
		public void requestInvitationCode(String email, String description, final OnActionCompleteListener listener) {
			InvitationCode invitationCode = new InvitationCode();
			invitationCode.setEmail(email);
			invitationCode.setDescription(description);
			invitationCode.setClaimed(false);
			invitationCode.setDeviceType("android");

			AVACL acl = new AVACL();
			acl.setPublicReadAccess(false);
			acl.setPublicWriteAccess(false);
			invitationCode.setACL(acl);

			invitationCode.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if (e != null) {
						AiLog.e("CloudMISC", getLocalMessageAndCode(e) +
								" when requestInvitationCode.");
						listener.onComplete(CloudSignals.FAILURE);
					} else {
						listener.onComplete(CloudSignals.OK);
					}
				}
			});
		}

		/**
		 * Records app version, device model and OS version for the current user and hands the
		 * saved object back, which complain() accepts as its debugInfo argument.
		 */
		public void saveDebugInfo(Context context, final OnObjectSavedListener listener) {
			final AVObject debugInfoObj = new AVObject("DebugInfo");
			final AVUser currentUser = AVUser.getCurrentUser();
			debugInfoObj.put("user", currentUser);
			debugInfoObj.put("appVersion", DeviceUtil.getAppVersion(context));
			debugInfoObj.put("deviceType", "android");
			debugInfoObj.put("deviceModel", DeviceUtil.getDeviceModel());
			debugInfoObj.put("osVersion", DeviceUtil.getOsVersion());

			AVACL acl = new AVACL();
			acl.setReadAccess(currentUser, true);
			acl.setWriteAccess(currentUser, true);
			debugInfoObj.setACL(acl);

			debugInfoObj.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onSaved(CloudSignals.OK, debugInfoObj);
					} else {
						AiLog.e("CloudMISC", getLocalMessageAndCode(e) +
								" when saving debug info.");
						listener.onSaved(CloudSignals.FAILURE, null);
					}
				}
			});
		}
		
	}

	/**
	 * User operations: reports, sign-up and login, password reset, profile data, search and
	 * follows.
	 */
	public final class UserServices {

		public static final String TAG = "User";

		public void complain(final int type, String objectId, String reason,
				String detail, String image, String reportee, AVObject debugInfo,
				final CloudEventListeners.OnActionCompleteListener listener) {
			// Type 4 is the only complaint that needs no target object.
			if (type != ComplainActivity.TYPE_USER_FEEDBACK
					&& (objectId == null || objectId.isEmpty())) {
				listener.onComplete(CloudSignals.EMPTY_TARGET_ID);
			} else {
				AVObject complaint = new AVObject("Report");
				AVUser currentUser = AVUser.getCurrentUser();
				complaint.put("type", type);
				complaint.put("reporter", currentUser);
				// Sets one target pointer by type; TYPE_USER_FEEDBACK and unknown types set none.
				switch (type) {
				case ComplainActivity.TYPE_REPORT_QUESTION:
					Question question = new Question();
					question.setObjectId(objectId);
					complaint.put("question", question);
					break;
				case ComplainActivity.TYPE_REPORT_ANSWER:
					Answer answer = new Answer();
					answer.setObjectId(objectId);
					complaint.put("answer", answer);
					break;
				case ComplainActivity.TYPE_REPORT_USER:
					AVUser user = new AVUser();
					user.setObjectId(objectId);
					complaint.put("user", user);
					break;
				case ComplainActivity.TYPE_REPORT_COMMENT:
					Comment comment = new Comment();
					comment.setObjectId(objectId);
					complaint.put("comment", comment);
					break;
				}
				complaint.put("reason", reason);

				if (detail != null) {
					complaint.put("detail", detail);
				}			
				
				if (image != null) {
					// The image string is stored under the content field.
					complaint.put("content", image);
				}

				if (reportee != null) {
					AVUser reporteeUser = new AVUser();
					reporteeUser.setObjectId(reportee);
					complaint.put("reportee", reporteeUser);
				}

				if (debugInfo != null) {
					complaint.put("debugInfo", debugInfo);
				}

				// Every new report starts with status 0.
				complaint.put("status", 0);

				// Only the reporter can read or write the report through its ACL.
				AVACL acl = new AVACL();
				acl.setReadAccess(currentUser, true);
				acl.setWriteAccess(currentUser, true);
				complaint.setACL(acl);
				complaint.saveInBackground(new SaveCallback() {
					@Override
					public void done(AVException e) {
						if (e == null) {
							listener.onComplete(CloudSignals.OK);
						} else {
							AiLog.e("CloudUser", getLocalMessageAndCode(e)
									+ " when filing a complaint.");
							listener.onComplete(CloudSignals.FAILURE);
						}
					}
				});
			}
		}

		/**
		 * Sign-up runs as a SignUpTask that holds every argument and reports through the listener.
		 */
		public void signUp(String lastName, String firstName,
				String email, String password,
				int gender, byte[] profilePic, String invitationCode,
				OnActionCompleteListener listener) {
			AiLog.i(this, "Signing up user...");
			SignUpTask st = new SignUpTask(lastName, firstName,
					email, password, gender, profilePic, invitationCode, listener);
			st.execute();
		}

		/**
		 * Login runs as a LogInTask that reports through loginListener.
		 */
		public void logIn(String username, String password,
				final CloudEventListeners.OnLogInListener loginListener) {
			LogInTask t = new LogInTask(username, password, loginListener);
			t.execute();
		}

		/**
		 * Any error is reported as NO_SUCH_USER, whatever its cause.
		 */
		public void resetPassword(String email,
				final CloudEventListeners.OnActionCompleteListener listener) {
			throwException(listener);
			AVUser.requestPasswordResetInBackground(email,
					new RequestPasswordResetCallback() {

						@Override
						public void done(AVException e) {
							listener.onComplete(e == null ? CloudSignals.OK
									: CloudSignals.NO_SUCH_USER);
						}

					});
		}

		/**
		 * Replaces the current user's profilePic through MISC.replaceFile with the file name
		 * objectId plus profile, so user u1 uploads u1profile.
		 */
		public void uploadProfilePic(byte[] pic,
				final CloudEventListeners.OnActionCompleteListener listener) {
			AVUser currentUser = AVUser.getCurrentUser();
			String objectId = currentUser.getObjectId();
			AVFile file = currentUser.getAVFile("profilePic");

			AVACL acl = new AVACL();
			acl.setPublicReadAccess(true);
			acl.setWriteAccess(currentUser, true);

			if (file != null) {
				file.deleteEventually();
			}

			MISC.replaceFile(AVUser.getCurrentUser(), "profilePic",
					objectId + "profile", pic, listener);
		}

		/**
		 * Saving runs as a SaveUserTask that holds the new values and reports through the
		 * listener.
		 */
		public void saveCurrentUser(String lastName, String firstName, int gender, 
				String shortDescription, String description, byte[] profilePic,
				OnActionCompleteListener listener) {
			AiLog.i(this, "Saving user...");
			SaveUserTask st = new SaveUserTask(lastName, firstName, gender, shortDescription, description, profilePic, listener);
			st.execute();
		}

		/**
		 * Fetches details and stats by default.
		 */
		public void getDetail(
				String userId,
				CloudEventListeners.OnDetailRetrievedListener<ParcelableUser> listener) {
			getDetail(userId, true, true, listener);
		}

		/**
		 * include pulls the details and stats pointers into the same request when asked, and the
		 * same two flags are passed on to ParcelableUser.fromAVUser.
		 */
		public void getDetail(String userId, boolean fetchDetails, boolean fetchStats,
							  final CloudEventListeners.OnDetailRetrievedListener<ParcelableUser> listener) {
			throwException(listener);
			AVQuery<AiUser> query = AVUser.getQuery(AiUser.class);
			if (fetchDetails) {
				query.include("details");
			}
			if (fetchStats) {
				query.include("stats");
			}
			query.getInBackground(userId, new GetCallback<AiUser>() {

				@Override
				public void done(AiUser aiUser, AVException e) {
					if (e == null && aiUser != null) {
						listener.onRetrieved(CloudSignals.OK,
								ParcelableUser.fromAVUser(aiUser, fetchDetails, fetchStats));
					} else {
						AiLog.e(this, "Cloud error: " + e.getLocalizedMessage());
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Users whose fullName or summary contains searchInfo, OR-ed; limit and skip are applied
		 * only when positive.
		 */
		public void searchDetails(String searchInfo, int limit, int skip,
				final CloudEventListeners.OnDetailsRetrievedListener<ParcelableUser> listener) {
			AVQuery<AiUser> fullNameQuery = AVUser.getQuery(AiUser.class);
			fullNameQuery.whereContains("fullName", searchInfo);
			AVQuery<AiUser> summaryQuery = AVUser.getQuery(AiUser.class);
			summaryQuery.whereContains("summary", searchInfo);
			List<AVQuery<AiUser>> queries = new ArrayList<>(2);
			queries.add(fullNameQuery);
			queries.add(summaryQuery);
			AVQuery<AiUser> mainQuery = AVQuery.or(queries);
			if (limit > 0) {
				mainQuery.limit(limit);
			}
			if (skip > 0) {
				mainQuery.skip(skip);
			}
			mainQuery.findInBackground(new FindCallback<AiUser>() {
				@Override
				public void done(List<AiUser> list, AVException e) {
					if (e == null) {
						List<ParcelableUser> users = new ArrayList<>(list.size());
						for (AiUser u : list) {
							users.add(u.toParcelable());
						}
						listener.onRetrieved(CloudSignals.OK, users);
					} else {
						AiLog.e(TAG, getLocalMessageAndCode(e)
								+ " when searching user details.");
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * A UserFollower row links user (the follower) to followee; it is readable by all and
		 * writable by the follower.
		 */
		public void followUser(String userId,
				final CloudEventListeners.OnActionCompleteListener listener) {
			throwException(listener);
			AVUser followee = new AVUser();
			followee.setObjectId(userId);
			AVUser u = AVUser.getCurrentUser();
			AVObject obj = new AVObject("UserFollower");
			obj.put("user", u);
			obj.put("followee", followee);
			AVACL acl = new AVACL();
			acl.setPublicReadAccess(true);
			acl.setWriteAccess(u, true);
			obj.setACL(acl);
			obj.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						AiLog.e("CloudUser", getLocalMessageAndCode(e)
								+ " when following a user.");
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * Deletes every UserFollower row from the current user to the followee.
		 */
		public void unfollowUser(String userId,
				final OnActionCompleteListener listener) {
			AVUser followee = new AVUser();
			followee.setObjectId(userId);
			final AVUser user = AVUser.getCurrentUser();
			AVQuery<AVObject> query = AVQuery.getQuery("UserFollower");
			query.whereEqualTo("user", user);
			query.whereEqualTo("followee", followee);
			query.deleteAllInBackground(new DeleteCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						listener.onComplete(CloudSignals.OK);
					} else {
						AiLog.e("CloudTopic", getLocalMessageAndCode(e)
								+ " when unfollowing a user.");
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * YES if at least one row links the current user to the followee, otherwise NO.
		 */
		public void checkFollowedUser(String userId,
				final OnActionCompleteListener listener) {
			throwException(listener);
			AVUser followee = new AVUser();
			followee.setObjectId(userId);
			final AVUser user = AVUser.getCurrentUser();
			AVQuery<AVObject> query = AVQuery.getQuery("UserFollower");
			query.whereEqualTo("user", user);
			query.whereEqualTo("followee", followee);
			query.countInBackground(new CountCallback() {
				@Override
				public void done(int count, AVException e) {
					if (e == null) {
						listener.onComplete(count > 0 ? CloudSignals.YES
								: CloudSignals.NO);
					} else {
						AiLog.e("CloudUser", getLocalMessageAndCode(e)
								+ " during a User operation.");
						e.printStackTrace();
						listener.onComplete(CloudSignals.FAILURE);
					}
				}
			});
		}

		/**
		 * Followers without their details or stats.
		 */
		public void getFollowers(String userId, int limit, int skip,
								 boolean getUser,
								 final CloudEventListeners.OnDetailsRetrievedListener<ParcelableUser> listener) {
			getFollowers(userId, false, false, limit, skip, getUser, listener);
		}

		/**
		 * Followers are the rows whose followee is userId, newest first. With getUser, user and
		 * optionally user.details and user.stats are included through dotted paths, so nested
		 * pointers arrive in one query; rows without a user are skipped.
		 */
		public void getFollowers(String userId, boolean fetchDetails,
								 boolean fetchStats, int limit, int skip, boolean getUser,
								 final CloudEventListeners.OnDetailsRetrievedListener<ParcelableUser> listener) {
			throwException(listener);
			AVUser user = new AVUser();
			user.setObjectId(userId);
			final AVQuery<AVObject> query = AVQuery.getQuery("UserFollower");
			query.whereEqualTo("followee", user);
			query.orderByDescending("updatedAt");
			query.skip(skip);
			query.limit(limit);
			if (getUser) {
				query.include("user");
				if (fetchDetails) {
					query.include("user.details");
				}
				if (fetchStats) {
					query.include("user.stats");
				}
			}
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> avObjects, AVException e) {
					if (e == null) {
						ArrayList<ParcelableUser> list = new ArrayList<>(
								avObjects.size());
						for (AVObject object : avObjects) {
							AVUser user = object.getAVUser("user");
							if (user != null) {
								list.add(ParcelableUser.fromAVUser(user, fetchDetails, fetchStats));
							}
						}
						listener.onRetrieved(CloudSignals.OK, list);
					} else {
						AiLog.e("getFollowers()", e.getLocalizedMessage());
						e.printStackTrace();
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

		/**
		 * Followees without their details or stats.
		 */
		public void getFollowees(String userId, int limit, int skip,
								 boolean getUser,
								 final CloudEventListeners.OnDetailsRetrievedListener<ParcelableUser> listener) {
			getFollowees(userId, false, false, limit, skip, getUser, listener);
		}

		/**
		 * Mirror of getFollowers: rows whose user is userId, returning the followee side, with
		 * followee.details and followee.stats included on request.
		 */
		public void getFollowees(String userId, boolean fetchDetails,
								 boolean fetchStats, int limit, int skip, boolean getUser,
								 final CloudEventListeners.OnDetailsRetrievedListener<ParcelableUser> listener) {
			throwException(listener);
			AVUser user = new AVUser();
			user.setObjectId(userId);
			final AVQuery<AVObject> query = AVQuery.getQuery("UserFollower");
			query.whereEqualTo("user", user);
			query.orderByDescending("updatedAt");
			query.skip(skip);
			query.limit(limit);
			if (getUser) {
				query.include("followee");
				if (fetchDetails) {
					query.include("followee.details");
				}
				if (fetchStats) {
					query.include("followee.stats");
				}
			}
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> avObjects, AVException e) {
					if (e == null) {
						ArrayList<ParcelableUser> list = new ArrayList<>(
								avObjects.size());
						for (AVObject object : avObjects) {
							AVUser user = object.getAVUser("followee");
							if (user != null) {
								list.add(ParcelableUser.fromAVUser(user, fetchDetails, fetchStats));
							}
						}
						listener.onRetrieved(CloudSignals.OK, list);
					} else {
						AiLog.e("getFollowees()", e.getLocalizedMessage());
						e.printStackTrace();
						listener.onRetrieved(CloudSignals.FAILURE, null);
					}
				}
			});
		}

	}
}
