package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.intentservice.EditQuestionIntentService;
import com.selsadex.cloud.intentservice.PostQuestionIntentService;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.ContentSpannableString;
import com.selsadex.tools.ProgressControl;
import com.selsadex.validation.LimitedTextValidator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Question composer. A new question gets its text, a detail written in AskDetailActivity, topics
 * picked in AddTopicActivity and anonymity; PostQuestionIntentService posts it and the new
 * question opens. An edit changes the text, detail and anonymity of my question through
 * EditQuestionIntentService and returns the question with its image map. Both services report
 * through local broadcasts.
 */
public class EditQActivity extends Activity implements LogisticsListeners.OnQuestionUpdatedListener {

	/*Intent Extra Data*/
	// The text of a new question here; the detail text when handed to AskDetailActivity.
	public static final String QUESTION = "com.aihu.vst.activities.AskNewQActivity.QUESTION";
	public static final String IMAGE_URL_MAP = "com.aihu.vst.activities.AskNewQActivity.IMAGE_URL_MAP";
	private static final String CURRENT_USER_ANONYMOUS
			= "com.aihu.vst.activities.AskNewQActivity.CURRENT_USER_ANONYMOUS";

	private static final int REQUEST_DETAIL = 1;
	private static final int REQUEST_TOPICS = 2;

	private EditText _edit_q;
	private LimitedTextValidator _validator;
	private CheckBox _tog_anonymous;
	private Button _btn_desc;
	private Button _btn_topic;
	private ProgressControl _progress;
	private QuestionManager _qm;
	private BroadcastReceiver _receiver;

	/**
	 * The question being edited, null for a new one.
	 */
	private ParcelableQuestion _old;
	private String _detail = "";
	private HashMap<String, String> _imageUrlMap = new HashMap<>();
	private ArrayList<ParcelableTopic> _topics = new ArrayList<>();
	/* What the screen opened with, to tell whether anything changed */
	private String _initialText;
	private String _initialDetail;
	private boolean _initialAnonymous;

	public static void startNewQuestion(Activity from, String initialText) {
		Intent intent = new Intent(from, EditQActivity.class);
		intent.putExtra(QUESTION, initialText);
		from.startActivity(intent);
	}

