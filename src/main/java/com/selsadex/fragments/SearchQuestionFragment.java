/*
 * Question search built on SearchFragment, with an ask-new-question button shown only while the
 * query is not empty. Results from QuestionLoaderListener return through onQuestionsRetrieved. Row
 * clicks and the button go to the host activity through OnInteractionListener, which adds
 * onAddNewQ to the question selection listener.
 */
package com.selsadex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.selsadex.adapters.SearchQuestionAdapter;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.QuestionLoaderListener;
import com.selsadex.cloud.loaders.QuestionLoaderWrapper;
import com.selsadex.cloud.loaders.TypedBaseLoaderListener;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.List;

public class SearchQuestionFragment extends SearchFragment<ParcelableQuestion>
    implements QuestionLoaderListener.OnQuestionsRetrievedListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private Button _btn_ask;
    private OnInteractionListener _listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call inflates this class's layout through getLayoutId and creates the progress
        // control; the button must exist before onActivityCreated applies the first query.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        _btn_ask = (Button)v.findViewById(R.id.btn_ask_new_q);
        _btn_ask.setOnClickListener(this);
        return v;
    }

    @Override
    protected int getLayoutId() {return R.layout.fragment_search_question;}

    @Override
    protected int getEmptyHintText() {return R.string.hint_similar_question;}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The super call may already call onSearchParamChanged, which relies only on _btn_ask and
        // not on _listener.
        super.onActivityCreated(savedInstanceState);
        try {
            _listener = (OnInteractionListener)getActivity();
        }
        catch(ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement OnQuestionSelectedListener");
        }
        // This fragment handles row clicks itself and hands the selected question to the host.
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onSearchParamChanged(String regex) {
        super.onSearchParamChanged(regex);
        // An empty query hides the ask button; any other query shows it.
        if(regex.isEmpty()) {_btn_ask.setVisibility(View.GONE);}
        else _btn_ask.setVisibility(View.VISIBLE);
    }

    @Override
    protected EndlessScrollAdapter<ParcelableQuestion> createNewAdapter(Activity activity) {
        return new SearchQuestionAdapter(activity);
    }

    @Override
    protected TypedBaseLoaderListener<List<ParcelableQuestion>> createLoaderListener(Context appContext) {
        return new QuestionLoaderListener(appContext, this);
    }

    @Override
    protected int getLoaderMode() {
        return QuestionLoaderWrapper.Mode.SEARCH_EMPTY;
    }

    @Override
    public void onQuestionsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableQuestion> data) {
        // A failed load only hides progress and leaves the current list unchanged.
        dismissProgress();

        if(signal == CloudSignals.OK) {
            super.notifyListChanged(param, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = getAdapter().getItem(position);
        if(obj != null) {
            ParcelableQuestion pq = (ParcelableQuestion)obj;
            // The cast holds because createNewAdapter always builds a SearchQuestionAdapter.
            _listener.onSelected(pq, (SearchQuestionAdapter) getAdapter());
        }
    }

    @Override
    public void onClick(View v) {
        // Reacts only to the ask button and ignores clicks from any other view.
        if(v == _btn_ask) _listener.onAddNewQ();
    }

    public interface OnInteractionListener extends LogisticsListeners.OnQuestionSelectedListener {
        void onAddNewQ();
    }
}
