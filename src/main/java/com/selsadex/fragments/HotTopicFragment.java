/*
 * Shows a grid of topics, loaded through the topic loader in top-N mode with the count taken from
 * a resource integer. The first display reads from the cache, and pull-to-refresh reloads without
 * it. Each finished load either replaces the adapter's list or, on a failed signal, shows the
 * empty-text view, and then stops the refresh spinner. Tapping a cell's title, count or picture
 * passes its topic to the host activity, and onUpdated swaps an updated topic into the list in
 * place.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.SupportTopicLoader;
import com.selsadex.cloud.loaders.TopicLoaderWrapper;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class HotTopicFragment extends Fragment implements LogisticsListeners.OnTopicUpdatedListener {

    private HotTopicAdapter adapter;
    private LogisticsListeners.OnTopicSelectedListener listener;
    /**
     * One callback instance serves every restartLoader call made by retrieveTopics.
     */
    private LoaderListener CALLBACK = new LoaderListener();

    private TextView emptyTextView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public int getOrigin() {
        return LogisticsManager.ORIGIN_HOT_T_FRAG;
    }

    @Override
    public void onUpdated(boolean deleted, ParcelableTopic topic) {
        this.adapter.updateItem(topic);
        this.adapter.notifyDataSetChanged();
    }


    private final class LoaderListener implements LoaderManager.LoaderCallbacks<List<ParcelableTopic>> {
        @Override
        public Loader<List<ParcelableTopic>> onCreateLoader(int id, Bundle args) {
            TopicLoaderWrapper ldrWrapper = new TopicLoaderWrapper(getActivity().getApplicationContext());
            args.putInt("mode", id);
            return ldrWrapper.createSupportLoader(args);
        }

        @Override
        public void onLoadFinished(Loader<List<ParcelableTopic>> loader, List<ParcelableTopic> data) {
            SupportTopicLoader recentLoader = (SupportTopicLoader) loader;
            if (recentLoader.getSignal()==CloudSignals.OK) {
                adapter.setTopicList(data);
                adapter.notifyDataSetChanged();
                emptyTextView.setVisibility(View.GONE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<ParcelableTopic>> loader) {

        }
    }

    /**
     * Stores page and title in the argument bundle; nothing in this class reads them back.
     */
    public static HotTopicFragment create(int page, String title) {
        Bundle args = new Bundle();
        args.putInt("HotTopicFragment.page", page);
        args.putString("HotTopicFragment.title", title);
        HotTopicFragment frag = new HotTopicFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hot_topic, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if(v == null) {
            AiLog.e(this,"View is null in onActivityCreated()!");
            return;
        }
        GridView gv = (GridView) v.findViewById(R.id.hotTopicGridView);
        this.emptyTextView = (TextView) v.findViewById(R.id.noItemTextView);

        // The host activity must implement the topic selection interface; otherwise the cast fails
        // here with a descriptive message.
        try {
            this.listener = (LogisticsListeners.OnTopicSelectedListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement LogisticsListeners.OnTopicSelectedListener.");
        }

        this.swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.background_color);
        // A pull-to-refresh always reloads with fromCache false.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retrieveTopics(false);
            }
        });

        // An adapter kept from an earlier view is just reattached, without a new load; only a
        // freshly created adapter triggers the first, cached load.
        if (this.adapter!=null) {
            gv.setAdapter(adapter);
        } else {
            this.adapter = new HotTopicAdapter(getActivity());
            gv.setAdapter(adapter);
            retrieveTopics(true);
        }
    }

    /**
     * Asks for the number of topics set by the default_hot_topic_count resource. Restarting under
     * the same id replaces any load still running under it.
     */
    private void retrieveTopics(boolean fromCache) {
        Bundle arg = new Bundle();
        arg.putInt("n", getResources().getInteger(R.integer.default_hot_topic_count));
        arg.putBoolean("fromCache", fromCache);
        getLoaderManager().restartLoader(TopicLoaderWrapper.Mode.TOP_N, arg, CALLBACK);
    }

    /**
     * Grid adapter that keeps its own list and acts as the click listener for every cell.
     */
    private final class HotTopicAdapter extends BaseAdapter implements View.OnClickListener {

        private Context context;
        private ArrayList<ParcelableTopic> topicList;

        public HotTopicAdapter(Context context) {
            super();
            this.context =  context;
            this.topicList = new ArrayList<ParcelableTopic>();
        }

        /**
         * Clears and refills the adapter's own list, so later changes to the loader's list object
         * do not alter it. The caller must call notifyDataSetChanged.
         */
        public void setTopicList(List<ParcelableTopic> topicList) {
            this.topicList.clear();
            this.topicList.addAll(topicList);
        }

        /**
         * Matches with ParcelableTopic.equals and replaces only the first match; a topic not in
         * the list is ignored.
         */
        public void updateItem(ParcelableTopic pt) {
            for(int i=0; i<topicList.size(); i++) {
                if( topicList.get(i).equals(pt) ) {
                    topicList.set(i, pt);
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return this.topicList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.topicList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View gridItem = convertView;

            // Recycles convertView when given; otherwise a new topic_grid_item is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                gridItem = inflater.inflate(R.layout.topic_grid_item, parent, false);
            }

            ParcelableTopic topicItem = topicList.get(position);

            TextView textTitle = (TextView) gridItem.findViewById(R.id.topic_title);
            RoundedImageView imgPic = (RoundedImageView) gridItem.findViewById(R.id.topic_profile_pic);
            TextView textQCount = (TextView) gridItem.findViewById(R.id.topic_answer_count_text_view);
            TextView textQCountLabel = (TextView) gridItem.findViewById(R.id.textView);

            // A null entry clears the tags, so onClick ignores taps on this cell, and hides the
            // count, label and picture.
            if (topicItem==null) {
                textTitle.setTag(null);
                imgPic.setTag(null);
                textTitle.setText("");
                textQCount.setText("0");
                textQCount.setVisibility(View.INVISIBLE);
                textQCountLabel.setVisibility(View.INVISIBLE);
                imgPic.setVisibility(View.INVISIBLE);
            } else {
                // The title and picture carry the topic as their tag, and onClick reads it back
                // from there.
                textTitle.setTag(topicItem);
                imgPic.setTag(topicItem);
                textTitle.setText(topicItem.getTitle());
                String qCountStr = NumberAbbreviator.format(topicItem.getQuestionCount());
                textQCount.setText(qCountStr);
                textQCount.setVisibility(View.VISIBLE);
                textQCountLabel.setVisibility(View.VISIBLE);
                imgPic.setVisibility(View.VISIBLE);
                // The gray image is used both while loading and when the URL fails, through the
                // shared image loader.
                imgPic.setDefaultImageResId(R.mipmap.gray);
                imgPic.setErrorImageResId(R.mipmap.gray);
                imgPic.setImageUrl(topicItem.getThumbnailUrl(), AiApp.getVolley().getImageLoader());
            }

            textTitle.setOnClickListener(this);
            textQCount.setOnClickListener(this);
            imgPic.setOnClickListener(this);
            return gridItem;
        }

        @Override
        public void onClick(View v) {
            if (v.getTag()!=null) {
                listener.onSelected((ParcelableTopic)v.getTag(), HotTopicFragment.this);
            }
        }
    }

}
