/*
 * Lets the user narrow MSK items by body site, age group and timing through three animated
 * dropdowns, then shows the first matching item's best score and opens it in MskFragment when done
 * is pressed. Every click reaches onClick, which routes it by view identity to a header toggle or
 * an option handler. An option stores its filter, calls refreshMatch, then opens the next dropdown
 * in joint, age, timing order or closes them all. onGlobalLayout keeps each dropdown placed under
 * its header and, on the first layout after initialize, collapses every panel once their natural
 * heights are recorded.
 */
package ca.garribex.fmstudyguide;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MskSelectionFragment extends BaseFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Ties one header, its label and its dropdown of option buttons together and animates the
     * dropdown's height. expanding and collapsing mark an animation in flight, so a repeated
     * request in the same direction is ignored. dropdownHeight is the panel's laid-out height,
     * captured once by updateLayout and used as the open target.
     */
    private class DropdownGroup {

        public View header = null;
        public TextView label = null;
        public View dropdown = null;
        public ArrayList<Button> buttons = new ArrayList<>();

        private String selectedText = null;
        private int dropdownHeight = 0;
        private ValueAnimator animator = null;
        private boolean expanding = false;
        private boolean collapsing = false;

        private void animate(final boolean expanding) {

            if ((dropdown != null) && ((expanding && !this.expanding) || (!expanding && !this.collapsing))) {

                final boolean visible = dropdown.getVisibility() == View.VISIBLE;
                // A hidden panel only needs work when opening; a request to close a panel that is
                // already hidden does nothing.
                if (visible || expanding) {

                    // Starting from the current height lets a reversal mid-animation continue from
                    // where the panel is instead of jumping.
                    final int fromHeight = visible ? dropdown.getHeight() : 0;
                    final int toHeight = expanding ? dropdownHeight : 0;
                    final long duration = (long) ((1.0f - AppUtils.inverseLerp(fromHeight, expanding ? 0 : dropdownHeight, toHeight)) * 300.0f);

                    // Cancelling a running Android animator also fires its end listener, so a
                    // cancelled collapse hides the panel; the flag resets and
                    // setVisibility(VISIBLE) below run afterwards to undo that.
                    if (animator != null)
                        animator.cancel();

                    this.expanding = false;
                    this.collapsing = false;
                    dropdown.setVisibility(View.VISIBLE);

                    animator = ValueAnimator.ofInt(fromHeight, toHeight);
                    animator.setDuration(duration);

                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            // Each frame writes the animated value straight into the dropdown's
                            // layout height; a missing value falls back to 0.
                            Integer value = AppUtils.castTo(animation.getAnimatedValue(), Integer.class);
                            int height = (value != null) ? value : 0;

                            ViewGroup.LayoutParams params = dropdown.getLayoutParams();
                            params.height = height;
                            dropdown.setLayoutParams(params);
                        }
                    });

                    // Opening decelerates into dropdownHeight and clears the expanding flag only
                    // at the end, leaving the panel visible at that fixed height.
                    if (expanding) {
                        this.expanding = true;
                        animator.setInterpolator(new DecelerateInterpolator(1.0f));
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                DropdownGroup.this.expanding = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                    else {
                        // Closing accelerates down to 0 and, when it ends, removes the panel from
                        // layout with GONE so it no longer receives touches.
                        this.collapsing = true;
                        animator.setInterpolator(new AccelerateInterpolator(1.0f));
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                dropdown.setVisibility(View.GONE);
                                collapsing = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }

                    animator.start();
                }
            }
        }

        /**
         * Detaches the fragment from the header and every collected option button; called from
         * onDestroyView.
         */
        void clearListeners() {

            MskSelectionFragment.this.setClickListener(header, null);

            for (Button button : buttons)
                MskSelectionFragment.this.setClickListener(button, null);
        }

        /**
         * Must run after header, label and dropdown are set. It collects only the dropdown's
         * direct Button children as options, so nested buttons are never picked up, and it stores
         * the label's current text as selectedText, the placeholder that initialize restores.
         */
        public void setClickListener(View.OnClickListener listener) {

            ViewGroup group = AppUtils.castTo(dropdown, ViewGroup.class);
            if (group != null) {

                for (int i = 0; i < group.getChildCount(); i++) {

                    Button button = AppUtils.castTo(group.getChildAt(i), Button.class);
                    if (button != null)
                        buttons.add(button);
                }
            }

            selectedText = (label != null) ? label.getText().toString() : "";

            MskSelectionFragment.this.setClickListener(header, listener);

            for (Button button : buttons)
                MskSelectionFragment.this.setClickListener(button, listener);
        }

        /**
         * The header's selected state doubles as the expanded flag read by isExpanded, so it is
         * set before the animation starts.
         */
        public void setExpanded(boolean expanded) {

            if (header != null)
                header.setSelected(expanded);

            animate(expanded);
        }

        public boolean isExpanded() {

            return ((header != null) && header.isSelected());
        }

        /**
         * Places the dropdown just below its header and makes it span the header's width, using
         * margins in the parent's coordinates. For example, in a 1080-wide parent a header with
         * left 100, right 500 and bottom 200 gives margins left 100, top 200 and right 580.
         */
        public void updateLayout() {

            if ((header != null) && (dropdown != null)) {

                ViewGroup parent = AppUtils.castTo(dropdown.getParent(), ViewGroup.class);
                if (parent != null) {

                    Rect bounds = new Rect();
                    header.getDrawingRect(bounds);
                    parent.offsetDescendantRectToMyCoords(header, bounds);

                    int rightOffset = parent.getWidth() - bounds.right;

                    FrameLayout.LayoutParams existing = AppUtils.castTo(dropdown.getLayoutParams(), FrameLayout.LayoutParams.class);

                    FrameLayout.LayoutParams updated = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    updated.setMargins(bounds.left, bounds.bottom, rightOffset, 0);

                    // Params are replaced only when something differs, because setLayoutParams
                    // requests another layout, which would call onGlobalLayout and this method
                    // again.
                    if ((existing == null) ||
                            (updated.leftMargin != existing.leftMargin) ||
                            (updated.rightMargin != existing.rightMargin) ||
                            (updated.topMargin != existing.topMargin) ||
                            (updated.bottomMargin != existing.bottomMargin) ||
                            (updated.gravity != existing.gravity) ||
                            (updated.width != existing.width) ||
                            (updated.height != existing.height)) {

                        dropdown.setLayoutParams(updated);
                    }
                }
            }

            // The first non-zero height is kept. onGlobalLayout runs this before any pending
            // collapseAll, so the height is read while the panel still has its laid-out size. A
            // panel that measures 0 is retried on the next layout.
            if ((dropdown != null) && (dropdownHeight == 0))
                dropdownHeight = dropdown.getHeight();
        }
    }

    private View rootView = null;
    private Button doneButton = null;
    private View bottomView = null;
    private TextView pointsView = null;

    /**
     * Each group's views are filled in by onCreateView; the group objects themselves last as long
     * as the fragment.
     */
    private DropdownGroup jointGroup = new DropdownGroup();
    private DropdownGroup ageGroup = new DropdownGroup();
    private DropdownGroup timingGroup = new DropdownGroup();

    /**
     * Unknown means nothing has been chosen yet; refreshMatch only searches once all three filters
     * are set.
     */
    private MskItem.BodySite jointFilter = MskItem.BodySite.Unknown;
    private MskItem.AgeGroup ageFilter = MskItem.AgeGroup.Unknown;
    private MskItem.Acuity timingFilter = MskItem.Acuity.Unknown;

    /**
     * Null while the filters identify no item, which hides the bottom view and makes the done
     * button do nothing.
     */
    private MskItem matchedQuestion = null;
    /**
     * Set by initialize so the next global layout collapses every dropdown after their heights
     * have been recorded.
     */
    private boolean pendingLayout = false;

    /**
     * Reads an option's numeric String tag and returns -1 for a null button, a missing or
     * non-String tag, or unparsable text. The int is narrowed to a byte, so only its low 8 bits
     * survive: a tag of "300" yields 44.
     */
    private byte parseTag(Button button) {

        if (button != null) {
            String tag = AppUtils.castTo(button.getTag(), String.class);

            if (tag != null) {

                int value;
                try {
                    value = Integer.parseInt(tag);
                }
                catch (NumberFormatException e) {
                    return -1;
                }

                return (byte)value;
            }
        }

        return -1;
    }

    /**
     * A match can exist here only if joint and timing were already chosen, since refreshMatch
     * needs all three; then every panel closes, otherwise timing opens as the next step.
     */
    private void onAgeSelected(Button button) {

        ageFilter = MskItem.AgeGroup.fromValue(parseTag(button));
        if (ageGroup.label != null) ageGroup.label.setText(button.getText());

        refreshMatch();

        if (matchedQuestion == null)
            showTimingDropdown();

        else
            collapseAll();
    }

    /**
     * First step of the joint, age, timing sequence: with no match yet, the age dropdown opens
     * next.
     */
    private void onJointSelected(Button button) {

        jointFilter = MskItem.BodySite.fromValue(parseTag(button));
        if (jointGroup.label != null) jointGroup.label.setText(button.getText());

        refreshMatch();

        if (matchedQuestion == null)
            showAgeDropdown();

        else
            collapseAll();
    }

    /**
     * Timing is the last step, so the panels close whether or not a match was found.
     */
    private void onTimingSelected(Button button) {

        timingFilter = MskItem.Acuity.fromValue(parseTag(button));
        if (timingGroup.label != null) timingGroup.label.setText(button.getText());

        refreshMatch();

        collapseAll();
    }

    private void collapseAll() {

        jointGroup.setExpanded(false);
        ageGroup.setExpanded(false);
        timingGroup.setExpanded(false);
    }

    /**
     * A header click toggles: it opens this dropdown and closes the others, or closes all when
     * this one is already open. Groups without a dropdown ignore the click.
     */
    private void onAgeHeaderClicked() {

        if (ageGroup.dropdown != null) {

            if (!ageGroup.isExpanded())
                showAgeDropdown();

            else
                collapseAll();
        }
    }

    /**
     * Passes the matched item's case number under the "Index" key to MskFragment; without a match
     * or an activity nothing happens.
     */
    private void openQuestion() {

        MainActivity mainActivity = getMainActivity();
        if ((mainActivity != null) && (matchedQuestion != null)) {

            Bundle args = new Bundle();
            args.putInt("Index", matchedQuestion.getCaseNumber());

            mainActivity.showFragment(MskFragment.class, args);
        }
    }

    private void onJointHeaderClicked() {

        if (jointGroup.dropdown != null) {

            if (!jointGroup.isExpanded()) {

                showJointDropdown();
            }

            else {

                collapseAll();
            }
        }
    }

    private void onTimingHeaderClicked() {

        if (timingGroup.dropdown != null) {

            if (!timingGroup.isExpanded())
                showTimingDropdown();

            else
                collapseAll();
        }
    }

    private void showAgeDropdown() {

        jointGroup.setExpanded(false);
        ageGroup.setExpanded(true);
        timingGroup.setExpanded(false);
    }

    private void showJointDropdown() {

        jointGroup.setExpanded(true);
        ageGroup.setExpanded(false);
        timingGroup.setExpanded(false);
    }

    private void showTimingDropdown() {

        jointGroup.setExpanded(false);
        ageGroup.setExpanded(false);
        timingGroup.setExpanded(true);
    }

    /**
     * Scans the MSK items in order and keeps the first whose site, age group and acuity all equal
     * the filters, so later items with the same three values are never reached. With no match the
     * bottom view is made INVISIBLE, which keeps its space in the layout.
     */
    private void refreshMatch() {

        matchedQuestion = null;

        if ((jointFilter != MskItem.BodySite.Unknown) &&
                (ageFilter != MskItem.AgeGroup.Unknown) &&
                (timingFilter != MskItem.Acuity.Unknown)) {

            ArrayList<MskItem> questions = AppData.getInstance().getMskItems();

            for (int i = 0; i < questions.size(); i++) {
                MskItem question = questions.get(i);

                if ((question != null) &&
                        (question.getSite() == jointFilter) &&
                        (question.getAgeGroup() == ageFilter) &&
                        (question.getAcuity() == timingFilter)) {

                    matchedQuestion = question;
                    break;
                }
            }
        }

        if (matchedQuestion == null) {

            if (bottomView != null)
                bottomView.setVisibility(View.INVISIBLE);
        }

        else {

            if (pointsView != null) {

                // Integer.MIN_VALUE marks an item with no score. Otherwise the text reads e.g.
                // "3 / 10".
                if (matchedQuestion.getBestScore() == Integer.MIN_VALUE) {
                    pointsView.setText(AppUtils.notApplicableText);
                }

                else {

                    String pointsText = matchedQuestion.getBestScore() + " / " + matchedQuestion.getMaxScore();
                    pointsView.setText(pointsText);
                }
            }

            if (bottomView != null)
                bottomView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Relies on setClickListener having captured the placeholder texts first. Resetting the
     * filters makes refreshMatch hide the bottom view, and pendingLayout defers closing the
     * dropdowns to the next layout pass.
     */
    @Override
    public void initialize(Bundle args) {

        if (jointGroup.label != null)
            jointGroup.label.setText(jointGroup.selectedText);

        if (ageGroup.label != null)
            ageGroup.label.setText(ageGroup.selectedText);

        if (timingGroup.label != null)
            timingGroup.label.setText(timingGroup.selectedText);

        jointFilter = MskItem.BodySite.Unknown;
        ageFilter = MskItem.AgeGroup.Unknown;
        timingFilter = MskItem.Acuity.Unknown;

        refreshMatch();

        pendingLayout = true;
    }

    /**
     * Routes by view identity: the done button first, then the three headers, then each group's
     * options; the first hit handles the click and the remaining checks are skipped.
     */
    @Override
    public void onClick(View v) {

        if (v == null) return;

        if (v == doneButton)
            openQuestion();

        else {

            if (v == jointGroup.header) {
                onJointHeaderClicked();
                return;
            }

            if (v == ageGroup.header) {
                onAgeHeaderClicked();
                return;
            }

            if (v == timingGroup.header) {
                onTimingHeaderClicked();
                return;
            }

            for (Button button : jointGroup.buttons) {
                if (v == button) {
                    onJointSelected(button);
                    return;
                }
            }

            for (Button button : ageGroup.buttons) {
                if (v == button) {
                    onAgeSelected(button);
                    return;
                }
            }

            for (Button button : timingGroup.buttons) {
                if (v == button) {
                    onTimingSelected(button);
                    return;
                }
            }
        }
    }

    /**
     * Order matters: views are looked up before the groups collect their buttons and placeholders,
     * and initialize runs last because it reads those placeholders.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_msk_selection, container, false);

        if (rootView != null) {

            doneButton = AppUtils.castTo(rootView.findViewById(R.id.button_done), Button.class);
            bottomView = rootView.findViewById(R.id.view_bottom);
            pointsView = AppUtils.castTo(rootView.findViewById(R.id.textview_points), TextView.class);

            jointGroup.header = rootView.findViewById(R.id.button_joint);
            ageGroup.header = rootView.findViewById(R.id.button_age);
            timingGroup.header = rootView.findViewById(R.id.button_timing);

            jointGroup.label = AppUtils.castTo(rootView.findViewById(R.id.textview_joint), TextView.class);
            ageGroup.label = AppUtils.castTo(rootView.findViewById(R.id.textview_age), TextView.class);
            timingGroup.label = AppUtils.castTo(rootView.findViewById(R.id.textview_timing), TextView.class);

            jointGroup.dropdown = rootView.findViewById(R.id.view_joint_dropdown);
            ageGroup.dropdown = rootView.findViewById(R.id.view_age_dropdown);
            timingGroup.dropdown = rootView.findViewById(R.id.view_timing_dropdown);

            if (rootView.getViewTreeObserver() != null)
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        jointGroup.setClickListener(this);
        ageGroup.setClickListener(this);
        timingGroup.setClickListener(this);

        setClickListener(doneButton, this);

        initialize(getArguments());

        return rootView;
    }

    @Override
    public void onDestroyView() {

        setClickListener(doneButton, null);

        jointGroup.clearListeners();
        ageGroup.clearListeners();
        timingGroup.clearListeners();

        // Removing the layout listener stops onGlobalLayout from reaching views of a destroyed
        // layout.
        if (rootView.getViewTreeObserver() != null)
            AppUtils.removeLayoutListener(rootView.getViewTreeObserver(), this);

        super.onDestroyView();
    }

    /**
     * Runs on every layout pass, so dropdown positions follow any header move; the one-shot
     * collapse comes after updateLayout so heights are captured first.
     */
    @Override
    public void onGlobalLayout() {

        jointGroup.updateLayout();
        ageGroup.updateLayout();
        timingGroup.updateLayout();

        if (pendingLayout) {

            pendingLayout = false;
            collapseAll();
        }
    }
}
