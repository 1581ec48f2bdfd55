/*
 * Shows an endlessly scrolling list of comics. The base list fragment asks for pages through
 * retrieveList, this class passes skip and limit to a ComicLoaderListener-driven loader, and
 * onComicsRetrieved hands the results, or an empty list with a network message, back to the base.
 * Clicks go to the host's OnComicSelectedListener. onComicUpdated swaps a changed comic into the
 * adapter.
 */
package com.selsadex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.aihu.R;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.ComicLoaderListener;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.parcelable.ParcelableComic;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.CustomNetworkImageView;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListFragment;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.ArrayList;
import java.util.List;

public class ComicFragment extends EndlessScrollListFragment<ParcelableComic>
    implements ComicLoaderListener.OnComicsRetrievedListener, AdapterView.OnItemClickListener,
        LogisticsListeners.OnComicUpdatedListener {

    /**
     * Created in onActivityCreated with the application context and this fragment as the receiver
     * of results; retrieveList depends on it being set.
     */
    private ComicLoaderListener comicLoaderListener;

    private LogisticsListeners.OnComicSelectedListener comicSelectedListener;

    @Override
    public void onComicUpdated(ParcelableComic comic) {
        if (comic != null) {
            getAdapter().updateItem(comic);
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Stores the page and title under ComicFragment-prefixed keys in the arguments bundle, which
     * the system keeps when it re-creates the fragment.
     */
    public static ComicFragment create(int page, String title) {
        Bundle args = new Bundle();
        args.putInt("ComicFragment.page", page);
        args.putString("ComicFragment.title", title);
        ComicFragment frag = new ComicFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AiLog.d(this, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AiLog.d(this, "onCreateView");
        return inflater.inflate(R.layout.fragment_comic, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AiLog.d(this, "onActivityCreated");
        View v = getView();
        // Without a view the method returns early, so no loader listener, adapter or click handler
        // is set up.
        if (v == null) {
            AiLog.e(this, "View is null in onActivityCreated()!");
            return;
        } else {
            super.onActivityCreated(savedInstanceState);
            comicLoaderListener = new ComicLoaderListener(getActivity().getApplicationContext(), this);


            try {
                comicSelectedListener = (LogisticsListeners.OnComicSelectedListener) getActivity();
            }
            catch (ClassCastException e) {
                throw new ClassCastException("Hosting activity must implement OnComicSelectedListener!");
            }

            // Note that the list adapter can be created either in onCreateView()
            // or in onActivityCreated().  However, we have to reset it in
            // onActivityCreated() after data is reloaded.  Therefore, it's best to
            // create adapter in onActivityCreated() both adapter creation and
            // adaper data retrieval in one method.
            if (getAdapter() == null) {
                setAdapter(new ComicAdapter(getActivity()));
            } else {
                resetAdapter();
            }

            getListView().setOnItemClickListener(this);
        }
    }

    @Override
    protected void retrieveList(RetrieveParam retrieveParam) {

        // The base class is told first, so its paging state is updated before the request goes
        // out.
        super.retrieveList(retrieveParam);

        AiLog.d(this, "retrieveList skip:" + retrieveParam.getSkip() + " type:" + retrieveParam.getType().toString());
        Bundle args = new Bundle();
        args.putInt("skip", retrieveParam.getSkip());

        // The limit comes from the base class's page size, so each request asks for one page
        // starting at skip.
        args.putInt("limit", getPageSize());

        // The param travels with the loader listener so the result can be matched to the request
        // that produced it.
        comicLoaderListener.setRetrieveParam(retrieveParam);
        // Loader id 0 is restarted each time, so a new request replaces any pending one instead of
        // running beside it.
        getLoaderManager().restartLoader(0, args, comicLoaderListener.createSupportCallbacks());
    }

    @Override
    public void onComicsRetrieved(RetrieveParam param, CloudSignals signal, List<ParcelableComic> objects) {
        if (objects != null) {
            AiLog.d(this, "onComicsRetrieved completed result count:" + objects.size());
        }
        // On any failure the results become an empty list and the adapter's empty-state text
        // becomes the no-connectivity message. On success the no-comics message is set in case the
        // page is empty.
        if (signal != CloudSignals.OK) {
            objects = new ArrayList<>();
            getAdapter().setNoResultsMessage(R.string.no_network_connectivity, 0);
        } else {
            getAdapter().setNoResultsMessage(R.string.empty_message_no_comic, 0);
        }
        // Passing the original param lets the base class know whether to append or replace, and at
        // which skip.
        super.notifyListChanged(param, objects);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem can return null for rows without a comic, and those clicks are ignored.
        Object obj = getAdapter().getItem(position);
        if (obj != null) {
            ParcelableComic parcelableComic = (ParcelableComic) obj;
            comicSelectedListener.onComicSelected(parcelableComic, this);
        }
    }

    private final class ComicAdapter extends EndlessScrollAdapter<ParcelableComic> {

        public ComicAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The base class returns a view only for its own rows; null means this position holds
            // a comic.
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                // This check makes sure error messages set by the base class (super)
                // are still shown correctly.
                return view;
            }

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_comic, parent, false);
            }

            Object obj = getItem(position);
            // A missing item is logged and the row is returned without being filled in.
            ParcelableComic parcelableComic = (obj == null) ? null : (ParcelableComic) obj;

            if (parcelableComic == null) {
                AiLog.e(ComicFragment.this, "getView() item not found");
            } else {
                buildView(convertView, position, parcelableComic);
            }

            return convertView;
        }

        private void buildView(View view, int position, ParcelableComic parcelableComic) {
            final CustomNetworkImageView thumbnailImageView=
                    (CustomNetworkImageView) view.findViewById(R.id.comicThumbnailImageView);
            final TextView comicTitleTextView =
                    (TextView) view.findViewById(R.id.comicTitleTextView);

            // Gray is shown while the thumbnail loads and again if loading fails.
            thumbnailImageView.setDefaultImageResId(R.mipmap.gray);
            thumbnailImageView.setErrorImageResId(R.mipmap.gray);

            thumbnailImageView.setImageUrl(parcelableComic.getThumbnailUrl(), AiApp.getVolley().getImageLoader());

            // Episode 12 titled "Pilot" appears as "12. Pilot".
            comicTitleTextView.setText(Integer.toString(parcelableComic.getEpisode()) + ". " + parcelableComic.getTitle());
        }
    }

}
