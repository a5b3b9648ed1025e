/*
 * Holds the controls of one guideline row and acts on them. Binding shows the link's title, and a
 * tap on the row toggles its sliding menu. The Open button hands the link's URI to whatever app
 * handles an ACTION_VIEW intent. Opening goes through the hosting MainActivity, found by casting
 * the context passed in; if that cast yields null, Open only closes the menu.
 */
package ca.garribex.fmstudyguide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GuidelineItemHolder extends ContextMenu implements View.OnClickListener {

    private MainActivity activity = null;
    private TextView titleView = null;
    private Button openButton = null;
    private PageLink guideline = null;

    public GuidelineItemHolder(Context applicationContext, View rootView) {
        super(rootView, R.id.layout_context_menu);

        // Initialize controls.
        activity = AppUtils.castTo(applicationContext, MainActivity.class);
        if (rootView != null) {
            titleView = AppUtils.castTo(rootView.findViewById(R.id.textview_name),
                    TextView.class);
            openButton = AppUtils.castTo(rootView.findViewById(R.id.button_open),
                    Button.class);
            if (openButton != null) {
                // Not focusable, so the button inside a list row does not take focus away from the
                // row itself.
                openButton.setFocusable(false);
                openButton.setOnClickListener(this);
            }
        }
    }

    public void bind(PageLink dataItem) {
        // Show the guideline's title.
        guideline = dataItem;
        if ((titleView != null) && (guideline != null)) {
            titleView.setText(guideline.getTitle());
        }
    }

    @Override
    public void onTap() {
        // Each tap flips the menu, so two taps in a row leave it as it was.
        if (isOpen()) {
            setOpen(false, true);
        } else {
            setOpen(true, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Open.
        if (v == openButton) {
            // Switch over to the browser...
            if (activity != null) {
                // Load the URL from the guideline.
                if (guideline != null) {
                    // A guideline with no URI, or a URI no app can open, opens nothing, but the
                    // menu is still closed afterwards.
                    Uri uri = guideline.getUri();
                    if (uri != null) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(uri);
                        try {
                            activity.startActivity(webIntent);
                        } catch (ActivityNotFoundException e) {
                            // No installed app opens this link, so nothing is opened.
                        }
                    }
                }
            }
            // Close sliding view, in case the user comes back.
            setOpen(false, true);
        }
    }
}
