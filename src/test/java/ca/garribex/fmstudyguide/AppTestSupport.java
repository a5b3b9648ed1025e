package ca.garribex.fmstudyguide;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: starting the app as a user would, and driving it. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Accepts the terms through the app's own settings store, so the next start shows the logo. */
	static void acceptTerms() {
		new SettingsStore(RuntimeEnvironment.getApplication(), "settings").setEnabled(true);
	}

	/** Starts (or restarts) MainActivity, which reloads AppData from the assets and save files. */
	static MainActivity start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(1000);
		return controller.get();
	}

	/** Starts the app with the terms already accepted and the menu shown by the logo screen. */
	static MainActivity startAccepted() {
		acceptTerms();
		return start();
	}

	/** Lets the main looper run for the given time, so posted tasks and animations finish. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static Fragment currentFragment(MainActivity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.fragment_frame);
	}

	/** Clicks a view, then lets the app settle. */
	static void click(View view) {
		view.performClick();
		idle(1000);
	}

	static void click(MainActivity activity, int viewId) {
		click(activity.findViewById(viewId));
	}

	/** The first view under root that shows the given text, or null. */
	static TextView findText(View root, String text) {
		if ((root instanceof TextView) && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the button of the main menu (or its resources submenu) that shows the given label. */
	static void clickMenu(MainActivity activity, int labelId) {
		String label = activity.getString(labelId);
		TextView button = findText(activity.findViewById(R.id.view_menu), label);
		if (button == null) {
			button = findText(activity.findViewById(R.id.view_resources_submenu), label);
		}
		if (button == null) {
			throw new AssertionError("No menu button " + label);
		}
		click(button);
	}

	/** The list of the current screen. */
	static ListView list(MainActivity activity) {
		return (ListView) currentFragment(activity).getView().findViewById(R.id.listview);
	}

	/** The shown row of the current screen's list that holds the given text. */
	static View row(MainActivity activity, String text) {
		ListView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + text);
	}

	/**
	 * A finger on a row, sent to the list as the touch system would: a tap near its left edge, or a
	 * swipe to the left from its right edge, which opens the row's menu.
	 */
	static void touchRow(MainActivity activity, View row, boolean swipe) {
		ListView list = list(activity);
		float x = swipe ? list.getWidth() - 10f : 20f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(50);
		if (swipe) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
			idle(50);
			x = 10f;
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y, 0));
			idle(50);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x, y, 0));
		idle(1000);
	}

	/** Follows a link in a page as the WebView would, through its client. */
	static void followLink(WebView webView, String url) {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		idle(1000);
	}
}
