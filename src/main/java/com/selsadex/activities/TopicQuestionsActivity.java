/*
 * Shows a topic's questions in three swipeable tabs, editors' choice, hottest and newest, each a
 * TopicQuestionsFragment built from the topic passed in the intent under KEY_TOPIC. Question and
 * answer selections from the fragments go to a QuestionManager and an AnswerManager. Every
 * activity result goes to both managers' process, and both managers are destroyed with the
 * activity.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.selsadex.cloud.loaders.QuestionLoaderWrapper;
import com.selsadex.fragments.TopicQuestionsFragment;
import com.selsadex.logistics.AnswerManager;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.QuestionManager;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.slidingtabslayout.SlidingTabLayout;

import java.util.ArrayList;

/**
 * Topic top questions view.
 */
public class TopicQuestionsActivity extends FragmentActivity
		implements
			LogisticsListeners.OnQuestionSelectedListener,
			LogisticsListeners.OnAnswerSelectedListener {
	
	/**
	 * Intent extra key for the ParcelableTopic; TopicActivity puts it and onCreate reads it.
	 */
	public static final String KEY_TOPIC = "TopicQuestionsActivity.Topic";
	
	private QuestionManager _manager;
	private AnswerManager _answerManager;
	
	private ParcelableTopic topic;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_questions);

        // Configure Action Bar
      	ActionBar bar = getActionBar();
      	if (bar != null) {
      		bar.setDisplayHomeAsUpEnabled(false);
      		bar.setDisplayUseLogoEnabled(false);
      		bar.setDisplayShowHomeEnabled(false);
        }

      	// Initialize Topic
      	Intent intent = getIntent();
      	
      	_manager = new QuestionManager(this);
      	_answerManager = new AnswerManager(this);
      	
      	// The topic is expected in the intent, since its title is read at once. It is assigned
      	// before PagerAdapter is built, and getItem passes it to each fragment.
      	topic = intent.getParcelableExtra(KEY_TOPIC);
      	setTitle(topic.getTitle());
      	
      	// Initialize Fragments
      	ArrayList<String> mTitles = new ArrayList<String>(3);      	
        // Title order fixes the tab order: indexes 0, 1 and 2 match editors' choice, hottest and
        // newest in PagerAdapter.getItem, and the array length is the page count.
        mTitles.add(getString(R.string.title_editors_choice_questions));
        mTitles.add(getString(R.string.title_hot_questions));
        mTitles.add(getString(R.string.title_newest_questions));
        
        PagerAdapter adapter = new PagerAdapter(
        		getSupportFragmentManager(), mTitles.toArray(new String[mTitles.size()]));

        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(adapter);

        
        // Find the sliding tab layout and configure it.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);

        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab gets the same indicator color, whatever its position.
                return getResources().getColor(R.color.background_color);
            }
        });

        // Assign the sliding tab layout with the view pager
        slidingTabLayout.setViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_topic_questions, menu);
        return true;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		_manager.destroy();
		_answerManager.destroy();
	}

	@Override
	public void onSelected(ParcelableQuestion qa, LogisticsListeners.OnQuestionUpdatedListener frag) {
		_manager.onSelected(qa, frag);		
	}

	@Override
	public void onSelected(ParcelableAnswer pa, LogisticsListeners.OnAnswerUpdatedListener frag) {
		// The stealth mode is set to UNKNOWN before each answer selection is passed on.
		_answerManager.setStealthMode(AnswerManager.UNKNOWN);
		_answerManager.onSelected(pa, frag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to both managers whatever its requestCode and resultCode; each
		// manager's process works on the data itself.
		_manager.process(data);
		_answerManager.process(data);
	}
	
	/**
	 * Keeps one fragment per tab in its fields, so repeated getItem calls for a position return
	 * the same instance.
	 */
	class PagerAdapter extends FragmentPagerAdapter {

		private final String[] titles;

		private TopicQuestionsFragment editorsChoice;
		private TopicQuestionsFragment hottest;
		private TopicQuestionsFragment newest;

	    public PagerAdapter(FragmentManager fm, String[] titles) {
	        super(fm);
	        this.titles = titles;
	    }

		@Override
		public Fragment getItem(int position) {
			TopicQuestionsFragment result = null;
			switch (position) {
			case(0): {
				if (editorsChoice == null) {
					editorsChoice = TopicQuestionsFragment.create(topic, QuestionLoaderWrapper.Order.EDITORS_CHOICE);
				}
				result = editorsChoice;
				break;
			}
			case(1): {
				if (hottest == null) {
					hottest = TopicQuestionsFragment.create(topic, QuestionLoaderWrapper.Order.HOTTEST);
				}
				result = hottest;
				break;
			}
			case(2): {
				if (newest == null) {
					newest = TopicQuestionsFragment.create(topic, QuestionLoaderWrapper.Order.NEWEST);
				}
				result = newest;
				break;
			}
			// Positions past 2 are logged and give null; getCount limits positions to the three
			// titles.
			default: {
				AiLog.e(this, "Position " + position + " not supported");
				break;
			}
			}
			return result;
		    
		}

		@Override
		public CharSequence getPageTitle(int position) {
		    // The title index equals the page position.
		    return titles[position];
		}

		@Override
		public int getCount() {
		    return titles.length;
		}

	}
}
