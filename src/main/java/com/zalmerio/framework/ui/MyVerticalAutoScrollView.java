/*
 * A ScrollView that, once started, moves its content up one pixel per tick on a worker thread and
 * jumps back to the top after it reaches the end. Scroll state is held in static fields, so all
 * instances share one isScrolled flag, one position and one loop counter. setScrolled(true) starts
 * a loop; the worker computes offsets and posts them to uiHandler, which applies them on the
 * thread that created the view. With setType(0), pressing a finger pauses the loop, and lifting it
 * resumes from the current scroll position.
 */
package com.zalmerio.framework.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyVerticalAutoScrollView extends ScrollView {

	/**
	 * Static, so all instances share it; a running worker leaves its loop at its next check after
	 * this turns false.
	 */
	private static boolean isScrolled = false;
	// 滚动到的索引位置
	private static int currentIndex = 0;
	private static int childHeight = 0;
	private static int scrollViewHeight = 0;
	// 每启动一个滚动线程加一；旧线程看到更新的值就结束，所以只有一个在滚动
	private static volatile int loopCount = 0;
	// Touch事件的坐标
	private double x, y;

	/**
	 * One pixel per tick, so at the default 100 ms, 500 px of overflow takes about 50 s to scroll
	 * through.
	 */
	private long duration = 100;// 子线程sleep的时间，通过该值来控制移动速度
	private long period = 1000;// 滚动到底之后重头开始的时间

	// type=0 UI控件的滑动和ScrollView的滑动事件的冲突问题
	private int type = -1;

	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// what -1 means reset to the top; any other message carries the target offset in arg1.
			if (msg.what == -1) {
				MyVerticalAutoScrollView.this.scrollTo(0, 0);
				MyVerticalAutoScrollView.this.smoothScrollTo(0, 0);
			} else {
				MyVerticalAutoScrollView.this.scrollTo(0, msg.arg1);
			}

		}
	};

	public MyVerticalAutoScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyVerticalAutoScrollView(Context context) {
		this(context, null);
	}

	public MyVerticalAutoScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			x = event.getX();
			y = event.getY();
			// Only type 0 pauses on touch; ACTION_UP then stores the position the finger left, so
			// the resumed loop continues from there.
			if (type == 0) {
				setScrolled(false);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			double moveY = event.getY() - y;
			double moveX = event.getX() - x;
			Log.d("test", "moveY = " + moveY + "  moveX = " + moveX);
			// A vertical drag of more than 20 px with less than 50 px sideways stops the parent
			// from intercepting the rest of the gesture.
			if ((moveY > 20 || moveY < -20) && (moveX < 50 && moveX > -50)) {
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (type == 0) {
				currentIndex = getScrollY();
				setScrolled(true);
			}
			break;

		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Log.d("test", "onInterceptTouchEvent");
		// Returning true sends every touch, including those aimed at children, to this view's own
		// onTouchEvent.
		return true;
	}

	public boolean isScrolled() {
		return isScrolled;
	}

	public void setScrolled(boolean _isScrolled) {
		// Only a change from false to true starts a thread, so repeated true calls do not start
		// extra loops; a thread started before it ends at its next check.
		if (isScrolled != _isScrolled) {
			isScrolled = _isScrolled;
			if (isScrolled) {
				autoScroll();
			}
		}
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public long getSpeed() {
		return duration;
	}

	public void setSpeed(long speed) {
		this.duration = speed;
	}

	public void setType(int type) {
		this.type = type;
	}

	private void autoScroll() {
		// Each start takes a new number; an older worker then sees loopCount differ, leaves its
		// loop and does not reset the view.
		final int loop = ++loopCount;
		new Thread(new Runnable() {
			public void run() {

				try {
					// The first step comes 3 s after the start; an interrupt only cuts this wait
					// short.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Sizes are read once per worker, so a later change in content height is not seen
				// until a new loop starts; the ScrollView must have a child by then.
				childHeight = getChildAt(0).getMeasuredHeight();
				scrollViewHeight = getHeight();
				while (isScrolled && loop == loopCount) {
					// End test: for a child 800 px tall in a 300 px view, the end is reached once
					// getScrollY() is 500 or more; the worker then waits period ms and sends the
					// reset.
					if (childHeight <= scrollViewHeight + getScrollY()) {
						try {
							Thread.sleep(period);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						currentIndex = 0;
						uiHandler.sendMessage(uiHandler.obtainMessage(-1, 0, 0));
						continue;
					}
					try {
						Thread.sleep(duration);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					currentIndex++;
					uiHandler.sendMessage(uiHandler.obtainMessage(1,
							currentIndex, 0));
				}
				// When the loop stops, the view returns to the top, unless a newer loop has taken
				// over.
				if (loop != loopCount) {
					return;
				}
				currentIndex = 0;
				uiHandler.sendMessage(uiHandler.obtainMessage(-1, 0, 0));
			}
		}).start();
	}

}
