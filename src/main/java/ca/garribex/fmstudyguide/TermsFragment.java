/*
 * Shows the terms text from assets in a web view and hides the activity's menu button while the
 * fragment is attached. onActivityAttached reads the asset as a format string with one argument
 * and caches the result in termsHtml, and onCreateView loads the page only if that text is already
 * set. A link for the agree handler enables the settings store and switches to the logo fragment,
 * and detaching shows the menu button again.
 */
package ca.garribex.fmstudyguide;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Formatter;

// ============================================================================
public class TermsFragment extends BaseFragment
{
// Fields
	private WebView webView = null;
	private String termsHtml = null;

// Constructors
	public TermsFragment() {
		super();
	}

// Event handlers
	private void acceptTerms()
	{
	// Set the enabled flag in the settings store
		SettingsStore settings = AppData.getInstance().getSettings();

		if (settings != null) {
			settings.setEnabled(true);
		}

	// Show the logo fragment
		MainActivity activity = getMainActivity();

		if (activity != null) {
			activity.showFragment(LogoFragment.class, null);
		}
	}

// Methods
	@Override
	protected void onActivityAttached()
	{
		super.onActivityAttached();

		MainActivity activity = getMainActivity();

		if (activity != null)
		{
			activity.setMenuButtonVisible(false);

		// Load the terms of service HTML from assets if they aren't already loaded
			if (termsHtml == null)
			{
				String s = AppUtils.readAssetText(activity, "terms_conditions.html");

				if (s != null)
				{
					StringBuilder sb = new StringBuilder();
					Formatter formatter = new Formatter(sb);
					// The asset text is the format pattern and inline-block is its single
					// argument, so any literal percent sign in the file must be written as %% or
					// formatting throws.
					formatter.format(s, "inline-block");

					// Formatter.toString returns the text of its destination, here the contents of
					// sb.
					termsHtml = formatter.toString();
				}
			}
		}
	}

	@Override
	protected void onActivityDetached()
	{
		MainActivity activity = getMainActivity();

		if (activity != null) {
			activity.setMenuButtonVisible(true); // restore the menu button
		}

		super.onActivityDetached();
	}

// Overrides
	@Override
	public boolean handleBackPressed() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state)
	{
		View view = inflater.inflate(R.layout.fragment_legal, parent, false);

	// Get a reference to the controls
		if (view != null) {
			webView = AppUtils.castTo(view.findViewById(R.id.webview_terms), WebView.class);
		}

		if (webView != null)
		{
			SchemeWebViewClient webViewClient = new SchemeWebViewClient("fmstudyguide");
			// The handler ignores the uri it receives and accepts the terms for any URL routed to
			// it.
			webViewClient.registerHandler("agree", new SchemeWebViewClient.UrlHandler()
			{
				@Override
				public boolean handle(Uri uri)
				{
					acceptTerms();
					return true;
				}
			});

			webView.setWebViewClient(webViewClient);

			if (termsHtml != null)
			{
				webView.loadDataWithBaseURL("file:///android_asset/", termsHtml, "text/html", "UTF-8", null);
				// A transparent color lets the layout background show through.
				webView.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		return view;
	}

	@Override
	public void initialize(Bundle args
	) {
		;
	}
}
// ============================================================================
