/*
 * Builds a banner from an advert list. For each advert it creates an ImageView page, loaded
 * through MyImageViewHelper, and an indicator dot, kept in two parallel lists under the same
 * index. The adapter hands out those prebuilt pages, and a page-change listener moves the
 * highlighted dot. A main-thread Handler reposts playRunnable to advance the pages until stopPlay
 * removes it.
 */
package com.zalmerio.framework.ui.viewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalmerio.framework.R;
import com.zalmerio.framework.model.AdvertInfo;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.utils.MyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner: one picture page per advert, a row of indicator dots, and automatic paging. A page's
 * content description is "title,url" of its advert (blank without url); the click listener gets the page's ImageView.
 */
public class MyViewPagerHelper {
	private Handler handler = new Handler(Looper.getMainLooper());
	private List<ImageView> pageViews = new ArrayList<ImageView>();
	private List<ImageView> dotViews = new ArrayList<ImageView>();
	private ViewPager viewPager;
	private int interval;

	private Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			// Wraps to the first page: with 3 pages, page 2 is followed by 0.
			viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pageViews.size());
			// Reposting itself keeps the cycle going; only removal through stopPlay ends it.
			handler.postDelayed(this, interval);
		}
	};

	/** intervalSeconds: time each page stays before the next one comes. */
	public void init(Context context, ViewPager viewPager, ViewGroup indicatorGroup,
			List<AdvertInfo> advertList, int intervalSeconds, View.OnClickListener listener) {
		this.viewPager = viewPager;
		// Seconds to milliseconds for postDelayed: 5 gives 5000.
		this.interval = intervalSeconds * 1000;
		// 8 dp in pixels: at density 2.0 a dot is 16 px with 8 px of margin on either side.
		int dotSize = (int) (8 * context.getResources().getDisplayMetrics().density);

		indicatorGroup.removeAllViews();
		for (AdvertInfo advert : advertList) {
			ImageView page = new ImageView(context);
			page.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// an advert without a link (the built-in ones) gets a blank description: nothing opens
			page.setContentDescription(MyUtils.isBlank(advert.getUrl()) ? "" : advert.getTitle() + ","
					+ advert.getUrl());
			page.setOnClickListener(listener);
			// Each page's picture follows MyImageViewHelper's rules: shown at once from cache, or
			// later once downloaded.
			MyImageViewHelper.showNetImage(context, page, advert.getImageUrl(), advert.getCacheFile());
			pageViews.add(page);

			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
			params.setMargins(dotSize / 2, 0, dotSize / 2, 0);
			indicatorGroup.addView(dot, params);
			dotViews.add(dot);
		}

		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The prebuilt page itself serves as the key object, which is why isViewFromObject
				// compares identity.
				container.addView(pageViews.get(position));
				return pageViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		// ViewPager does not call onPageSelected for the initial page, so the first dot is
		// highlighted here.
		showDot(0);

		// A single page has nothing to move to, and with no pages the modulo in playRunnable would
		// divide by zero.
		if (pageViews.size() > 1) {
			handler.postDelayed(playRunnable, interval);
		}
	}

	public void stopPlay() {
		handler.removeCallbacks(playRunnable);
	}

	private void showDot(int position) {
		for (int i = 0; i < dotViews.size(); i++) {
			dotViews.get(i).setBackgroundResource(
					i == position ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
		}
	}
}
