/*
 * Hosts SearchQuestionFragment in the content area and routes its callbacks. Adding a new question
 * opens EditQActivity with the current query text, while selecting one goes through
 * QuestionManager together with the fragment as the update listener. The manager lives from
 * onCreate to onDestroy, and every activity result, whatever its request or result code, is passed
 * to its process method.
 */
package com.selsadex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selsadex.fragments.SearchQuestionFragment;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableQuestion;

public class AskActivity extends BaseSearchActivity
		implements SearchQuestionFragment.OnInteractionListener {
	
	private QuestionManager _qm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_qm = new QuestionManager(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_qm.destroy();
	}
	
	@Override
	protected void initFragment() {
		FragmentManager man = getSupportFragmentManager();
		FragmentTransaction ft = man.beginTransaction();
		ft.add(android.R.id.content, new SearchQuestionFragment());
		ft.commit();
	}

	@Override
	public void onAddNewQ() {
		EditQActivity.startNewQuestion(this, getQueryString());
	}

	@Override
	public void onSelected(ParcelableQuestion pq,
						   LogisticsListeners.OnQuestionUpdatedListener frag) {
		_qm.onSelected(pq, frag);
	}
	
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		_qm.process(data);
	}
	
}
