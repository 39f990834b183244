/*
 * PagerAdapter over a list of views built beforehand. Each page's view is its own key, so the
 * views are added to and removed from the pager but never created or dropped.
 */
package com.ixvalia.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 引导页: 每页一个已经生成好的 View。
 */
public class GuideViewPaperAdapter extends PagerAdapter {
	private List<View> pageViews;

	public GuideViewPaperAdapter(List<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pageViews.get(position));
		return pageViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; it stays in pageViews and is added again when the pager comes
		// back to that page.
		container.removeView((View) object);
	}
}
