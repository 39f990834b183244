/*
 * Detects a pull-down by comparing the finger's down and up positions while the header row is on
 * screen, and a load-more request when scrolling comes to rest with the footer row visible. Each
 * trigger sets its busy flag, shows its bar and calls its listener. The flags block repeats until
 * the matching complete method clears them and hides the bar again. Both listeners are optional,
 * and nothing fires while one is unset.
 */
package com.zalmerio.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.framework.R;

/**
 * ListView with pull-down refresh and load-more at the end. It always has one header row (the
 * refresh bar, empty unless refreshing), so list position 0 is that header. Pulling down at the top
 * fires the refresh listener; stopping a scroll at the last row fires the load-more listener. Each
 * stays busy (fires no more) until onRefreshComplete / onLoadMoreComplete.
 */
public class MyPullRefreshListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Raw pixels between the down and up points, not scaled by screen density.
	 */
	private static final int PULL_DISTANCE = 120;

	private OnRefreshListener refreshListener = null;
	private OnLoadMoreListener loadMoreListener = null;
	private TextView headerText;
	private TextView footerText;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	/**
	 * -1 means the current gesture did not start with the header row visible, so it cannot trigger
	 * a refresh.
	 */
	private float downY = -1;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public MyPullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bars are added here, before any adapter is set, and stay for the view's life; hiding
		// only their text keeps the header at position 0 and the footer last.
		headerText = addBar(context, R.string.list_refreshing, true);
		footerText = addBar(context, R.string.list_loading_more, false);
		setOnScrollListener(this);
	}

	// a header or footer row whose text is gone (the row then has no height) while idle
	private TextView addBar(Context context, int textId, boolean header) {
		LinearLayout bar = new LinearLayout(context);
		TextView text = new TextView(context);
		text.setText(textId);
		text.setPadding(0, 20, 0, 20);
		text.setGravity(android.view.Gravity.CENTER);
		text.setVisibility(View.GONE);
		bar.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		if (header) {
			// Passing false for isSelectable keeps the bar from being selected or clicked like a
			// data row.
			addHeaderView(bar, null, false);
		} else {
			addFooterView(bar, null, false);
		}
		return text;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerText.setVisibility(View.GONE);
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		footerText.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Only downward movement counts, since getY grows downward: a 150 px pull passes,
			// while an upward swipe gives a negative difference.
			if (downY >= 0 && ev.getY() - downY > PULL_DISTANCE && refreshListener != null && !refreshing) {
				refreshing = true;
				headerText.setVisibility(View.VISIBLE);
				refreshListener.onRefresh();
			}
			downY = -1;
		}
		// The event always goes on to ListView, so the pull check never blocks normal scrolling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes header and footer, so with 10 data rows the footer is position 11, and
		// only having it in view fires load-more.
		if (scrollState == SCROLL_STATE_IDLE && loadMoreListener != null && !loadingMore
				&& getLastVisiblePosition() == getCount() - 1) {
			loadingMore = true;
			footerText.setVisibility(View.VISIBLE);
			loadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
