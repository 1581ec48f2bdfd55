/*
 * Shows comics in an endless scrolling list that loads page by page. Each retrieveList restarts
 * loader 0 with a skip and page size, and the ComicLoaderListener reports back through
 * onComicsRetrieved. That callback chooses the empty-list message and passes the results to the
 * base class. Tapping a row opens ComicActivity for a result, and the comic it returns goes to
 * onComicUpdated to refresh its row.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.loaders.ComicLoaderListener;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.parcelable.ParcelableComic;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.CustomNetworkImageView;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollListActivity;
import com.selsadex.tools.endlessscrollingadapter.RetrieveParam;

import java.util.ArrayList;
import java.util.List;

public class ComicListActivity extends
		EndlessScrollListActivity<ParcelableComic> implements
		ComicLoaderListener.OnComicsRetrievedListener,
		AdapterView.OnItemClickListener,
		LogisticsListeners.OnComicUpdatedListener {

	private ComicLoaderListener comicLoaderListener;

	@Override
	public void onComicUpdated(ParcelableComic comic) {
		// A null comic is ignored; otherwise the adapter's updateItem receives it and
		// notifyDataSetChanged redraws the visible rows.
		if (comic != null) {
			getAdapter().updateItem(comic);
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class's onCreate already runs with
		// this layout in place.
		setContentView(R.layout.activity_comic_list);
		super.onCreate(savedInstanceState);

		// Disable and hide up button and app logo button.
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		// Built with the application context and with this activity as the receiver of
		// onComicsRetrieved.
		comicLoaderListener = new ComicLoaderListener(getApplicationContext(),
				this);
		setAdapter(new ComicAdapter(this));
		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void retrieveList(RetrieveParam retrieveParam) {
		// The base class handles the request first; this override then starts the actual load.
		super.retrieveList(retrieveParam);
		// Restart the loader
		AiLog.d(this,
				"retrieveList skip:"
						+ Integer.toString(retrieveParam.getSkip()) + " type:"
						+ retrieveParam.getType().toString());
		// The loader gets skip from the request and limit from getPageSize(), so one load asks for
		// one page starting after the skipped items.
		Bundle args = new Bundle();
		args.putInt("skip", retrieveParam.getSkip());
		args.putInt("limit", getPageSize());
		// Set before restarting so the callbacks report back with the param of this request.
		comicLoaderListener.setRetrieveParam(retrieveParam);
		// restartLoader with the same id 0 drops any load still running under that id, so a new
		// request replaces a pending one.
		getLoaderManager().restartLoader(0, args,
				comicLoaderListener.createCallbacks());
	}

	/*
	 * ComicLoaderListener.
	 */
	@Override
	public void onComicsRetrieved(RetrieveParam param, CloudSignals signal,
			List<ParcelableComic> comics) {

		if (comics != null) {
			AiLog.d(this, "onComicsRetrieved completed result count:"
					+ Integer.toString(comics.size()));
		}

		// On any non-OK signal the delivered list is discarded for an empty one, so the list shows
		// the no-network message instead of partial data.
		if (signal != CloudSignals.OK) {

			comics = new ArrayList<ParcelableComic>();
			getAdapter().setNoResultsMessage(R.string.no_network_connectivity,
					0);

		} else {

			getAdapter().setNoResultsMessage(R.string.empty_message_no_comic, 0);
		}
		// The base class gets the request param together with the list.
		super.notifyListChanged(param, comics);
	}

	/*
	 * AdapterView.OnItemClickListener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A null item means no comic at that position, and the click is ignored.
		Object obj = getAdapter().getItem(position);
		if (obj != null) {
			ParcelableComic comic = (ParcelableComic) obj;
			Intent intent = new Intent(ComicListActivity.this,
					ComicActivity.class);
			intent.putExtra(ComicActivity.KEY_COMIC, comic);
			// Request code 0 is not checked in onActivityResult; any RESULT_OK result is treated
			// as a returned comic.
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ComicActivity hands the comic back on Back.
		if (resultCode == RESULT_OK) {
			onComicUpdated((ParcelableComic) data.getParcelableExtra(ComicActivity.KEY_COMIC));
		}
	}

	private final class ComicAdapter extends EndlessScrollAdapter<ParcelableComic> {
		public ComicAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A non-null view from the base adapter is returned as it is; only a null lets this
			// method build a comic row.
			view = super.getView(position, convertView, parent);
			if (view != null) {
				return view;
			}
			// An existing convertView is reused as a recycled row, and a new row is inflated only
			// when none is given.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) CONTEXT
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.row_comic, parent, false);
			} else {
				view = convertView;
			}

			ParcelableComic comic = null;
			Object obj = getItem(position);
			if (obj != null) {
				comic = (ParcelableComic) obj;
			}

			// A missing comic is only logged, and the row is returned without its fields filled.
			if (comic == null) {
				AiLog.e(ComicListActivity.this, "getView() item not found");
			} else {
				buildView(view, position, comic);
			}

			return view;
		}

		private void buildView(View view, int position,
				ParcelableComic parcelableComic) {
			CustomNetworkImageView fileThumbnailView;
			TextView comicTitleView;

			fileThumbnailView = (CustomNetworkImageView) view
					.findViewById(R.id.comicThumbnailImageView);
			comicTitleView = (TextView) view
					.findViewById(R.id.comicTitleTextView);

			// Placeholders are set on every bind, because a recycled view may still hold the image
			// of another comic.
			fileThumbnailView.setDefaultImageResId(R.mipmap.gray);
			fileThumbnailView.setErrorImageResId(R.mipmap.gray);
			fileThumbnailView
					.setImageUrl(parcelableComic.getThumbnailUrl(), AiApp
							.getVolley().getImageLoader());
			comicTitleView.setText(parcelableComic.getTitle());
		}
	}
}
