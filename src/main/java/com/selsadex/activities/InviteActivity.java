/*
 * Lets the user search for a person and invite them to answer the question whose id arrives as
 * KEY_QID. initFragment places a SearchInviteFragment over the content area. A pick arrives in
 * onSelected, which asks for confirmation before invite sends the request through
 * CloudServices.QA. On success the chosen user returns to the caller under KEY_SELECTED_USER with
 * RESULT_OK. Pressing back returns RESULT_CANCELED.
 */
package com.selsadex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.widget.Toast;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.fragments.SearchInviteFragment;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.ProgressControl;

public class InviteActivity extends BaseSearchActivity implements LogisticsListeners.OnUserSelectedListener {
	public static final String KEY_QID = "com.aihu.activities.InviteActivity.KEY_QID";
	public static final String KEY_SELECTED_USER = "com.aihu.activities.InviteActivity.KEY_SELECTED_USER";
	
	/**
	 * Callers should launch through this method so that KEY_QID is set. Their onActivityResult
	 * receives the same requestCode.
	 */
	public static void startForResult(Activity from, int requestCode, String qid) {
		Intent intent = new Intent(from, InviteActivity.class);
		intent.putExtra(KEY_QID, qid);
		from.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Created in onCreate and released in onDestroy. It is visible only while an invite request is
	 * running.
	 */
	private ProgressControl _progress;
	/**
	 * Question id sent with every inviteAnswer call. It is null if the extra was not supplied.
	 */
	private String _qid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_progress = new ProgressControl(this);
		_qid = getIntent().getStringExtra(KEY_QID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The hint is set after the super call, which builds the menu that holds the search view.
		boolean ret = super.onCreateOptionsMenu(menu);
		getSearchView().setQueryHint(getResources().getString(R.string.hint_invite));
		return ret;
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED, so the caller adds nobody to its list.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_progress.destroy();
	}

	@Override
	protected void initFragment() {
		FragmentManager f = getSupportFragmentManager();
		FragmentTransaction ft = f.beginTransaction();
		// Added to android.R.id.content, so the fragment fills the window's content area. The
		// transaction is committed right away.
		ft.add(android.R.id.content, new SearchInviteFragment());
		ft.commit();
	}

	@Override
	public void onSelected(final ParcelableUser pu, LogisticsListeners.OnUserUpdatedListener frag) {
		// Nothing is sent until the user taps confirm. Leaving the dialog any other way keeps the
		// search open for another pick.
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_title_confirm_invitation)
			.setMessage(getResources().getString(R.string.dialog_msg_confirm_invitation, pu.getFullName()))
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					invite(pu);
				}
			})
			.show();
	}
	
	private void invite(final ParcelableUser pu) {
		_progress.show(R.string.process_inviting, R.string.inst_please_wait);
		// The progress dialog is dismissed first in every branch. OK returns the user and closes
		// the screen. BLOCKED_USER shows a dialog and DOUBLE_ACTION shows a toast, and both keep
		// the search open. Any other signal is reported as no connection.
		CloudServices.get().QA.inviteAnswer(_qid, pu.getId(), 0, new CloudEventListeners.OnActionCompleteListener() {
			@Override
			public void onComplete(CloudSignals signal) {
				_progress.dismiss();
				switch (signal) {
					case OK:
						Intent intent = new Intent();
						intent.putExtra(KEY_SELECTED_USER, pu);
						setResult(RESULT_OK, intent);
						finish();
						break;
						
					case BLOCKED_USER:
						showResultDialog(R.string.dialog_title_answer_invitation_failure, R.string.dialog_msg_blocked_user, R.string.back, null);
						break;
						
					case DOUBLE_ACTION:
						Toast.makeText(InviteActivity.this, R.string.already_invited, Toast.LENGTH_SHORT).show();
						break;
						
					default:
						AiApp.toastNoConnection(InviteActivity.this);
						break;
				}
			}
		});
	}
	
	/**
	 * A one-button dialog. A null listener means the button only closes it.
	 */
	private void showResultDialog(int title, int msg, int btn, DialogInterface.OnClickListener lis) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(btn, lis);
		builder.show();
	}
}
