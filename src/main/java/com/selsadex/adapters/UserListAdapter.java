/*
 * Adapter for user lists built from row_user rows. When the endless-scroll parent supplies no
 * view, getView binds a ParcelableUser into the name, description, avatar, follower-count and
 * like-count views. Anonymous users get a fixed localized name, an empty description, hidden
 * counts and no avatar URL. Other users get keyword-highlighted text and counts shortened by
 * NumberAbbreviator. Strings come from the context's resources through the private getString
 * helper.
 */
package com.selsadex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.AiApp;
import com.selsadex.aihu.R;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.NumberAbbreviator;
import com.selsadex.tools.RoundedImageView;

public class UserListAdapter extends BaseKeywordAdapter<ParcelableUser> {

    public UserListAdapter(Context context) {
        super(context);
        setHtmlTags("<b><u>", "</u></b>");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View recycle = super.getView(position, convertView, parent);
        if(recycle == null) {
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_user, parent, false);
            }
            Object item = getItem(position);

            ParcelableUser userItem = null;
            if(item != null) {
                userItem = (ParcelableUser) item;
            }
            // A null item is logged and the row is returned without rebinding, so it may still
            // show an earlier user's data.
            if(userItem == null) {
                AiLog.e(this, "getView() item not found");
                return convertView;
            }

            TextView name = (TextView) convertView.findViewById(R.id.userRowUsernameTextView);
            RoundedImageView pic = (RoundedImageView) convertView.findViewById(R.id.userRowProfilePicImageView);
            TextView desc = (TextView) convertView.findViewById(R.id.userRowUserDescriptionTextView);
            TextView followCount = (TextView) convertView.findViewById(R.id.userRowFollowCountTextView);
            TextView likeCount = (TextView) convertView.findViewById(R.id.userRowLikeCountTextView);

            // Placeholders are set before the branch, so anonymous and named rows both fall back
            // to the default avatar.
            pic.setDefaultImageResId(R.mipmap.default_avatar);
            pic.setErrorImageResId(R.mipmap.default_avatar);

            // Set up content
            if(userItem.isAnonymous()) {
                name.setText(getString(R.string.anonymous_user));
                desc.setText("");
                // The zero counts are written even though both views are hidden just below.
                followCount.setText("0" + getString(R.string.count_follow));
                likeCount.setText("0" + getString(R.string.count_like));
                followCount.setVisibility(View.GONE);
                likeCount.setVisibility(View.GONE);
                // Passing null instead of the user's thumbnail URL means no picture is requested
                // for anonymous users.
                pic.setImageUrl(null, AiApp.getVolley().getImageLoader());
            }
            else {
                name.setText(process(userItem.getFullName()));
                desc.setText(process(userItem.getShortDescription()));
                // The count is abbreviated first and the localized suffix is appended after it.
                followCount.setText(NumberAbbreviator.format(userItem.getFollowerCount()) + getString(R.string.count_follow));
                likeCount.setText(NumberAbbreviator.format(userItem.getLikeCount()) + getString(R.string.count_like));
                // Visibility is reset to VISIBLE because a recycled row may have been hidden by
                // the anonymous branch.
                followCount.setVisibility(View.VISIBLE);
                likeCount.setVisibility(View.VISIBLE);
                pic.setImageUrl(userItem.getThumbnailUrl(), AiApp.getVolley().getImageLoader());
            }
            return convertView;
        }
        else {
            return recycle;
        }

    }

    private String getString(int resId) {
        return CONTEXT.getResources().getString(resId);
    }
}
