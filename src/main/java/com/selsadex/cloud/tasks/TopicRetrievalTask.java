/*
 * Fetches every topic title from the cloud "Topic" class with a CQL query and delivers the list of
 * titles to a listener.
 */
package com.selsadex.cloud.tasks;

import android.os.AsyncTask;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudSignals;
import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

import java.util.ArrayList;
import java.util.List;

public final class TopicRetrievalTask extends AsyncTask<Void, Void, List<String>> {

    CloudEventListeners.OnNamesRetrievedListener _lis;

    public TopicRetrievalTask(CloudEventListeners.OnNamesRetrievedListener lis) {
        // The listener is checked here because onPostExecute calls it without a check.
        if (lis == null) throw new IllegalArgumentException("Listener must be present.");

        _lis = lis;
    }

    @Override
    protected List<String> doInBackground(Void... voids) {
        List<String> list;
        try {
            final AVCloudQueryResult result = AVQuery.doCloudQuery("select title from Topic");
            final List<AVObject> objs = (List<AVObject>) result.getResults();
            list = new ArrayList<>(objs.size());
            for (AVObject o : objs) {
                list.add(o.getString("title"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            list = null;
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<String> strings) {
        super.onPostExecute(strings);
        _lis.onRetrieved(strings == null ? CloudSignals.FAILURE : CloudSignals.OK, strings);
    }
}