	public static void startEditQuestion(Activity from, int requestCode, ParcelableQuestion question,
	                                     boolean currentUserAnonymous, HashMap<String, String> imageUrlMap) {
		Intent intent = new Intent(from, EditQActivity.class);
		intent.putExtra(QuestionManager.QUESTION, question);
		intent.putExtra(CURRENT_USER_ANONYMOUS, currentUserAnonymous);
		intent.putExtra(IMAGE_URL_MAP, imageUrlMap);
		from.startActivityForResult(intent, requestCode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_q);

		ActionBar bar = getActionBar();
		if (null != bar) {
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
		}
		_progress = new ProgressControl(this);
		_qm = new QuestionManager(this);
		_edit_q = (EditText) findViewById(R.id.question_text);
		_tog_anonymous = (CheckBox) findViewById(R.id.tog_anonymous);
		_btn_desc = (Button) findViewById(R.id.btn_add_desc);
		_btn_topic = (Button) findViewById(R.id.btn_add_topic);

		final int max = getResources().getInteger(R.integer.max_q_length);
		_validator = new LimitedTextValidator(_edit_q, (TextView) findViewById(R.id.limit), max) {
			@Override
			public void onValidate(EditText et) {
				super.onValidate(et);
				if (isEmpty() || isWhitespacesOnly()) {
					et.setError(getString(R.string.error_cannot_be_empty));
				} else if (isTooLong(max)) {
					et.setError(getString(R.string.error_too_long));
				} else {
					et.setError(null);
				}
			}
		};
		_validator.init();

		Intent intent = getIntent();
		_old = intent.getParcelableExtra(QuestionManager.QUESTION);
		// append, unlike setText, tells the validator nothing when the text is empty, so an empty
		// field shows no error before the user types.
		if (_old == null) {
			setTitle(R.string.ask);
			_edit_q.append(intent.getStringExtra(QUESTION));
		} else {
			setTitle(R.string.edit_question);
			_edit_q.append(_old.getText());
			_detail = _old.getDetail();
			_imageUrlMap = (HashMap<String, String>) intent.getSerializableExtra(IMAGE_URL_MAP);
			_tog_anonymous.setChecked(intent.getBooleanExtra(CURRENT_USER_ANONYMOUS, false));
			// The topics of a question are edited from its topic row (EditTopicsActivity).
			_btn_topic.setVisibility(View.GONE);
		}
		_initialText = _edit_q.getText().toString();
		_initialDetail = _detail;
		_initialAnonymous = _tog_anonymous.isChecked();

		_btn_desc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent detail = new Intent(EditQActivity.this, AskDetailActivity.class);
				detail.putExtra(QUESTION, _detail);
				detail.putExtra(AskDetailActivity.IMAGE_URL_MAP, _imageUrlMap);
				startActivityForResult(detail, REQUEST_DETAIL);
			}
		});
		_btn_topic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddTopicActivity.startForResult(EditQActivity.this, REQUEST_TOPICS, _topics);
			}
		});
		showChoices();
		registerLocalBroadcastReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		_progress.destroy();
		_qm.destroy();
	}

	/**
	 * The buttons show the detail without its image tags and the chosen topics.
	 */
	private void showChoices() {
		_btn_desc.setText(_detail.isEmpty() ? getString(R.string.btn_add_desc)
				: ContentSpannableString.removeAllImgTags(_detail));
		_btn_topic.setText(_topics.isEmpty() ? getString(R.string.btn_add_topic)
				: TextUtils.join(", ", _topics));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) return;
		if (requestCode == REQUEST_DETAIL) {
			_detail = data.getStringExtra(AskDetailActivity.QUESTION_DETAIL);
			_imageUrlMap = (HashMap<String, String>) data.getSerializableExtra(AskDetailActivity.IMAGE_URL_MAP);
		} else if (requestCode == REQUEST_TOPICS) {
			_topics = data.getParcelableArrayListExtra(AddTopicActivity.ALREADY_ADDED_TOPICS);
		}
		showChoices();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ask_new_q, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.action_post) return super.onOptionsItemSelected(item);
		if (!AiApp.hasConnection()) {
			AiApp.alertNoInternet(this);
		} else if (_validator.isValid()) {
			post();
		}
		return true;
	}

	private boolean hasChanged() {
		return !_edit_q.getText().toString().equals(_initialText) || !_detail.equals(_initialDetail)
				|| _tog_anonymous.isChecked() != _initialAnonymous || !_topics.isEmpty();
	}

	/**
	 * An unchanged edit closes the screen as cancelled. The outcome arrives as a broadcast.
	 */
	private void post() {
		String text = _edit_q.getText().toString();
		Intent intent;
		if (_old == null) {
			intent = new Intent(this, PostQuestionIntentService.class);
			intent.putExtra(PostQuestionIntentService.QUESTION_TEXT, text);
			intent.putExtra(PostQuestionIntentService.QUESTION_DETAIL, _detail);
			intent.putExtra(PostQuestionIntentService.ANONYMOUS, _tog_anonymous.isChecked());
			intent.putExtra(PostQuestionIntentService.TAGS, _topics);
			_progress.show(R.string.process_asking, R.string.inst_please_wait);
		} else if (hasChanged()) {
			_old.setText(text);
			_old.setDetail(_detail);
			_old.setAnonymous(_tog_anonymous.isChecked());
			intent = new Intent(this, EditQuestionIntentService.class);
			intent.putExtra(EditQuestionIntentService.QUESTION, _old);
			// Images are uploaded only when the detail, where they live, has changed.
			intent.putExtra(EditQuestionIntentService.IGNORE_IMAGES, _detail.equals(_initialDetail));
			_progress.show(R.string.process_saving, R.string.inst_please_wait);
		} else {
			finish();
			return;
		}
		intent.putExtra(PostQuestionIntentService.IMAGE_URL_MAP, _imageUrlMap);
		startService(intent);
	}

	private void registerLocalBroadcastReceiver() {
		_receiver = new BroadcastReceiver() {
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				_progress.dismiss();
				CloudSignals signal = (CloudSignals) intent.getSerializableExtra(PostQuestionIntentService.CLOUD_SIGNAL);
				if (signal != CloudSignals.OK) {
					alertFailure(signal);
				} else if (PostQuestionIntentService.POST_QUESTION_COMPLETED_EVENT.equals(intent.getAction())) {
					onPosted((ParcelableQuestion) intent.getParcelableExtra(PostQuestionIntentService.QUESTION));
				} else {
					Toast.makeText(EditQActivity.this, R.string.toast_post_success, Toast.LENGTH_SHORT).show();
					Intent data = new Intent();
					data.putExtra(QuestionManager.QUESTION, _old);
					data.putExtra(IMAGE_URL_MAP, intent.getSerializableExtra(EditQuestionIntentService.IMAGE_URL_MAP));
					EditQActivity.this.setResult(RESULT_OK, data);
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter(PostQuestionIntentService.POST_QUESTION_COMPLETED_EVENT);
		filter.addAction(EditQuestionIntentService.EDIT_QUESTION_COMPLETED_EVENT);
		LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, filter);
	}

	/**
	 * The new question opens with this screen's origin, so that Back there leads to the main page.
	 */
	private void onPosted(final ParcelableQuestion pq) {
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.dialog_title_ask_success)
				.setMessage(R.string.dialog_msg_ask_success)
				.setPositiveButton(R.string.dialog_pos_ask_success, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_qm.onSelected(pq, EditQActivity.this);
						finish();
					}
				})
				.show();
	}

	private void alertFailure(CloudSignals signal) {
		if (signal == CloudSignals.BLOCKED_USER) {
			AiApp.alertFailure(this, R.string.dialog_title_post_failure, R.string.dialog_msg_blocked_user, R.string.back, null);
		} else if (signal == CloudSignals.ILLEGAL) {
			AiApp.alertFailure(this, R.string.dialog_title_illegal, R.string.dialog_msg_illegal, R.string.back, null);
		} else {
			AiApp.alertFailure(this, R.string.dialog_title_ask_failure, R.string.dialog_msg_ask_failure,
					R.string.dialog_pos_ask_failure, null);
		}
	}

	@Override
	public void onBackPressed() {
		if (!hasChanged()) {
			finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_abort_ask)
				.setMessage(R.string.dialog_msg_abort_ask)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
	}

	@Override
	public int getOrigin() {
		return LogisticsManager.ORIGIN_ASK_NEW_Q_ACTIVITY;
	}

	@Override
	public void onUpdated(boolean deleted, ParcelableQuestion data) {
	}
}
