package com.selsadex.tools.slidingtabslayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs over a ViewPager, one per page, titled by PagerAdapter.getPageTitle. Tapping a
 * tab shows its page, and a bar under the tabs follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/** Gives the colour of the bar under the tab at a position. */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private final TabStrip _strip;
	private ViewPager _pager;
	private boolean _distributeEvenly;
	private int _tabLayoutId;
	private int _tabTextViewId;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		_strip = new TabStrip(context);
		addView(_strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/** Each tab gets an equal share of the width. */
	public void setDistributeEvenly(boolean distributeEvenly) {
		_distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		_strip.colorizer = colorizer;
		_strip.invalidate();
	}

	/** Tabs are inflated from layoutResId, with the title put in its TextView textViewId. */
	public void setCustomTabView(int layoutResId, int textViewId) {
		_tabLayoutId = layoutResId;
		_tabTextViewId = textViewId;
	}

	public void setViewPager(ViewPager pager) {
		_strip.removeAllViews();
		_pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				_strip.select(position, offset);
				View tab = _strip.getChildAt(position);
				if (tab != null) {
					smoothScrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
				}
			}

			@Override
			public void onPageSelected(int position) {
				_strip.select(position, 0);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		_strip.select(pager.getCurrentItem(), 0);
	}

	/** The tab view at a position, or null while there is none. */
	public View getTabView(int position) {
		return _strip.getChildAt(position);
	}

	private void addTab(final int position, CharSequence title) {
		View tab;
		TextView titleView;
		if (_tabLayoutId != 0) {
			tab = LayoutInflater.from(getContext()).inflate(_tabLayoutId, _strip, false);
			titleView = (TextView) tab.findViewById(_tabTextViewId);
		} else {
			titleView = new TextView(getContext());
			titleView.setGravity(Gravity.CENTER);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			int padding = dp(12);
			titleView.setPadding(padding, padding, padding, padding);
			tab = titleView;
		}
		titleView.setText(title);
		if (_distributeEvenly) {
			tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_pager.setCurrentItem(position);
			}
		});
		_strip.addView(tab);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/** The row of tabs; draws the bar under the selected tab, moving with the pager's offset. */
	private final class TabStrip extends LinearLayout {
		TabColorizer colorizer;
		private final Paint _paint = new Paint();
		private int _position;
		private float _offset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		void select(int position, float offset) {
			_position = position;
			_offset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View tab = getChildAt(_position);
			if (tab == null) {
				return;
			}
			float left = tab.getLeft();
			float right = tab.getRight();
			View next = getChildAt(_position + 1);
			if (next != null && _offset > 0) {
				left += _offset * (next.getLeft() - left);
				right += _offset * (next.getRight() - right);
			}
			_paint.setColor(colorizer.getIndicatorColor(_position));
			canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), _paint);
		}
	}
}
