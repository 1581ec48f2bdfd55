/*
 * Adapter for question search results. getView asks the endless-scroll parent first, and only when
 * it returns null does it inflate or reuse a question_search_item row and fill it through
 * writeView. writeView highlights keyword matches in the question text, hides the reward label,
 * and shows follow and answer counts with localized suffixes. getOrigin reports the
 * search-fragment origin constant from LogisticsManager.
 */
package com.selsadex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.aihu.R;
import com.selsadex.logistics.LogisticsManager;
import com.selsadex.parcelable.ParcelableQuestion;

public class SearchQuestionAdapter extends BaseQuestionAdapter {

    public SearchQuestionAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the parent supplies a view it is returned unchanged; only a null result leads to a
        // data row being drawn here.
        View recycle = super.getView(position, convertView, parent);
        if(recycle == null) {
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.question_search_item, parent, false);
            }
            // A null item skips writeView, so the returned row keeps whatever it showed before.
            Object item = getItem(position);
            if(item != null) {
                ParcelableQuestion q = (ParcelableQuestion) item;
                if(convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.question_search_item, parent, false);
                }
                writeView(convertView, q);
            }
            return convertView;
        }
        else {
            return recycle;
        }
    }

    protected void writeView(View v, ParcelableQuestion q) {
        TextView reward = (TextView) v.findViewById(R.id.reward);
        TextView follow = (TextView) v.findViewById(R.id.follow_count);
        TextView answer = (TextView) v.findViewById(R.id.ans_count);
        TextView text = (TextView) v.findViewById(R.id.q_text);

        // The reward label is hidden here, yet its text and colour are still set below.
        reward.setVisibility(View.GONE);
        follow.setVisibility(View.VISIBLE);
        answer.setVisibility(View.VISIBLE);

        Resources res = CONTEXT.getResources();
        text.setText(process(q.getText()));
        // The reward label comes before the amount, while follow and answer counts put the number
        // first, e.g. 3 followed by the count_follow string.
        reward.setText(res.getString(R.string.count_reward) + q.getRewardAmount());
        follow.setText(q.getFollowCount() + res.getString(R.string.count_follow));
        answer.setText(q.getAnswerCount() + res.getString(R.string.count_ans));

        // Claimed and unclaimed rewards get different colours from resources.
        if(q.isClaimed()) {
            reward.setTextColor(res.getColor(R.color.question_reward_claimed));
        }
        else {
            reward.setTextColor(res.getColor(R.color.question_reward_not_claimed));
        }

    }

    @Override
    public int getOrigin() {
        return LogisticsManager.ORIGIN_SEARCH_Q_FRAG;
    }
}
