package ca.garribex.fmstudyguide;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

public abstract class BaseFragment extends Fragment {

    private MainActivity mainActivity = null;

    // Hide keyboard (in case it's open) and remove focus
    protected void hideKeyboard() {
        if (mainActivity != null) {
            View view = mainActivity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        }
    }

    protected MainActivity getMainActivity() {
        return(mainActivity);
    }

    // Override this method to set up the fragment's view
    public void setupView(View fragmentView) {
    }

    protected void setClickListener(View button, View.OnClickListener listener) {
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    public void setupOptionButton(Context context, Button button) {
        if (button != null) {
            button.setVisibility(View.INVISIBLE);
        }
    }

    protected boolean isKeyboardVisible() {
        return((mainActivity != null) ? mainActivity.isKeyboardVisible() : false);
    }

    protected void onActivityAttached() {
        // Override to do something with MainActivity once it's attached
    }

    protected void onActivityDetached() {
        // Override to do something before MainActivity is detached otherwise it will be null

        // By default, hide the keyboard
        hideKeyboard();
    }

    public void onShow() {
        // Override to perform specific tasks when this fragment is moved on screen
    }

    public void onHide() {
        // Override to perform specific tasks when this fragment is completely off screen

        // By default, hide the keyboard
        hideKeyboard();
    }

    public abstract void initialize(Bundle savedInstanceState);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach(Activity) is only used up to API 22, onAttach(Context) from API 23 on
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            mainActivity = AppUtils.castTo(activity, MainActivity.class);
            onActivityAttached();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onAttach(Activity) is only used up to API 22, onAttach(Context) from API 23 on
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            mainActivity = AppUtils.castTo(context, MainActivity.class);
            onActivityAttached();
        }
    }

    @Override
    public void onDetach() {
        onActivityDetached();
        mainActivity = null;

        super.onDetach();
    }

    // Overridable method to implement Refresh - nothing yet
    public void onRefresh() {
    }

    // Return true if the back button was consumed by the fragment
    public boolean handleBackPressed() {
        return(false);
    }
}
