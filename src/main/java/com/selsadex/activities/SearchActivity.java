/*
 * Search screen with three swipeable tabs for questions, topics and users, drawn with a sliding
 * tab strip. It serves as the selection listener for the fragments inside it. Topic and user picks
 * are forwarded to a TopicManager and a UserManager, which are created in onCreate and destroyed
 * in onDestroy. Every activity result is passed to the topic manager.
 */
package com.selsadex.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.selsadex.fragments.SearchFragment;
import com.selsadex.fragments.SearchQuestionFragment;
import com.selsadex.fragments.SearchTopicFragment;
import com.selsadex.fragments.SearchUserFragment;
import com.selsadex.logistics.LogisticsListeners;
import com.selsadex.logistics.TopicManager;
import com.selsadex.logistics.UserManager;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.parcelable.ParcelableUser;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.slidingtabslayout.SlidingTabLayout;

public class SearchActivity extends AskActivity
		implements SearchQuestionFragment.OnInteractionListener, LogisticsListeners.OnUserSelectedListener,
		LogisticsListeners.OnTopicSelectedListener {

  private UserManager _um;
  private TopicManager _tm;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _tm = new TopicManager(this);
    _um = new UserManager(this);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    _tm.destroy();
    _um.destroy();
  }

  @Override
  protected void initFragment() {
    // The array length sets getCount, so there are three pages. The title order must match the
    // fragment order in getItem: 0 questions, 1 topics, 2 users.
    String [] titles = new String[3];
    Resources res = getResources();
    titles[0] = res.getString(R.string.question);
    titles[1] = res.getString(R.string.topic);
    titles[2] = res.getString(R.string.user);
    PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), titles);
    ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
    pager.setAdapter(adapter);
    SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
    slidingTabLayout.setDistributeEvenly(true);
    // Every tab returns the same indicator color, whatever its position.
    slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
      @Override
      public int getIndicatorColor(int position) {
        return SearchActivity.this.getResources().getColor(R.color.background_color);
      }
    });
    slidingTabLayout.setViewPager(pager);
  }
  
  @Override
  protected int getLayoutId() {
    return R.layout.activity_search;
  }

  /**
   * The adapter keeps each fragment it creates in a field, so repeated getItem calls for a
   * position return the same instance. Being static, it holds no reference to the activity.
   */
  private static final class PagerAdapter extends FragmentPagerAdapter{
    private final String [] _titles;
    public PagerAdapter(FragmentManager fm, String [] tabTitles) {
      super(fm);
      _titles = tabTitles;
    }

    private SearchQuestionFragment qf;
    private SearchTopicFragment tf;
    private SearchUserFragment uf;
    
    @Override
    public Fragment getItem(int position) {
      SearchFragment fragment;
      switch (position) {
        case 0:
          if (qf == null) { qf = new SearchQuestionFragment(); }
          fragment = qf; break;
        case 1: if (tf == null) {tf = new SearchTopicFragment(); }
          fragment = tf; break;
        case 2: if (uf == null) { uf = new SearchUserFragment(); }
          fragment = uf; break;
        default:
          // getCount limits positions to 0–2, so this branch only logs and returns null for an
          // out-of-range position.
          AiLog.e(this, "Position " + position + " not supported");
          fragment = null;
          break;
      }
      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return _titles[position];
    }

    @Override
    public int getCount() {
      return _titles.length;
    }
  }

  @Override
  public void onSelected(ParcelableUser pu, LogisticsListeners.OnUserUpdatedListener frag) {
    _um.onSelected(pu, frag);
  }

  @Override
  public void onSelected(ParcelableTopic topic, LogisticsListeners.OnTopicUpdatedListener frag) {
    _tm.onSelected(topic, frag);
  }

  /**
   * A long press on a topic takes the same path as a tap.
   */
  @Override
  public void onLongPressed(ParcelableTopic pt, LogisticsListeners.OnTopicUpdatedListener frag) {
    _tm.onSelected(pt, frag);
  }

  @Override
  protected void onActivityResult(int requesCode, int resultCode, Intent data) {
    // Data is passed on whatever the request or result code.
    _tm.process(data);
  }
  
}
