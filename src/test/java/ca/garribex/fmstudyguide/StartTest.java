/*
 * Robolectric tests of the start flow: a first start shows the terms with the menu button hidden,
 * and following the agree link writes the settings file and shows the logo with the menu open. A
 * later start skips the terms. The menu button and background toggle the menu, and the About
 * overlay switches to the terms through a link and is hidden by Back or by its close button.
 */
package ca.garribex.fmstudyguide;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static ca.garribex.fmstudyguide.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsTermsAndAgreeingShowsTheLogoAndMenu() {
		MainActivity activity = start();
		assertTrue(currentFragment(activity) instanceof TermsFragment);
		// The menu button stays hidden until the terms are accepted.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_menu).getVisibility());

		WebView terms = (WebView) currentFragment(activity).getView().findViewById(R.id.webview_terms);
		followLink(terms, "fmstudyguide://agree");

		assertTrue(currentFragment(activity) instanceof LogoFragment);
		// Agreeing is remembered in the settings file, so a later start skips the terms.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings").exists());
		// The logo screen opens the menu by itself.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_menu).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_menu).getVisibility());
	}

	@Test
	public void laterStartGoesToTheLogoAndTheMenuButtonTogglesTheMenu() {
		MainActivity activity = startAccepted();
		assertTrue(currentFragment(activity) instanceof LogoFragment);
		View menu = activity.findViewById(R.id.view_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());

		// The menu button is blocked while the logo's menu is up; the background click closes it.
		click(activity, R.id.view_menu_background);
		assertEquals(View.INVISIBLE, menu.getVisibility());
		click(activity, R.id.button_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(activity, R.id.button_menu);
		assertEquals(View.INVISIBLE, menu.getVisibility());
	}

	@Test
	public void aboutOverlayLinksToTermsAndBackOrCloseHidesIt() {
		MainActivity activity = startAccepted();
		View overlay = activity.findViewById(R.id.view_overlay);
		ViewGroup contents = (ViewGroup) activity.findViewById(R.id.layout_overlay_contents);
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		clickMenu(activity, R.string.label_about);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		WebView about = (WebView) contents.findViewById(R.id.webview_about);
		assertNotNull(about);

		// A link of the app's scheme that nothing handles, and no app opens, does nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		followLink(about, "fmstudyguide://unknown");
		assertNotNull(contents.findViewById(R.id.webview_about));

		followLink(about, "fmstudyguide://terms");
		assertNotNull(contents.findViewById(R.id.webview_terms));
		assertNull(contents.findViewById(R.id.webview_about));

		// Back with the overlay up hides the overlay and does not finish the activity.
		activity.onBackPressed();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertFalse(activity.isFinishing());

		clickMenu(activity, R.string.label_about);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The close button is found by its label text.
		click(findText(contents, activity.getString(R.string.label_close)));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}
}
