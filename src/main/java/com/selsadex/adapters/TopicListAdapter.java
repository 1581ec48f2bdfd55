/*
 * Adapter for topic lists built from topic_search_item rows. writeView fills the title and
 * description with bold, underlined keyword highlighting and loads a thumbnail through the app's
 * Volley image loader. getView first lets the endless-scroll parent supply a view and draws a
 * topic row only when that returns null; subclasses change the row contents by overriding
 * writeView.
 */
package com.selsadex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.aihu.R;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.RoundedImageView;

public class TopicListAdapter extends BaseKeywordAdapter<ParcelableTopic> {

    public TopicListAdapter(Context context) {
        super(context);
        setHtmlTags("<b><u>", "</u></b>");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View recycle = super.getView(position, convertView, parent);
        if(recycle == null) {
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.topic_search_item, parent, false);
            }
            Object item = getItem(position);
            if(item != null) {
                // The three child views are looked up on every bind and passed in, so overrides of
                // writeView need not know the layout ids.
                writeView(
                        (ParcelableTopic) item,
                        (TextView) convertView.findViewById(R.id.topic_name),
                        (TextView) convertView.findViewById(R.id.topic_desc),
                        (RoundedImageView) convertView.findViewById(R.id.image_topic));
            }
            return convertView;
        }
        else {
            return recycle;
        }

    }
    protected void writeView(ParcelableTopic topic, TextView name, TextView desc, RoundedImageView pic) {
        name.setText(process(topic.getTitle()));
        desc.setText(process(topic.getDescription()));

        // Default and error images are both gray, so a thumbnail that is still loading or fails to
        // load shows the same placeholder.
        pic.setDefaultImageResId(R.mipmap.gray);
        pic.setErrorImageResId(R.mipmap.gray);
        pic.setImageUrl(topic.getThumbnailUrl(), AiApp.getVolley().getImageLoader());
    }

}
