/*
 * Shows a six-page swipeable intro with a row of dot indicators, then opens MainActivity.
 * initWidget inflates the pages and creates one 20×20 dot per page in the viewGroup container,
 * highlighting the first. It then gives the pages to a ViewPager adapter. A page-change listener
 * moves the highlight when a page is selected. Once scrolling reports the last page, it starts
 * MainActivity and finishes this activity.
 */
package com.dalvono.tsxt_parent.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvalia.common.adapter.GuideViewPaperAdapter;
import com.dalvono.tsxt_parent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用启动引导。
 */
public class GuidePageActivity extends Activity {

	private ViewPager viewPaper;

	private List<View> pageViews;

	private ImageView[] imageViews;

	private ViewGroup group;

	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWidget();
	}

	@SuppressLint("InflateParams")
	private void initWidget() {
		LayoutInflater layoutInflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		pageViews.add(layoutInflater.inflate(R.layout.guide_item01, null));
		pageViews.add(layoutInflater.inflate(R.layout.guide_item02, null));
		pageViews.add(layoutInflater.inflate(R.layout.guide_item03, null));
		pageViews.add(layoutInflater.inflate(R.layout.guide_item04, null));
		pageViews.add(layoutInflater.inflate(R.layout.guide_item05, null));
		pageViews.add(layoutInflater.inflate(R.layout.guide_item06, null));

		// One dot per page, so the array length equals the page count (6).
		imageViews = new ImageView[pageViews.size()];
		// The layout must be set before findViewById, or the lookups below would find nothing.
		setContentView(R.layout.guide_activity);
		group = (ViewGroup) findViewById(R.id.viewGroup);
		viewPaper = (ViewPager) findViewById(R.id.guidePages);
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(this);
			// Layout params take raw pixels, so each dot is 20 by 20 pixels with 20 pixels of side
			// padding.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			imageView.setPadding(20, 0, 20, 0);
			imageViews[i] = imageView;
			// The pager opens on page 0, so only the first dot starts focused.
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator);
			}
			group.addView(imageViews[i]);
		}
		viewPaper.setAdapter(new GuideViewPaperAdapter(pageViews));
		viewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < imageViews.length; i++) {
					// The selected dot is focused and every other dot is reset. For example,
					// position 2 focuses index 2 and leaves 0, 1, 3, 4 and 5 plain.
					imageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);
					if (position != i) {
						imageViews[i].setBackgroundResource(R.drawable.page_indicator);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				// 到达最后一页时进入主界面
				if (position == imageViews.length-1) {
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					// Finishing removes the guide from the back stack, so Back does not return to
					// it.
					finish();
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
