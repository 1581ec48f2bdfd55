/*
 * Renders topic rows like the parent topic list, but appends a localized "already added" note to
 * the title of any topic found in the list given to setAdded.
 */
package com.selsadex.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.aihu.R;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.RoundedImageView;

import java.util.List;

public class AddTopicAdapter extends TopicListAdapter {

    public AddTopicAdapter(Context context) {
        super(context);
    }
    private List<ParcelableTopic> _added;

    public void setAdded(List<ParcelableTopic> alreadyAdded) {
        _added = alreadyAdded;
    }
    @Override
    protected void writeView(ParcelableTopic topic, TextView name, TextView desc, RoundedImageView pic) {
        CharSequence topicName = process(topic.getTitle());
        // Membership is tested with List.contains, so it follows ParcelableTopic's equals;
        // setAdded has to be called before rows are drawn.
        if(_added.contains(topic)) {
            // TextUtils.concat keeps the highlight spans produced by process(), which plain String
            // concatenation would drop.
            topicName = TextUtils.concat(topicName, " (" + CONTEXT.getResources().getString(R.string.already_added) + ")");
        }
        name.setText(topicName);
        desc.setText(process(topic.getDescription()));

        pic.setDefaultImageResId(R.mipmap.gray);
        pic.setErrorImageResId(R.mipmap.gray);
        pic.setImageUrl(topic.getThumbnailUrl(), AiApp.getVolley().getImageLoader());
    }

}
