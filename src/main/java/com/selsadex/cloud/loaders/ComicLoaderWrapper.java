/*
 * Builds and runs the query for published comics and turns each result into a ParcelableComic.
 * createLoader or createSupportLoader first sets up the inherited query from the bundle's limit
 * and skip plus fixed filters. It then wraps this object in the matching loader, whose background
 * work calls loadInBackground. The outcome is reported through setSignal next to the returned
 * list.
 */
package com.selsadex.cloud.loaders;

import android.content.Context;
import android.os.Bundle;

import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableComic;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

import java.util.ArrayList;
import java.util.List;

public class ComicLoaderWrapper extends AVLoaderWrapperBase<List<ParcelableComic>, AVObject, ComicLoader,
        SupportComicLoader>
{
    public ComicLoaderWrapper(Context appContext)
    {
        super(appContext, "Comic");
    }

    @Override
    List<ParcelableComic> loadInBackground()
    {
        AiLog.d(this, "Task started in background...");

        List<ParcelableComic> results;
        try
        {
            AVQuery<AVObject> query = getQuery();
            if(query == null)
            {
                // A missing query counts as success with an empty list, not as an error.
                results = new ArrayList<>(0);
                setSignal(CloudSignals.OK);
            }
            else
            {
                List<AVObject> avResults = query.find();
                results = new ArrayList<>();

                for(AVObject obj : avResults)
                {
                    // An absent file maps to an empty string URL, so a comic without a thumbnail
                    // or picture still loads.
                    ParcelableComic parcelableComic = new ParcelableComic(obj.getObjectId(), obj.getInt("series"),
                                            obj.getInt("episode"), obj.getString("title"),
                                            (obj.getAVFile("thumbnail") != null ? obj.getAVFile("thumbnail").getUrl() : ""),
                                            (obj.getAVFile("pic") != null ? obj.getAVFile("pic").getUrl() : ""),
                                            obj.getBoolean("published"));
                    results.add(parcelableComic);
                }

                setSignal(CloudSignals.OK);
            }
        }
        catch (AVException ave)
        {
            printErrorMessage(ave, "loading comics");
            // On failure the list is null, which sets it apart from the empty list of the no-query
            // case.
            results = null;
            setSignal(CloudSignals.FAILURE);
        }

        return results;
    }

    private void processArgument(Bundle args)
    {
        /*
        Arguments:
        1- limit
        2- skip
        */

        AVQuery<AVObject> query = getQuery();
        applyLimitSkip(args);

        // Only series 0 episodes that are published are kept, with the newest episode first.
        query.whereEqualTo("series", 0);
        query.whereEqualTo("published", true);
        query.orderByDescending("episode");
    }

    @Override
    public ComicLoader createLoader(Bundle args)
    {
        processArgument(args);
        return new ComicLoader(getContext(), this);
    }

    @Override
    public SupportComicLoader createSupportLoader(Bundle args)
    {
        processArgument(args);
        return new SupportComicLoader(getContext(), this);
    }
}
