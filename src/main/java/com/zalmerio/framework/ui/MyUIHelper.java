/*
 * Static helpers that act on the views and services passed to each call and keep no state of their
 * own. The progress overlay and slide menu helpers look views up by fixed ids, so the activity or
 * root view must contain progress, progress_text, left_menu and mask. The notification, popup and
 * activity-start helpers wrap the platform APIs with the options this app uses, and activity
 * starts report a missing handler as a toast.
 */
package com.zalmerio.framework.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerio.framework.R;
import com.zalmerio.framework.base.MyExceptionHelper;

/**
 * UI helpers shared by the screens: progress overlay, toasts, error texts, notifications, the
 * left slide menu, popup windows, the soft keyboard and starting other activities.
 */
public class MyUIHelper {

	/** Shows the activity's progress overlay (it blocks touches) with text in the given colour. */
	public static void showProgressView(Activity activity, String text, int color) {
		TextView textView = (TextView) activity.findViewById(R.id.progress_text);
		textView.setText(text);
		textView.setTextColor(color);
		activity.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	public static void hideProgressView(Activity activity) {
		activity.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** Shows the text for a task's Result code: 5 no data, 6 failure, others unknown error. */
	public static void showErrMsg(Context context, int errCode) {
		String text;
		if (errCode == 5) {
			text = context.getString(R.string.errmsg_no_data);
		} else if (errCode == 6) {
			text = context.getString(R.string.errmsg_failure);
		} else {
			// Any other code shows the generic text with the code appended, e.g. 3 gives the
			// unknown-error text followed by (3).
			text = context.getString(R.string.errmsg_unknown) + "(" + errCode + ")";
		}
		showShortToast(context, text);
	}

	/**
	 * Posts notification notifyID; tapping it starts intent, or the app's launcher activity when
	 * intent is null. defaults are Notification.DEFAULT_* flags (0 = silent).
	 */
	public static void showNotification(int notifyID, Context context, int icon, String ticker,
			String title, String content, Intent intent, int defaults) {
		if (intent == null) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		// notifyID doubles as the request code, so each notification keeps its own PendingIntent,
		// and FLAG_UPDATE_CURRENT replaces only that one's extras when the same id is posted
		// again.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon)
				.setTicker(ticker).setContentTitle(title).setContentText(content)
				.setContentIntent(pendingIntent).setDefaults(defaults).setAutoCancel(true)
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
				notifyID, notification);
	}

	/** Slides the left menu in over the page and lets a tap on the mask close it. */
	public static void showLeftSlideMenu(View rootView, View.OnClickListener listener) {
		View menu = rootView.findViewById(R.id.left_menu);
		View mask = rootView.findViewById(R.id.mask);
		// The mask becomes visible and clickable together with the menu; what a tap on it does is
		// up to listener.
		mask.setOnClickListener(listener);
		mask.setVisibility(View.VISIBLE);
		menu.setVisibility(View.VISIBLE);
		// Moves from one full menu width left of its place to its place, along x only, over 300
		// ms.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(300);
		menu.startAnimation(animation);
	}

	public static void hideLeftSlideMenu(View rootView) {
		rootView.findViewById(R.id.left_menu).setVisibility(View.GONE);
		rootView.findViewById(R.id.mask).setVisibility(View.GONE);
	}

	/** Makes the left slide menu four fifths of the screen wide. */
	public static void resizeLayout(View rootView, Resources resources) {
		View menu = rootView.findViewById(R.id.left_menu);
		ViewGroup.LayoutParams params = menu.getLayoutParams();
		// Multiplying before dividing keeps precision: 1083 px gives 866 here, where dividing
		// first would give 864.
		params.width = resources.getDisplayMetrics().widthPixels * 4 / 5;
		menu.setLayoutParams(params);
	}

	/**
	 * Shows contentView below anchorView. Touches outside reach touchListener (as ACTION_OUTSIDE)
	 * without closing the window; the caller closes it with closePopupWindow.
	 */
	public static PopupWindow showPopupWindow(View contentView, View anchorView, int xoff, int yoff,
			View.OnTouchListener touchListener, PopupWindow.OnDismissListener dismissListener) {
		PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// ColorDrawable(0) is fully transparent, so only contentView is visible.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		// touchListener sees touch events before the window's own handling, and returning true
		// from it consumes them.
		popupWindow.setTouchInterceptor(touchListener);
		popupWindow.setOnDismissListener(dismissListener);
		// xoff and yoff shift the window from the anchor's bottom-left corner.
		popupWindow.showAsDropDown(anchorView, xoff, yoff);
		return popupWindow;
	}

	public static void closePopupWindow(PopupWindow popupWindow) {
		popupWindow.dismiss();
	}

	/**
	 * The decor view's token belongs to the whole window, so the keyboard is hidden whichever view
	 * has focus.
	 */
	public static void hideKeyBoard(Activity activity) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/** Starts intent; when no app can handle it, says so instead of crashing. */
	public static void startActivitySafely(Activity activity, Intent intent) {
		// request code -1 is a plain start, with no result
		startActivitySafelyForResult(activity, intent, -1);
	}

	public static void startActivitySafelyForResult(Activity activity, Intent intent, int requestCode) {
		try {
			// Only ActivityNotFoundException is caught; any other failure still propagates.
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			MyExceptionHelper.printStackTrace(e);
			showShortToast(activity, activity.getString(R.string.errmsg_no_app));
		}
	}

	/** Sends the app to the background instead of finishing the activity. */
	public static void quitToBackground(Activity activity) {
		// Passing true lets this work from any activity in the task, not only its root.
		activity.moveTaskToBack(true);
	}
}
