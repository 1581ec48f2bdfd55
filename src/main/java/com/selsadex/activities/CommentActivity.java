/*
 * Shows a paged list of comments on a question, an answer or a user, fetched from the cloud
 * comment service, and lets the user write a comment, reply to one, copy one or report one.
 * onCreate reads the target ids, writer ids and flags from the launching intent, shows the passed
 * count at once, asks the server for a fresh count, then installs CommentAdapter. Each page
 * request goes through retrieveList, whose result passes through onCommentsRetrieved into
 * notifyListChanged. Writing is done by WriteCommentActivity, started for a result; a successful
 * write marks commented, adds one to the count and reloads the list from skip 0. On back, the
 * count and whether anything was written go back to the caller.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.Comment;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.UserManager;
import com.selsadex.parcelable.ParcelableComment;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.DateConverter;
import com.selsadex.tools.RoundedImageView;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListActivity;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;
import com.selsadex.tools.endlessscrollingadapter.RetrieveType;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends EndlessScrollListActivity<ParcelableComment> implements
        AdapterView.OnItemClickListener, LogisticsListeners.OnUserUpdatedListener
{
	/**
	 * Set in onActivityResult after a write returns; onBackPressed uses it to choose
	 * RESULT_COMMENTED over RESULT_CANCELED.
	 */
	private boolean commented = false;
	/**
	 * onActivityResult acts only on results that carry this request code.
	 */
	private final static int REQUEST_CODE_WRITE_COMMENT = 1;
	/**
	 * Sent back when at least one comment was written during this visit; the count is returned
	 * under COMMENT_COUNT in either case.
	 */
	public static final int RESULT_COMMENTED = 100;

	/**
	 * Passed with questionId, answerId and userId to both count and searchDetails; it also decides
	 * which writer labels rows get and which writers an anonymous user must match to comment.
	 */
	private Comment.CommentType commentType;
	private String questionId;
	private String answerId;
	private String userId;
	/**
	 * Used to tag rows as written by the question or answer writer and to let an anonymous user
	 * comment on their own post; when null, both checks are skipped.
	 */
	private String questionWriterUserID;
	private String answerWriterUserID;
	private int commentCount;
	/**
	 * When true, startWriteCommentActivity blocks writing unless the current user wrote the
	 * question or answer.
	 */
	private boolean currentUserAnonymous;
	/**
	 * Created in onCreate and destroyed in onDestroy; opens a writer's profile when an avatar is
	 * tapped.
	 */
	private UserManager userManager;

	// request parameters

	public static final String COMMENT_TYPE =
			"com.aihu.activities.CommentActivity.commentType";

	/**
	 * Intent extra keys the caller uses; a missing string extra reads as null, a missing count as
	 * 0 and a missing anonymous flag as false.
	 */
	public static final String QUESTION_ID =
			"com.aihu.activities.CommentActivity.QUESTION_ID";

	public static final String ANSWER_ID =
			"com.aihu.activities.CommentActivity.ANSWER_ID";

	public static final String USER_ID =
			"com.aihu.activities.CommentActivity.USER_ID";

	public static final String QUESTION_WRITER_USER_ID =
			"com.aihu.activities.CommentActivity.QUESTION_WRITER_USER_ID";

	public static final String ANSWER_WRITER_USER_ID =
			"com.aihu.activities.CommentActivity.ANSWER_WRITER_USER_ID";

	public static final String COMMENT_COUNT =
			"com.aihu.activities.CommentActivity.commentCount";

	public static final String CURRENT_USER_ANONYMOUS =
			"com.aihu.activities.CommentActivity.CURRENT_USER_ANONYMOUS";

	@Override
	public int getOrigin()
	{
		return LogisticsManager.ORIGIN_COMMENT_ACTIVITY;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// userManager is only assigned in onCreate, so this relies on onCreate having reached that
		// point.
		userManager.destroy();
	}

	public void setCommentCount(int commentCount)
	{
		this.commentCount = commentCount;
		// The count fills the title's format argument, so a count of 3 is shown as the string "3"
		// inside the title.
		setTitle(getString(R.string.title_activity_comment, Integer.toString(commentCount)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_comment);
		super.onCreate(savedInstanceState);
		setupActionBar();

		userManager = new UserManager(this);

		// get request parameters from intent
		Intent intent = getIntent();
		// A missing extra gives 0, which is handed to fromInt.
		commentType =
				Comment.CommentType.fromInt(intent.getIntExtra(COMMENT_TYPE,
						0));
		questionId = intent.getStringExtra(QUESTION_ID);
		answerId = intent.getStringExtra(ANSWER_ID);
		userId = intent.getStringExtra(USER_ID);
		questionWriterUserID = intent.getStringExtra(QUESTION_WRITER_USER_ID);
		answerWriterUserID = intent.getStringExtra(ANSWER_WRITER_USER_ID);

		// The count passed in is shown right away; the server count below replaces it only when
		// the signal is OK, otherwise the passed count stays.
		setCommentCount(intent.getIntExtra(COMMENT_COUNT, 0));
		currentUserAnonymous = intent.getBooleanExtra(CURRENT_USER_ANONYMOUS, false);

		// refresh the comment count, then initialize list adapter
		CloudServices.get().COMMENT.count(commentType, questionId, answerId, userId,
				new CloudEventListeners.OnCountedListener()
				{

					@Override
					public void onCounted(CloudSignals signal, int count)
					{
						if (signal == CloudSignals.OK)
						{
							setCommentCount(count);
						}
					}

				});
		// The adapter is installed without waiting for the count callback.
		setAdapter(new CommentAdapter(this));
		getListView().setOnItemClickListener(this);
		// Enables the long-press menu on rows; plain taps open the same menu through onItemClick.
		registerForContextMenu(getListView());
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if it is present.
	 */
	private void setupActionBar()
	{
		ActionBar bar = getActionBar();
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRet = true;

		switch (item.getItemId())
		{
		case R.id.action_write_comment:
			// Null mention values mean a plain comment rather than a reply.
			startWriteCommentActivity(null, null);
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}

	private void startWriteCommentActivity(String mentionUserId, String mentionUserFullName)
	{
		// if anonymous user is trying to write comment, stop here
		boolean blockWriteComment = false;
		// Example: an anonymous user whose objectId equals answerWriterUserID passes on an
		// ANSWER_COMMENT but stays blocked on a QUESTION_COMMENT. For any other comment type the
		// user stays blocked, and the toast switch has no case for it, so nothing is shown.
		if (currentUserAnonymous)
		{
			blockWriteComment = true;

			// getObjectId is called without a null check, so a current AVUser must exist whenever
			// the anonymous flag is set.
			AVUser currentUser = AVUser.getCurrentUser();

			// check if anonymous user is the writer of the question or reply
			switch (commentType)
			{
			case QUESTION_COMMENT:
				if ((questionWriterUserID != null)
						&& (currentUser.getObjectId().equals(questionWriterUserID)))
					blockWriteComment = false;
				break;
			case ANSWER_COMMENT:
				if (((questionWriterUserID != null) && (currentUser.getObjectId().equals(
						questionWriterUserID)))
						|| ((answerWriterUserID != null) && (currentUser.getObjectId()
								.equals(answerWriterUserID))))
					blockWriteComment = false;
				break;
			}
		}

		if (blockWriteComment)
		{
			switch (commentType)
			{
			case QUESTION_COMMENT:
				Toast.makeText(this,
						getString(R.string.toast_cannot_write_question_comment_anonymously),
						Toast.LENGTH_SHORT).show();
				break;
			case ANSWER_COMMENT:
				Toast.makeText(this,
						getString(R.string.toast_cannot_write_answer_comment_anonymously),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
		else
		{
			// prepare intent
			Intent intent = new Intent(this, WriteCommentActivity.class);
			intent.putExtra(WriteCommentActivity.COMMENT_TYPE, commentType.getValue());
			// Only non-null ids are added, so WriteCommentActivity finds the extra absent rather
			// than holding a null value.
			if (questionId != null)
				intent.putExtra(WriteCommentActivity.QUESTION_ID, questionId);
			if (answerId != null)
				intent.putExtra(WriteCommentActivity.ANSWER_ID, answerId);
			if (userId != null)
				intent.putExtra(WriteCommentActivity.USER_ID, userId);

			if (mentionUserId != null)
				intent.putExtra(WriteCommentActivity.MENTION_USER_ID, mentionUserId);
			if (mentionUserFullName != null)
				intent.putExtra(WriteCommentActivity.MENTION_USER_FULLNAME, mentionUserFullName);

			intent.putExtra(WriteCommentActivity.CURRENT_USER_ANONYMOUS, currentUserAnonymous);
			// pass intent to WriteCommentActivity
			startActivityForResult(intent, REQUEST_CODE_WRITE_COMMENT);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The count is returned on both paths, so the caller can update its display even when
		// nothing was written.
		Intent returnIntent = new Intent();
		returnIntent.putExtra(COMMENT_COUNT, commentCount);
		if (commented)
		{
			setResult(RESULT_COMMENTED, returnIntent);
			finish();
		}
		else
		{
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than canceled counts as a written comment. The count is raised locally
		// without a server recount (for example 4 becomes 5), and the list is reloaded from skip 0
		// as a user-triggered retrieval.
		if (resultCode != RESULT_CANCELED)
		{
			if (requestCode == REQUEST_CODE_WRITE_COMMENT)
			{
				commented = true;
				setCommentCount(commentCount + 1);

				retrieveList(new RetrieveParam(RetrieveType.USER_TRIGGERED, 0));
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{

		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids are the array indexes 0, 1 and 2, which onContextItemSelected matches as reply,
		// copy and complain.
		if (v.getId() == R.id.listView)
		{
			String[] menuItems = getResources().getStringArray(R.array.ctx_menu_comment);
			for (int i = 0; i < menuItems.length; i++)
			{
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The item is looked up by list position; a null or non-comment item falls through, and
		// the menu still reports it as handled.
		final Object obj = getAdapter().getItem(info.position);

		if (obj != null && obj instanceof ParcelableComment)
		{
			final ParcelableComment pc = (ParcelableComment) obj;
			switch (item.getItemId())
			{
			case 0: // Reply
				// A reply carries the comment writer's id and full name as the mention, and
				// anonymous comments cannot be replied to.
				if (pc.isAnonymous())
					Toast.makeText(this, getString(R.string.toast_cannot_reply_anonymous_comment),
							Toast.LENGTH_SHORT).show();
				else
					startWriteCommentActivity(pc.getUserId(), pc.getUserFullName());
				break;
			case 1: // Copy
				copyTextToClipboard(pc.getContent());
				break;
			case 2: // complain
				startComplainActivity(pc.getId(), pc.getContent(), pc.getUserId());
				break;
			default:
				break;
			}
		}

		return true;

	}

	@Override
	protected void retrieveList(RetrieveParam retrieveParam)
	{
		// The base class is called first; then one page of getPageSize items starting at the
		// param's skip is requested for the current target.
		super.retrieveList(retrieveParam);
		AiLog.i(this,
				"retrieveComments skip:" + Integer.toString(retrieveParam.getSkip()) + " type:"
						+ retrieveParam.getType().toString());
		CloudServices.get().COMMENT.searchDetails(getPageSize(), retrieveParam.getSkip(),
				commentType, questionId, answerId, userId,
				new CloudEventListeners.OnDetailsRetrievedListener<ParcelableComment>()
				{

					@Override
					public void onRetrieved(CloudSignals signal, List<ParcelableComment> objects)
					{
						// The same param is passed on, so notifyListChanged receives the skip and
						// type that started this request.
						onCommentsRetrieved(retrieveParam, signal, objects);
					}

				});
	}

	private void onCommentsRetrieved(RetrieveParam retrieveParam, CloudSignals signal,
			List<ParcelableComment> objects)
	{
		AiLog.i(this,
				"onCommentsRetrieved completed skip:" + Integer.toString(retrieveParam.getSkip())
						+ " type:" + retrieveParam.getType().toString());
		if (objects != null)
			AiLog.i(this,
					"onCommentsRetrieved completed result count:"
							+ Integer.toString(objects.size()));

		// check for network connectivity
		if ((signal != CloudSignals.OK))
		{
			objects = new ArrayList<ParcelableComment>();
			getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
		}
		else
			getAdapter().setNoResultsMessage(R.string.empty_message_no_comment, 0);

		// notify the list adapter to end loading and update its content
		super.notifyListChanged(retrieveParam, objects);
	}

	/**
	 * An inner class that reads the activity's commentType, writer ids and userManager while
	 * binding rows.
	 */
	class CommentAdapter extends EndlessScrollAdapter<ParcelableComment>
	{
		public CommentAdapter(Context context)
		{
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A non-null view from the base class is returned unchanged; a comment row is built or
			// rebound only when it returns null.
			View view = super.getView(position, convertView, parent);

			if (view == null)
			{
				// A recycled row is reused when one is given, and a new row_comment is inflated
				// only when none is.
				view = convertView;
				if (view == null)
				{
					LayoutInflater inflater =
							(LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.row_comment, parent, false);
				}

				// get data item
				final Object obj = getItem(position);
				ParcelableComment item = null;
				if (obj != null)
					item = (ParcelableComment) obj;

				// When the item is missing, the row is returned as it is, possibly still showing
				// an earlier comment's data.
				if (item == null)
				{
					AiLog.e(this, "getView() item not found");
				}
				else
				{
					// set content textView
					TextView contentTextView =
							(TextView) view.findViewById(R.id.commentContentTextView);
					TextView commentRowUserNameTextView =
							(TextView) view.findViewById(R.id.commentRowUserNameTextView);
					TextView commentRowWriterTextView =
							(TextView) view.findViewById(R.id.commentRowWriterTextView);
					TextView commentRowDateTextView =
							(TextView) view.findViewById(R.id.commentRowDateTextView);

					RoundedImageView commentRowProfilePicImageView =
							(RoundedImageView) view
									.findViewById(R.id.commentRowProfilePicImageView);

					// Both the default image and the error image are the default avatar, so a null
					// URL or a failed load shows the same picture.
					commentRowProfilePicImageView.setDefaultImageResId(R.mipmap.default_avatar);
					commentRowProfilePicImageView.setErrorImageResId(R.mipmap.default_avatar);

					// Anonymity is only applied when the comment has a full name; without one the
					// name is cleared and the default avatar shown.
					if (item.getUserFullName() != null)
					{
						if (item.isAnonymous())
						{
							commentRowUserNameTextView
									.setText(getString(R.string.anonymous_user));
							commentRowProfilePicImageView.setImageUrl(null, AiApp.getVolley()
									.getImageLoader());
						}
						else
						{
							commentRowUserNameTextView.setText(item.getUserFullName());
							commentRowProfilePicImageView.setImageUrl(item.getUserProfilePicUrl(),
									AiApp.getVolley().getImageLoader());
						}
					}
					else
					{
						commentRowUserNameTextView.setText("");
						commentRowProfilePicImageView.setImageUrl(null, AiApp.getVolley().getImageLoader());
					}

					// Hidden first because a recycled row may still show the label from the item
					// it held before.
					commentRowWriterTextView.setVisibility(View.GONE);

					// mark comments written by the question or answer writer
					switch (commentType)
					{
					case QUESTION_COMMENT:
						if ((questionWriterUserID != null)
								&& (questionWriterUserID.equals(item.getUserId())))
						{
							commentRowWriterTextView.setText("("
									+ getString(R.string.question_writer) + ")");
							commentRowWriterTextView.setVisibility(View.VISIBLE);
						}
						break;
					case ANSWER_COMMENT:
						// The question writer is checked first, so a user who wrote both the
						// question and the answer is labeled as question writer.
						if ((questionWriterUserID != null)
								&& (questionWriterUserID.equals(item.getUserId())))
						{
							commentRowWriterTextView.setText("("
									+ getString(R.string.question_writer) + ")");
							commentRowWriterTextView.setVisibility(View.VISIBLE);
						}
						else if ((answerWriterUserID != null)
								&& (answerWriterUserID.equals(item.getUserId())))
						{
							commentRowWriterTextView.setText("("
									+ getString(R.string.answer_writer) + ")");
							commentRowWriterTextView.setVisibility(View.VISIBLE);
						}
						break;
					}

					if (item.getContent() != null)
					{
						String commentContext = "";
						// Example: a reply prints as the reply string, a space, the mentioned name
						// and a full-width colon, then the content.
						if (item.getMentionUserFullName() != null)
						{
							commentContext =
									commentContext + getString(R.string.reply) + " "
											+ item.getMentionUserFullName() + " ： ";
						}

						commentContext += item.getContent();
						contentTextView.setText(commentContext);
					}
					else
						contentTextView.setText("");

					// The creation date is formatted by DateConverter using the adapter's context.
					commentRowDateTextView.setText(DateConverter.format(CONTEXT,
							item.getCreatedAt()));

					// open the writer's profile when the picture is clicked
					final ParcelableComment comment = item;
					commentRowProfilePicImageView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// don't open the profile of an anonymous writer
							if (!comment.isAnonymous())
							{
								userManager.onSelected(
										new ParcelableUser(comment.getUserId()),
										CommentActivity.this);
							}
						}
					});
				}
			}
			return view;
		}
	}

	/**
	 * Required by OnUserUpdatedListener; user updates do not change this screen.
	 */
	@Override
	public void onUpdated(boolean deleted, ParcelableUser au)
	{
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Object obj = getAdapter().getItem(position);
		if (obj != null)
		{
			// A tap opens the same context menu as a long press, but only when the position has an
			// item.
			getListView().showContextMenuForChild(view);
		}
	}

	private void copyTextToClipboard(String textToCopy)
	{
		ClipboardManager clipboard =
				(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The clip holds only the comment content, without the reply prefix shown in the row.
		ClipData clip =
				ClipData.newPlainText("Aihu comment", textToCopy);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(this, getString(R.string.toast_msg_copied_to_clipboard), Toast.LENGTH_SHORT)
				.show();
	}

	private void startComplainActivity(String commentObjectId, String content, String userId)
	{
		Intent intent = new Intent(this, ComplainActivity.class);

		// The report is marked as a comment report and carries the comment id, its content and its
		// writer as reportee.
		intent.putExtra(ComplainActivity.COMPLAINT_TYPE, ComplainActivity.TYPE_REPORT_COMMENT);

		intent.putExtra(ComplainActivity.OBJECT_ID, commentObjectId);
		intent.putExtra(ComplainActivity.CONTENT, content);
		intent.putExtra(ComplainActivity.REPORTEE, userId);

		startActivity(intent);
	}

}
