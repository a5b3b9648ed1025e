/*
 * Hosts the app's screens as one reused fragment instance per class, swapping them into a single
 * frame, and runs a drop-down menu, a sliding resources submenu and a fullscreen overlay for the
 * terms and about web pages. onCreate must run first: it fills the fragment map, looks up every
 * widget, hides the menus and then shows either the terms or the logo screen. Menu buttons call
 * showFragment and then animateMenu(false), so the new screen is committed while the menu slides
 * shut. The fields currentFragment, menuOpen, resourcesOpen and the three animators are shared by
 * the click handlers, the back handler and the animation listeners.
 */
package ca.garribex.fmstudyguide;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Formatter;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

	/**
	 * Filled once in onCreate; showFragment only looks classes up here, so a class missing from
	 * the map is ignored without error.
	 */
	private HashMap<Class, BaseFragment> fragmentMap = null;
	/**
	 * The fragment last added to the frame; it receives the menu's onHide/onShow calls, refresh
	 * requests and the overlay's child views.
	 */
	private BaseFragment currentFragment = null;

	private ViewGroup rootLayout = null;
	private View menuBar = null;
	private ImageButton menuButton = null;
	private Button optionButton = null;
	private View menuBackground = null;
	private View menuView = null;
	private View resourcesSubmenu = null;
	private View overlayView = null;
	private ViewGroup overlayContents = null;
	private View termsView = null;
	private View aboutView = null;

	/**
	 * False until animateMenu has moved the menu to its closed position once; onCreate sets it
	 * back to false.
	 */
	private boolean menuPositionSet = false;
	/**
	 * Checked by the menu button and menu background handlers; set by showFragment and
	 * setMenuButtonVisible.
	 */
	private boolean menuClickable = true;
	/**
	 * These start true, but onCreate sets both to false before anything reads them.
	 */
	private boolean menuOpen = true;
	private boolean resourcesOpen = true;
	/**
	 * Pixel width read from the layout in onCreate before the width is set to 0; the submenu
	 * animates between 0 and this value.
	 */
	private int submenuFullWidth = 0;

	/**
	 * Kept in fields so that a new animation can cancel the one still running.
	 */
	private ObjectAnimator menuAlphaAnimator = null;
	private ObjectAnimator menuSlideAnimator = null;
	private ValueAnimator submenuAnimator = null;

	/**
	 * Each web page is loaded at most once per activity, then reused on later displays.
	 */
	private boolean termsLoaded = false;
	private boolean aboutLoaded = false;


	/**
	 * Loads the terms page into its WebView on the first successful read, then shows the terms
	 * screen in the overlay.
	 */
	private void showTerms() {
		if ((termsView != null) && !termsLoaded) {
			WebView webView = AppUtils.castTo(termsView.findViewById(R.id.webview_terms), WebView.class);
			if (webView != null) {
				String htmlText = AppUtils.readAssetText(this, "terms_conditions.html");
				if (htmlText != null) {
					StringBuilder builder = new StringBuilder();
					Formatter formatter = new Formatter(builder);
					// The asset text is used as a java.util.Formatter pattern with the single
					// argument "none", so a literal percent sign in the HTML has to be written as
					// %%.
					formatter.format(htmlText, "none");
					// The asset base URL lets relative links and images in the page resolve to
					// files in the app's assets.
					webView.loadDataWithBaseURL("file:///android_asset/", formatter.toString(), "text/html", "UTF-8", null);
					// Set only after a successful load, so if the asset can't be read the next
					// call tries again.
					termsLoaded = true;
				}
			}
		}
		// Runs even when nothing was loaded, so the overlay still opens.
		showFullscreenOverlayView(termsView);
	}


	/**
	 * Swaps the shown fragment for the instance mapped to fragmentClass. An unknown class does
	 * nothing; the current fragment is re-initialized with the new arguments; an instance that is
	 * added or being removed but not current is left alone.
	 */
	public void showFragment(Class fragmentClass, Bundle arguments) {
		BaseFragment fragment = ((fragmentMap != null) ? fragmentMap.get(fragmentClass) : null);
		if (fragment == null) {
			return;
		} else if ((fragment == currentFragment) || fragment.isAdded() || fragment.isRemoving()) {
			// This fragment is already being shown
			if (fragment == currentFragment) {
				// Re-showing the same screen passes the new arguments to initialize instead of
				// running a transaction.
				currentFragment.initialize(arguments);
			}
		} else {
			// Every real screen change turns menu clicks back on, even after
			// setMenuButtonVisible(false).
			setMenuClickable(true);

			fragment.setArguments(arguments);

			// Replace the fragment in the container view
			FragmentManager fragmentManager = getFragmentManager();
			// The old fragment is removed and the new one added in one fade transaction, so the
			// frame never holds both.
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			if (currentFragment != null) {
				transaction.remove(currentFragment);
			}
			transaction.add(R.id.fragment_frame, fragment);
			// commit only schedules the transaction, so the option button below is set up before
			// the new fragment is attached.
			transaction.commit();

			// Save a reference to the new fragment
			currentFragment = fragment;

			// Update the option menu button
			currentFragment.setupOptionButton(this, optionButton);
		}
	}


	public void setMenuClickable(boolean clickable) {
		menuClickable = clickable;
	}


	public void animateMenu(boolean open) {
		if ((menuBackground != null) && (menuView != null) && (menuBar != null)) {
			float targetAlpha = (open ? 1.0f : 0.0f);
			// Scales the fade by how far it has left to go: if AppUtils.inverseLerp returns 0.4
			// here, invAlpha is 0.6 and the fade lasts 150 ms instead of the full 250 ms.
			float invAlpha = (1.0f - AppUtils.inverseLerp(menuBackground.getAlpha(), open ? 0.0f : 1.0f, targetAlpha));
			long animDuration = (long)(invAlpha * 250.0f);

			if (menuAlphaAnimator != null) {
				menuAlphaAnimator.cancel();
			}
			menuAlphaAnimator = ObjectAnimator.ofFloat(menuBackground, "alpha", menuBackground.getAlpha(), targetAlpha);
			menuAlphaAnimator.setDuration(animDuration);
			menuBackground.setVisibility(View.VISIBLE);

			// Make sure the menu starts in its closed position. This is done with an animator instead of setting
			// the view's position directly.
			float menuHeight = menuView.getHeight();
			float menuBarBottom = menuBar.getBottom();
			// The closed position is the menu bar's bottom minus the menu height; with a bar
			// bottom of 120 and a menu 400 high, the menu is placed at y = -280.
			if (!menuPositionSet) {
				ObjectAnimator setupAnimator = ObjectAnimator.ofFloat(menuView, "y", 0.0f, menuBarBottom - menuHeight);
				setupAnimator.setDuration(0);
				setupAnimator.start();
				menuPositionSet = true;
			}

			// Animate the menu view
			float menuCurrentY = menuView.getY();
			float menuClosedY = menuBarBottom - menuHeight;
			float menuOpenY = menuBarBottom;
			float menuTargetY = (open ? menuOpenY : menuClosedY);
			// The same scaling applied to the slide, with a full length of 500 ms; the slide
			// starts from the current y, so reversing mid-way continues from there.
			invAlpha = (1.0f - AppUtils.inverseLerp(menuCurrentY, open ? menuClosedY : menuOpenY, menuTargetY));
			animDuration = (long)(invAlpha * 500.0f);

			if (menuSlideAnimator != null) {
				menuSlideAnimator.cancel();
			}
			// New animators, each with new listeners, are built on every call, so the chain set up
			// below applies only to this open or close.
			menuSlideAnimator = ObjectAnimator.ofFloat(menuView, "y", menuCurrentY, menuTargetY);
			menuSlideAnimator.setDuration(animDuration);
			menuView.setVisibility(View.VISIBLE);

			// Set properties according to whether we're opening or closing the menu
			if (open) {
				// When opening, the fragment is told it is hidden before the fade begins, and told
				// it is shown once the slide has ended.
				if (currentFragment != null) {
					currentFragment.onHide();
				}
				DecelerateInterpolator interpolator = new DecelerateInterpolator(1.0f);
				menuAlphaAnimator.setInterpolator(interpolator);
				menuSlideAnimator.setInterpolator(interpolator);
				menuAlphaAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Opening runs in two steps: first the background fades in, then the menu
						// slides down.
						menuSlideAnimator.start();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationStart(Animator animation) {

					}
				});
				menuSlideAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (currentFragment != null) {
							// Runs when the opening slide finishes.
							currentFragment.onShow();
						}
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationStart(Animator animation) {

					}
				});
			} else {
				// Closing also collapses the resources submenu, then runs the steps in reverse
				// order: slide up first, then fade out.
				animateResourcesSubmenu(false);
				AccelerateInterpolator interpolator = new AccelerateInterpolator(1.0f);
				menuAlphaAnimator.setInterpolator(interpolator);
				menuSlideAnimator.setInterpolator(interpolator);
				menuSlideAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The fade-out begins only after the slide-up has ended.
						menuAlphaAnimator.start();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationStart(Animator animation) {

					}
				});
				menuAlphaAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Both views are made invisible only once the fade-out has ended, so they
						// stay visible while they animate.
						menuBackground.setVisibility(View.INVISIBLE);
						menuView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationStart(Animator animation) {

					}
				});
			}

			// Start the animations
			if (open) {
				menuAlphaAnimator.start();
			} else {
				menuSlideAnimator.start();
			}
		}
		// Recorded even when the menu views are missing, so the next button press toggles the
		// other way.
		menuOpen = open;
	}


	/**
	 * The menu's clickability follows the button's visibility; hiding the button also blocks
	 * background taps from closing the menu.
	 */
	public void setMenuButtonVisible(boolean visible) {
		if (menuButton != null) {
			menuButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		// If we're allowing the menu button to be displayed, allow the menu to be clickable.
		menuClickable = visible;
	}


	public void animateResourcesSubmenu(boolean open) {
		// Does nothing when the submenu is already in the requested state, so repeated calls don't
		// restart the animation.
		if ((resourcesSubmenu != null) && (resourcesOpen != open)) {
			resourcesOpen = open;

			int startWidth = resourcesSubmenu.getLayoutParams().width;
			int fromWidth = (open ? 0 : submenuFullWidth);
			int endWidth = (open ? submenuFullWidth : 0);
			// Starts from the width the submenu has now, so the duration covers only the rest of
			// the way, at 200 ms for the full distance.
			float invAlpha = (1.0f - AppUtils.inverseLerp(startWidth, fromWidth, endWidth));
			long animDuration = (long)(invAlpha * 200.0f);

			if (submenuAnimator != null) {
				submenuAnimator.cancel();
			}
			resourcesSubmenu.setVisibility(View.VISIBLE);
			submenuAnimator = ValueAnimator.ofInt(startWidth, endWidth);
			submenuAnimator.setDuration(animDuration);
			submenuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Integer value = AppUtils.castTo(animation.getAnimatedValue(), Integer.class);
					int width = (value != null) ? value : 0;
					ViewGroup.LayoutParams layoutParams = resourcesSubmenu.getLayoutParams();
					layoutParams.width = width;
					resourcesSubmenu.setLayoutParams(layoutParams);
					// The view is shifted left by the width still hidden, so its right edge grows
					// out from the left edge; with a full width of 300 and a current width of 100
					// the offset is -200.
					resourcesSubmenu.setTranslationX(width - submenuFullWidth);
				}
			});
			// Only a closing animation hides the view when it ends; an opening one leaves it
			// visible.
			if (resourcesOpen) {
				DecelerateInterpolator interpolator = new DecelerateInterpolator(1.0f);
				submenuAnimator.setInterpolator(interpolator);
			} else {
				AccelerateInterpolator interpolator = new AccelerateInterpolator(1.0f);
				submenuAnimator.setInterpolator(interpolator);
				submenuAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						resourcesSubmenu.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationStart(Animator animation) {

					}
				});
			}
			submenuAnimator.start();
		}
	}


	public void hideOverlay() {
		// Pass each child of the overlay contents layout to the current fragment before clearing the overlay
		if (overlayContents != null) {
			if (currentFragment != null) {
				// Each overlay child is passed to the current fragment's setupView before the
				// children are detached.
				for (int childIndex = 0; childIndex < overlayContents.getChildCount(); childIndex++) {
					View childView = overlayContents.getChildAt(childIndex);
					currentFragment.setupView(childView);
				}
			}
			overlayContents.removeAllViews();
		}
		if (overlayView != null) {
			overlayView.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Estimates whether the soft keyboard is open by comparing the root layout's height with the
	 * window's root view.
	 */
	public boolean isKeyboardVisible() {
		boolean isVisible = false;
		if (rootLayout != null) {
			int height = rootLayout.getHeight();
			int rootHeight = rootLayout.getRootView().getHeight();
			// True when the layout is more than 20% shorter than the root view; with a root of
			// 1920 and a layout of 1400, 1920 > 1400 + 384, so it is true.
			isVisible = (rootHeight > height + 0.2f * (float)rootHeight);
		}
		return isVisible;
	}


	// Event handlers

	public void onAboutClick(View view) {
		animateMenu(false);

		if (aboutView != null) {
			if (!aboutLoaded) {
				WebView webView = AppUtils.castTo(aboutView.findViewById(R.id.webview_about), WebView.class);
				if (webView != null) {
					webView.loadUrl("file:///android_asset/about.html");
					aboutLoaded = true;
				}
			}
			showFullscreenOverlayView(aboutView);
		}
	}


	@Override
	public void onBackPressed() {
		// Back first closes an open overlay; if the fragment doesn't handle it, the app returns to
		// the logo screen; only then does the activity's default back run.
		if ((overlayView != null) && (overlayView.getVisibility() == View.VISIBLE)) {
			hideOverlay();
		} else if ((currentFragment != null) && !currentFragment.handleBackPressed()) {
			// The current fragment didn't handle the back press, so return to the logo fragment
			hideOverlay();
			showFragment(LogoFragment.class, null);
		} else {
			super.onBackPressed();
		}
	}


	public void onCMEButtonClick(View view) {
		showFragment(CmeFragment.class, null);
		animateMenu(false);
	}


	public void onCaseListButtonClick(View view) {
		showFragment(CaseListFragment.class, null);
		animateMenu(false);
	}


	public void onCloseButtonClick(View view) {
		hideOverlay();
	}


	/**
	 * Order matters here: the fragment map and static app data are set up before the download
	 * listener is added and before the first showFragment call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Initialize members
		fragmentMap = new HashMap<Class, BaseFragment>();

		// Add fragments to the map
		fragmentMap.put(CaseFragment.class, new CaseFragment());
		fragmentMap.put(CaseListFragment.class, new CaseListFragment());
		fragmentMap.put(CmeFragment.class, new CmeFragment());
		fragmentMap.put(GuidelineListFragment.class, new GuidelineListFragment());
		fragmentMap.put(TermsFragment.class, new TermsFragment());
		fragmentMap.put(LogoFragment.class, new LogoFragment());
		fragmentMap.put(MiniExamFragment.class, new MiniExamFragment());
		fragmentMap.put(MskFragment.class, new MskFragment());
		fragmentMap.put(MskSelectionFragment.class, new MskSelectionFragment());
		fragmentMap.put(NinetyNineTopicsFragment.class, new NinetyNineTopicsFragment());
		fragmentMap.put(NoteFragment.class, new NoteFragment());
		fragmentMap.put(NoteListFragment.class, new NoteListFragment());
		fragmentMap.put(PodcastFragment.class, new PodcastFragment());
		fragmentMap.put(PodcastListFragment.class, new PodcastListFragment());
		fragmentMap.put(QuickPixFragment.class, new QuickPixFragment());
		fragmentMap.put(RapidQuestionsFragment.class, new RapidQuestionsFragment());

		// Initialize static classes
		AppUtils.loadResources(getApplicationContext());
		// AppData must be initialized before getInstance is used below to get the download
		// listener and the settings.
		AppData.init(getApplicationContext());

		// Add our downloader as a listener of the DownloadManager
		DownloadManager.getInstance().addListener(AppData.getInstance().getDownloadListener());

		// Get references to widgets
		rootLayout = AppUtils.castTo(findViewById(R.id.layout_root), ViewGroup.class);
		menuBar = findViewById(R.id.view_menu_bar);
		menuButton = AppUtils.castTo(findViewById(R.id.button_menu), ImageButton.class);
		optionButton = AppUtils.castTo(findViewById(R.id.button_option), Button.class);
		menuBackground = findViewById(R.id.view_menu_background);
		menuView = findViewById(R.id.view_menu);
		resourcesSubmenu = findViewById(R.id.view_resources_submenu);
		overlayView = findViewById(R.id.view_overlay);
		overlayContents = AppUtils.castTo(findViewById(R.id.layout_overlay_contents), ViewGroup.class);
		// Both screens are inflated with the overlay container as parent but not attached, so
		// showFullscreenOverlayView can add them later.
		if (termsView == null) {
			termsView = getLayoutInflater().inflate(R.layout.view_terms_screen, overlayContents, false);
		}
		if (aboutView == null) {
			aboutView = getLayoutInflater().inflate(R.layout.view_about_screen, overlayContents, false);
		}

		// Let the about webview open the terms screen from its "terms" links
		if (aboutView != null) {
			WebView webView = AppUtils.castTo(aboutView.findViewById(R.id.webview_about), WebView.class);
			if (webView != null) {
				SchemeWebViewClient client = new SchemeWebViewClient("fmstudyguide");
				// Links to the "terms" handler open the terms screen over the about screen; the
				// handler returns true after showing it.
				client.registerHandler("terms", new SchemeWebViewClient.UrlHandler() {
					@Override
					public boolean handle(Uri url) {
						showTerms();
						return true;
					}
				});
				webView.setWebViewClient(client);
			}
		}

		// Configure the menu animation objects
		if (menuBackground != null) {
			menuBackground.setVisibility(View.INVISIBLE);
			menuBackground.setAlpha(0.0f);
		}
		if (menuView != null) {
			menuView.setVisibility(View.INVISIBLE);
		}
		if (resourcesSubmenu != null) {
			// Save the full width of this view for later, and then set the width to 0.
			ViewGroup.LayoutParams layoutParams = resourcesSubmenu.getLayoutParams();
			// The layout must give a fixed pixel width here, since this value becomes the
			// submenu's animation target.
			submenuFullWidth = layoutParams.width;
			layoutParams.width = 0;
			resourcesSubmenu.setLayoutParams(layoutParams);
			// Hide the submenu
			resourcesSubmenu.setVisibility(View.INVISIBLE);
			// The elevation draws the submenu above its sibling views.
			ViewCompat.setElevation(resourcesSubmenu, 10.0f);
		}
		// Make sure the menus appear closed
		menuOpen = false;
		// Both menus start closed no matter how the fields were first set, and the position flag
		// makes the first animateMenu call place the menu off screen.
		resourcesOpen = false;
		// Hide the menu offscreen initially
		menuPositionSet = false;

		// Show the terms screen first unless valid, enabled settings are stored; otherwise show the logo.
		SettingsStore settings = AppData.getInstance().getSettings();
		// When there are no settings, or they are not enabled, the terms screen is shown;
		// otherwise the logo screen.
		boolean showTerms = (settings == null) || !settings.isEnabled();
		showFragment(showTerms ? TermsFragment.class : LogoFragment.class, null);
	}


	@Override
	protected void onDestroy() {
		// Remove our downloader as a listener to the DownloadManager
		DownloadManager.getInstance().removeListener(AppData.getInstance().getDownloadListener());
		// The listener removed above is the one added in onCreate, so the two calls stay paired.
		super.onDestroy();
	}


	public void onGuidelinesClick(View view) {
		showFragment(GuidelineListFragment.class, null);
		animateMenu(false);
	}


	public void onMSKButtonClick(View view) {
		showFragment(MskSelectionFragment.class, null);
		animateMenu(false);
	}


	public void onMenuBackgroundClick(View view) {
		// A background tap only closes the menu; it never opens it.
		if (menuClickable) {
			animateMenu(false);
		}
	}


	public void onMenuButtonClick(View view) {
		if (menuClickable) {
			// Toggles based on the recorded state, not on where the menu is on screen.
			animateMenu(!menuOpen);
		}
	}


	public void onMiniExamClick(View view) {
		showFragment(MiniExamFragment.class, null);
		animateMenu(false);
	}


	public void onNinetyNineTopicsClick(View view) {
		showFragment(NinetyNineTopicsFragment.class, null);
		animateMenu(false);
	}

	public void onNotesClick(View view) {
		// If any notes exist, show the table of contents, otherwise show an empty note screen
		if (AppData.getInstance().getNoteCount() > 0) {
			showFragment(NoteListFragment.class, null);
		} else {
			// With no notes, the note screen receives a new empty Note under the "Note" key.
			Bundle arguments = new Bundle();
			arguments.putParcelable("Note", new Note());
			showFragment(NoteFragment.class, arguments);
		}
		animateMenu(false);
	}


	public void onOptionButtonClick(View view) {
		animateMenu(false);

		// Call refresh on the active fragment
		if (currentFragment != null) {
			// The option button closes the menu, then asks the current fragment to refresh.
			currentFragment.onRefresh();
		}
	}


	public void onOverlayBackgroundClick(View view) {
		hideOverlay();
	}


	public void onPodcastsClick(View view) {
		showFragment(PodcastListFragment.class, null);
		animateMenu(false);
	}


	public void onQuickPixButtonClick(View view) {
		showFragment(QuickPixFragment.class, null);
		animateMenu(false);
	}


	public void onRandomCaseButtonClick(View view) {
		AppData data = AppData.getInstance();
		// The random item is stored in AppData before the case screen is shown; the screen gets
		// only its entry mode under "Entry".
		data.setCurrentItem(data.nextRandomItem());

		Bundle arguments = new Bundle();
		arguments.putInt("Entry", CaseFragment.Mode.RandomCase.getValue());

		showFragment(CaseFragment.class, arguments);
		animateMenu(false);
	}


	public void onRapidQuestionsButtonClick(View view) {
		showFragment(RapidQuestionsFragment.class, null);
		animateMenu(false);
	}


	public void onResourcesClick(View view) {
		// Toggles the submenu without touching the main menu.
		animateResourcesSubmenu(!resourcesOpen);
	}


	public void showFullscreenOverlayView(View view) {
		if (overlayView != null) {
			overlayView.setVisibility(View.VISIBLE);
		}
		if ((overlayContents != null) && (view != null)) {
			// Whatever the overlay held before is replaced, so only one screen is shown at a time;
			// the overlay becomes visible even when view is null.
			overlayContents.removeAllViews();
			overlayContents.addView(view);
		}
	}


}
