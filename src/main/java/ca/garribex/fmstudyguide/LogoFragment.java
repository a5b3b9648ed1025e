/*
 * Shows the logo layout and, 50 ms after the view is created, asks the main activity to animate
 * its menu in and make it unclickable, unless the fragment was hidden first. onPause cancels the
 * pending task, and onShow makes the menu clickable again.
 */
package ca.garribex.fmstudyguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// ============================================================================
public class LogoFragment extends BaseFragment
{
// Constructors
	public LogoFragment() {
		super();
	}

// Constants
	private final Runnable hideLogoTask = new Runnable()
	{
		@Override
		public void run() {
			showMainMenu();
		}
	};

// Fields
	private boolean visible = true;

// Methods
	private void showMainMenu()
	{
		if (visible)
		{
			MainActivity activity = getMainActivity();

			if (activity != null)
			{
				activity.animateMenu(true);
				activity.setMenuClickable(false);
			}
		}
	}

// Overrides
	@Override
	public boolean handleBackPressed() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state)
	{
		View view = inflater.inflate(R.layout.fragment_logo, parent, false);
		// Reset here so that a recreated view runs the task again after an earlier onHide cleared
		// the flag.
		visible = true;

		if (view != null) {
			view.postDelayed(hideLogoTask, 50);
		}

		return view;
	}

	@Override
	public void initialize(Bundle args
	) {
		;
	}

	@Override
	public void onPause()
	{
		View view = getView();

		if (view != null) {
			view.removeCallbacks(hideLogoTask);
		}

		super.onPause();
	}

	@Override
	public void onShow()
	{
		super.onShow();

		MainActivity activity = getMainActivity();

		if (activity != null) {
			activity.setMenuClickable(true);
		}
	}

	@Override
	public void onHide()
	{
		super.onHide();
		// Clearing the flag turns a still-pending hideLogoTask into a no-op.
		visible = false;
	}
}
// ============================================================================
