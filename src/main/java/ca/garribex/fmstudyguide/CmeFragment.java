/*
 * Shows how much continuing medical education credit the user has earned by animating one study
 * section at a time, and emails a certificate image of the result. After a fresh view, onStart
 * resets every view and starts the chain at the case section. updateSectionCounts turns each
 * section's completed work into a fraction of a credit. runAnimationStep and advanceAnimation then
 * pass control back and forth through the shared animator listener and a delayed handler post,
 * stepping through the phases until the next section is chosen. Credits build up in progress,
 * capped at 5, which later sets the number on the certificate. The email button opens a name
 * overlay, and sending renders the offscreen certificate layout to a PNG and shares it through a
 * chooser.
 */
package ca.garribex.fmstudyguide;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * Holds views from three layouts, all bound in onCreateView: the progress screen, the name overlay
 * and the certificate.
 */
public class CmeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Steps of one section's animation, in the order advanceAnimation moves through them. The last
     * three add the section's credit to the CME bar and, only when a whole credit is crossed, swap
     * the credit text.
     */
    private enum AnimationPhase {
        FadeInViewGroup,
        Progress,
        FadeInText,
        Delay,
        CMEProgress,
        CMETextFadeOut,
        CMETextFadeIn
    }

    /**
     * Sections in the order they are shown. Email ends the chain and only decides whether the
     * email button appears.
     */
    private enum Section {
        Cases,
        RapidQuestions,
        QuickPix,
        MSK,
        Podcasts,
        Email,
    }

    /**
     * Per-section data for the chain, rebuilt by updateSectionCounts. count and total are items,
     * except for podcasts, where they are seconds of audio. increment is the credit the section
     * adds, where 1.0 is one credit.
     */
    private class AnimationState {
        public AnimationPhase phase = AnimationPhase.FadeInViewGroup;
        public ViewGroup layout = null;
        public ProgressBar bar = null;
        public  TextView text = null;
        public int count = 0;
        public int total = 0;
        public float increment = 0.0f;
    }


    /**
     * Name entry overlay, inflated without a parent and shown over the activity by showNameEntry.
     */
    private View overlayView = null;
    /**
     * Never attached to the screen; createCertificateImage measures it, lays it out and draws it
     * into a bitmap.
     */
    private View certificateView = null;

    private ViewGroup casesLayout = null;
    private ViewGroup rapidQuestionsLayout = null;
    private ViewGroup quickPixLayout = null;
    private ViewGroup mskLayout = null;
    private ViewGroup podcastsLayout = null;

    private ProgressBar casesBar = null;
    private ProgressBar rapidQuestionsBar = null;
    private ProgressBar quickPixBar = null;
    private ProgressBar mskBar = null;
    private ProgressBar podcastsBar = null;
    /**
     * runAnimationStep drives this bar on a 0 to 1000 scale for 5 credits, which is 200 units per
     * credit.
     */
    private ProgressBar cmeBar = null;

    private TextView casesCountText = null;
    private TextView rapidQuestionsCountText = null;
    private TextView quickPixCountText = null;
    private TextView mskCountText = null;
    private TextView podcastsCountText = null;
    private TextView cmeText = null;
    private TextView cmeCreditsText = null;
    private Button emailButton = null;
    private Button sendEmailButton = null;
    private ImageButton closeButton = null;
    private EditText nameEdit = null;

    private TextView certificateCreditsText = null;
    private TextView certificateNameText = null;
    private TextView certificateCompletedText = null;
    private TextView certificateDateText = null;

    /**
     * Shared buffer for formatter. Every user clears it with setLength(0) before formatting, or
     * new text would be appended to the last result.
     */
    private StringBuilder textBuilder = null;
    private Formatter formatter = null;
    /**
     * Runs the Delay phase and is emptied by resetState.
     */
    private Handler handler = null;
    private TextWatcher nameWatcher = null;
    private Animator.AnimatorListener animatorListener = null;
    /**
     * Last animator whose start was seen, so that resetState can cancel it.
     */
    private Animator runningAnimator = null;

    /**
     * The section whose phases are running now, or Email once the chain is over.
     */
    private Section section = Section.Cases;
    /**
     * The running chain. Null means none, which makes advanceAnimation return at once.
     */
    private AnimationState state = null;
    /**
     * Credits earned so far as a fraction. It grows at each CMEProgress step and stays within 5;
     * the certificate uses its whole part.
     */
    private float progress = 0.0f;
    /**
     * Set when a new view is built, so the next onStart replays the chain once. Later starts with
     * the same view keep what is already shown.
     */
    private boolean needsReset = false;


    public CmeFragment() {
        textBuilder = new StringBuilder();
        formatter = new Formatter(textBuilder, Locale.CANADA);
        // The no-argument Handler uses the looper of the thread that builds the fragment, so the
        // delayed step runs on that thread.
        handler = new Handler();

        nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Send stays disabled until the name has at least one character.
                setViewEnabled(sendEmailButton, charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };


        animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Kept so that resetState() can cancel the step that is running.
                runningAnimator = animator;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Each animator that carries this listener moves the chain on when it finishes.
                advanceAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
    }


    /**
     * Counts non-null items marked completed, and a null list gives 0. Used for the case, rapid
     * question and QuickPix lists.
     */
    private int countCompletedCases(ArrayList<Question> items) {
        int count = 0;

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Question item = items.get(i);

                if ((item != null) && item.isCompleted()) {
                    count++;
                }
            }
        }

        return count;
    }

    private int countMskItems(ArrayList<MskItem> items) {
        int count = 0;

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MskItem item = items.get(i);

                // Integer.MIN_VALUE as the best score marks an item that does not count.
                if ((item != null) && (item.getBestScore() != Integer.MIN_VALUE)) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Fills in the certificate texts, renders the layout to a 960 by 540 PNG and returns the saved
     * file. Returns null when the activity or the certificate layout is missing.
     */
    private File createCertificateImage(String name, int numCredits) {
        MainActivity activity = getMainActivity();
        Resources res = null;

        if ((activity != null) && (certificateView != null)) {

            if (certificateNameText != null) {
                certificateNameText.setText((name != null) ? (name) : (""));
            }

            if (certificateCompletedText != null) {
                String formatString = null;
                res = activity.getResources();

                // Exactly one credit picks the singular format; 0 and 2 to 5 use the plural one.
                if (numCredits == 1) {
                    formatString = res.getString(R.string.cme_certificate_completed_credit_format);
                } else {
                    formatString = res.getString(R.string.cme_certificate_completed_credits_format);
                }

                textBuilder.setLength(0);
                formatter.format(formatString, numCredits);
                certificateCompletedText.setText(textBuilder.toString());
            }

            if (certificateCreditsText != null) {
                String formatString = null;
                res = activity.getResources();

                if (numCredits == 1) {
                    formatString = res.getString(R.string.cme_certificate_credit_format);
                } else {
                    formatString = res.getString(R.string.cme_certificate_credits_format);
                }

                textBuilder.setLength(0);
                formatter.format(formatString, numCredits);
                certificateCreditsText.setText(textBuilder.toString());
            }

            if (certificateDateText != null) {
                // The date is written as, for example, 2024-03-07 when the certificate is created.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                Calendar calendar = Calendar.getInstance();
                Date currentDate = calendar.getTime();
                String formattedDate = dateFormat.format(currentDate);

                certificateDateText.setText(formattedDate);
            }

            int width = 960;
            int height = 540;

            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            // The certificate layout has no parent, so it has no size until it is measured and
            // laid out here. Drawing it unmeasured would leave the bitmap blank.
            certificateView.measure(widthSpec, heightSpec);
            certificateView.layout(0, 0, certificateView.getMeasuredWidth(), certificateView.getMeasuredHeight());

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            certificateView.draw(canvas);

            // Saved as a PNG with quality 100 under the name credits.png; AppUtils.saveBitmap
            // supplies the returned File.
            return AppUtils.saveBitmap(activity, bitmap, Bitmap.CompressFormat.PNG, 100, "credits.png");
        }

        return null;
    }

    private void setViewAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    private void setViewEnabled(View view, boolean enabled) {
        if (view != null){
            view.setEnabled(enabled);
        }
    }

    private void setBarProgress(ProgressBar bar, int progress) {
        if (bar != null) {
            bar.setProgress(progress);
        }
    }

    /**
     * Email is the last section. It starts no animation, so the chain stops here. The email button
     * is shown once progress reaches 1.0, so a single whole credit can be certified.
     */
    private void setSection(Section section) {
        this.section = section;

        if (section == Section.Email) {
            if (progress >= 1.0f) {
                setViewVisible(emailButton, true);
            }
        } else {
            // Every other section starts its own chain of phases.
            updateSectionCounts(section);
        }
    }

    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }



    /**
     * Starts one section: builds a fresh AnimationState from the app data, writes the count text
     * while it is still invisible, and runs the first phase. Example: 30 completed cases give an
     * increment of 30 / 25 = 1.2 credits.
     */
    private void updateSectionCounts(Section section) {
        state = new AnimationState();

        switch (section) {
            case Cases:
                ArrayList<Question> items = AppData.getInstance().getCaseItemsAll();
                state.total = items.size();
                state.count = countCompletedCases(items);
                // 25 completed cases make one credit.
                state.increment = ((float) state.count) / 25.0f;
                state.layout = casesLayout;
                state.bar = casesBar;
                state.text = casesCountText;
                break;

            case RapidQuestions:
                items = AppData.getInstance().getRapidQuestions();
                state.total = items.size();
                state.count = countCompletedCases(items);
                // 50 completed rapid questions make one credit.
                state.increment = ((float) state.count) / 50.0f;
                state.layout = rapidQuestionsLayout;
                state.bar = rapidQuestionsBar;
                state.text = rapidQuestionsCountText;
                break;

            case QuickPix:
                items = AppData.getInstance().getQuickPixItemsAll();
                state.total = items.size();
                state.count = countCompletedCases(items);
                // 25 completed QuickPix items make one credit.
                state.increment = ((float) state.count) / 25.0f;
                state.layout = quickPixLayout;
                state.bar = quickPixBar;
                state.text = quickPixCountText;
                break;

            case MSK:
                ArrayList<MskItem> mskItems = AppData.getInstance().getMskItems();
                state.total = mskItems.size();
                state.count = countMskItems(mskItems);
                // 4 counted MSK items make one credit.
                state.increment = ((float) state.count) / 4.0f;
                state.layout = mskLayout;
                state.bar = mskBar;
                state.text = mskCountText;
                break;

            case Podcasts:
                ArrayList<PodcastGroup> podcastGroups = AppData.getInstance().getPodcasts();

                // With no podcast list, state keeps its empty defaults. Every view phase is then
                // skipped, the 250 ms delay still runs, and an increment of 0 adds no credit.
                if (podcastGroups != null) {
                    boolean allComplete = true;
                    float totalDuration = 0;
                    float completedDuration = 0;

                    for (int i = 0; i < podcastGroups.size(); i++) {
                        PodcastGroup group = podcastGroups.get(i);

                        if ((group != null) && (group.getPodcasts() != null)) {
                            for (int j = 0; j < group.getPodcasts().size(); j++) {
                                Podcast podcast = group.getPodcasts().get(j);

                                if (podcast != null) {
                                    // Only podcasts allowed for CME count, in both the completed
                                    // time and the total time.
                                    if (podcast.isAllowCme()) {
                                        float completion = podcast.getCompletion();
                                        allComplete &= (completion == 1.0f);
                                        completedDuration += podcast.getDuration() * completion;
                                        totalDuration += podcast.getDuration();
                                    }
                                }
                            }
                        }
                    }

                    // When every counted podcast is fully done, the total is used as is, so
                    // rounding in duration times completion cannot leave a finished set short of
                    // its total.
                    float completedSeconds = allComplete ? totalDuration : completedDuration;
                    state.total = (int) totalDuration;
                    // Seconds are cut to whole numbers. Example: 5430 seconds heard give an
                    // increment of 5430 / 3600, about 1.51 credits.
                    state.count = (int) completedSeconds;
                    state.increment = ((float) state.count) / (60.0f * 60.0f); // up to 1 credit per hour
                    state.layout = podcastsLayout;
                    state.bar = podcastsBar;
                    state.text = podcastsCountText;
                }

                break;
        }

        if (state.text != null) {
            if (section == Section.Podcasts) {
                // Podcast times show as hours and minutes. Example: 5430 of 7260 seconds give 90
                // and 121 minutes, written 1:30/2:01.
                int completedMinutes = state.count / 60;
                int totalMinutes = state.total / 60;

                textBuilder.setLength(0);
                formatter.format("%d:%02d/%d:%02d",
                        completedMinutes / 60, completedMinutes % 60,
                        totalMinutes / 60, totalMinutes % 60);
            } else {
                textBuilder.setLength(0);
                // Other sections show done over total, such as 12/40.
                formatter.format("%d/%d", state.count, state.total);
            }

            state.text.setText(textBuilder.toString());
        }

        runAnimationStep();
    }

    /**
     * Called when a phase ends. It decides whether the section is finished; if not, it moves to
     * the next phase and runs it. A section finishes after CMETextFadeIn, or straight after
     * CMEProgress when no whole credit was crossed.
     */
    private void advanceAnimation() {
        if (state == null) {
            return;
        }

        boolean nextSection = (state.phase == AnimationPhase.CMETextFadeIn);

        if (state.phase == AnimationPhase.CMEProgress) {
            // The same sum that runAnimationStep animated toward, now stored. clampFloat is given
            // progress as the low bound and 5.0 as the high bound.
            float newProgress = AppUtils.clampFloat(state.increment + progress, progress, 5.0f);

            // Example: from 0.8, adding 0.6 gives 1.4; the floors 0 and 1 differ, so the credit
            // text is swapped. From 0.2, adding 0.4 gives 0.6; both floor to 0, so the fade steps
            // are skipped.
            if ((int) Math.floor(progress) == (int) Math.floor(newProgress)) {
                nextSection = true;
            }

            progress = newProgress;
        }

        if (nextSection) {
            Section nextSect;

            switch(section) {
                case Cases:         nextSect = Section.RapidQuestions;  break;
                case RapidQuestions:nextSect = Section.QuickPix;        break;
                case QuickPix:      nextSect = Section.MSK;             break;
                case MSK:           nextSect = Section.Podcasts;        break;
                case Podcasts:      nextSect = Section.Email;           break;
                // Email has no next section, so the chain ends.
                default:            return;
            }

            setSection(nextSect);

        } else {
            switch(state.phase) {
                case FadeInViewGroup:   state.phase = AnimationPhase.Progress;        break;
                case Progress:          state.phase = AnimationPhase.FadeInText;      break;
                case FadeInText:        state.phase = AnimationPhase.Delay;           break;
                case Delay:             state.phase = AnimationPhase.CMEProgress;     break;
                case CMEProgress:       state.phase = AnimationPhase.CMETextFadeOut;  break;
                case CMETextFadeOut:
                    state.phase = AnimationPhase.CMETextFadeIn;

                    // The number changes while the text is faded out, before CMETextFadeIn shows
                    // it. Example: progress 1.4 shows 1.
                    int credits = AppUtils.clampInt((int) Math.floor(progress), 0, 5);

                    if (cmeText != null) {
                        cmeText.setText(Integer.toString(credits));
                    }

                    if (cmeCreditsText != null) {
                        MainActivity activity = getMainActivity();
                        String formatString = null;

                        if (activity != null) {
                            formatString = activity.getResources().getString(R.string.cme_credits_earned_format);
                        }

                        if (formatString != null) {
                            textBuilder.setLength(0);
                            // Filled in with the whole credits earned and the maximum of 5.
                            formatter.format(formatString, credits, 5);
                            cmeCreditsText.setText(textBuilder.toString());
                        }
                    }
                    break;
            }

            // Runs the new phase. This method and the listener call each other until a section
            // ends.
            runAnimationStep();
        }
    }

    /**
     * Hides every section and clears every bar, and shows 0 credits. Clearing state and then
     * cancelling the running step and the pending delay stops any chain in progress. Clearing
     * progress starts the credit count over.
     */
    private void resetState() {
        setViewVisible(emailButton, false);

        setViewAlpha(casesLayout, 0.0f);
        setViewAlpha(rapidQuestionsLayout, 0.0f);
        setViewAlpha(quickPixLayout, 0.0f);
        setViewAlpha(mskLayout, 0.0f);
        setViewAlpha(podcastsLayout, 0.0f);

        setBarProgress(casesBar, 0);
        setBarProgress(rapidQuestionsBar, 0);
        setBarProgress(quickPixBar, 0);
        setBarProgress(mskBar, 0);
        setBarProgress(podcastsBar, 0);
        setBarProgress(cmeBar, 0);

        setViewAlpha(casesCountText, 0.0f);
        setViewAlpha(rapidQuestionsCountText, 0.0f);
        setViewAlpha(quickPixCountText, 0.0f);
        setViewAlpha(mskCountText, 0.0f);
        setViewAlpha(podcastsCountText, 0.0f);

        setViewAlpha(cmeText, 1.0f);
        setViewAlpha(cmeCreditsText, 1.0f);

        if (cmeText != null) {
            cmeText.setText("0");
        }

        MainActivity activity = getMainActivity();

        if ((activity != null) && (cmeCreditsText != null)) {
            String credits = activity.getResources().getString(R.string.cme_no_credits_earned);
            cmeCreditsText.setText(credits);
        }

        state = null;
        progress = 0.0f;

        // With state null, the end callback of the cancelled step does nothing.
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts the animator or delay for the current phase. Each one carries animatorListener, so
     * its end calls advanceAnimation.
     */
    private void runAnimationStep() {
        ObjectAnimator animator = null;
        boolean success = false;

        if (state != null) {
            switch(state.phase) {
                case FadeInViewGroup:
                    if (state.layout != null) {
                        float[] values = new float[] { 0.0f, 1.0f };
                        animator = ObjectAnimator.ofFloat(state.layout, "alpha", values);
                        animator.setDuration(500);
                        animator.setInterpolator(new DecelerateInterpolator(1.0f));
                        animator.addListener(animatorListener);
                        animator.start();

                        success = true;
                    }
                    break;

                case Progress:
                    if (state.bar != null) {
                        // This local progress is the section's completed fraction, not the credit
                        // field. Example: 10 of 40 gives 0.25, so the bar rises to 250 of 1000
                        // over 500 ms; a full section takes 2000 ms.
                        float progress = (float) state.count / (float) state.total;
                        int duration = (int) Math.ceil(2000 * progress);
                        int progressValue = AppUtils.clampInt((int) Math.ceil(1000.0f * progress), 0, 1000);

                        animator = ObjectAnimator.ofInt(state.bar, "progress", 0, progressValue);
                        animator.setDuration(duration);
                        animator.addListener(animatorListener);
                        animator.start();

                        success = true;
                    }

                    break;

                case FadeInText:
                    if (state.text != null) {
                        int duration = 100;
                        float[] values = new float[] { 0.0f, 1.0f };
                        animator = ObjectAnimator.ofFloat(state.text, "alpha", values);
                        animator.setDuration(duration);
                        animator.setInterpolator(new DecelerateInterpolator(1.0f));
                        animator.addListener(animatorListener);
                        animator.start();

                        success = true;
                    }
                    break;

                // A 250 ms pause. With no animator here, the runnable calls advanceAnimation
                // itself.
                case Delay:
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() { advanceAnimation(); }
                        }, 250);

                        success = true;
                    }
                    break;

                case CMEProgress:
                    if (cmeBar != null) {
                        float oldProgress = progress;
                        float newProgress = AppUtils.clampFloat(state.increment + progress, progress, 5.0f);

                        // With no gain, such as an increment of 0 or progress already at 5, the
                        // phase jumps to CMETextFadeIn with nothing started, so the call below
                        // ends the section.
                        if (oldProgress >= newProgress) {
                            state.phase = AnimationPhase.CMETextFadeIn;
                            break;
                        }

                        // Example: going from 0.8 to 1.4 credits animates the bar from 160 to 280.
                        int oldProgressValue = AppUtils.clampInt((int) Math.floor(1000.0f * oldProgress / 5.0f), 0, 1000);
                        int newProgressValue = AppUtils.clampInt((int) Math.floor(1000.0f * newProgress / 5.0f), 0, 1000);
                        // 800 ms per credit gained, with at least 500 ms. A gain of 0.6 credits
                        // would give 480 ms, raised to 500.
                        float duration = Math.max(800.0f * (newProgress - oldProgress), 500.0f);

                        animator = ObjectAnimator.ofInt(cmeBar, "progress", oldProgressValue, newProgressValue);
                        animator.setDuration((int) Math.ceil(duration));
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.addListener(animatorListener);
                        animator.start();

                        success = true;
                    }
                    break;

                case CMETextFadeOut:
                    if ((cmeText != null) && (cmeCreditsText != null)) {
                        float[] values = new float[] { 1.0f, 0.0f };
                        animator = ObjectAnimator.ofFloat(cmeText, "alpha", values);
                        animator.setDuration(250);
                        animator.addListener(animatorListener);
                        animator.start();

                        // This fade has no listener. It has the same duration as the first fade,
                        // which alone moves the chain on once.
                        animator = ObjectAnimator.ofFloat(cmeCreditsText, "alpha", values);
                        animator.setDuration(250);
                        animator.start();

                        success = true;
                    }
                    break;

                case CMETextFadeIn:
                    if ((cmeText != null) && (cmeCreditsText != null)) {
                        float[] values = new float[] { 0.0f, 1.0f };
                        animator = ObjectAnimator.ofFloat(cmeText, "alpha", values);
                        animator.setDuration(100);
                        animator.addListener(animatorListener);
                        animator.start();

                        // Again only the first of the two fades carries the listener.
                        animator = ObjectAnimator.ofFloat(cmeCreditsText, "alpha", values);
                        animator.setDuration(100);
                        animator.start();

                        success = true;
                    }
                    break;
            }
        }

        // No animation was started for this step, so move straight on to the next one
        if (!success) {
            // The listener ignores its argument, so null is passed. This runs at once inside the
            // current call, so several skipped phases can follow each other without waiting.
            animatorListener.onAnimationEnd(null);
        }
    }






    /**
     * Shows the name overlay with an empty, focused field and asks for the soft keyboard. The send
     * button starts disabled until the watcher sees a name.
     */
    private void showNameEntry() {
        MainActivity activity = getMainActivity();

        if ((activity != null) && (overlayView != null) && (nameEdit != null)) {
            activity.showFullscreenOverlayView(overlayView);

            if (nameEdit != null) {
                nameEdit.setText("");
                nameEdit.requestFocus();

                InputMethodManager imm =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            setViewEnabled(sendEmailButton, false);
        }
    }

    /**
     * Builds the certificate from the typed name and the whole credits, and offers it as a PNG
     * attachment through a share chooser. Any failure ends in a long toast.
     */
    private void sendCertificateEmail() {
        MainActivity activity = getMainActivity();

        if (activity != null) {
            String name = ((nameEdit == null) || (nameEdit.getText() == null)) ? null : nameEdit.getText().toString();
            // Example: progress 2.7 is cut to 2 credits.
            File image = createCertificateImage(name, AppUtils.clampInt((int) progress, 0, 5));
            String message = null;

            if (image != null) {
                String subject = activity.getResources().getString(R.string.cme_email_subject);
                // getUriForFile needs a FileProvider declared with this authority that covers the
                // file's folder. The read grant flag below lets the chosen app open the URI.
                Uri imageContentURI = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".fileprovider",
                        image);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_STREAM, imageContentURI);
                emailIntent.setType("image/png");

                try {
                    startActivity(Intent.createChooser(emailIntent,
                            activity.getResources().getString(R.string.title_cme_send_email)));
                    // The overlay closes only when a chooser was started.
                    activity.hideOverlay();
                } catch (ActivityNotFoundException ex) {
                    // No app can take the intent, so the overlay stays open and a toast explains
                    // why.
                    message = activity.getResources().getString(R.string.error_no_email_client);
                }

            } else {
                message = activity.getResources().getString(R.string.error_creating_certificate);
            }

            if (message != null) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }



    @Override
    public void initialize(Bundle savedInstanceState) {
    }

    @Override
    public void setupView(View view) {
        super.setupView(view);

        if (view == overlayView) {
            hideKeyboard();
        }
    }

    /**
     * One listener serves all three buttons, which are told apart by identity. The close button
     * only hides the overlay.
     */
    @Override
    public void onClick(View view) {
        if (view == emailButton) {
            showNameEntry();
        } else if (view == sendEmailButton) {
            sendCertificateEmail();
        } else if (view == closeButton) {
            MainActivity activity = getMainActivity();

            if (activity != null) {
                activity.hideOverlay();
            }
        }
    }

    /**
     * Binds the progress screen and inflates the overlay and certificate layouts without a parent,
     * since they are shown or drawn elsewhere. Marks the fragment for a fresh run, so onStart
     * starts the chain.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cme, container, false);

        if (view != null) {
            casesLayout = AppUtils.castTo(view.findViewById(R.id.layout_cases), ViewGroup.class);
            rapidQuestionsLayout = AppUtils.castTo(view.findViewById(R.id.layout_rapidquestions), ViewGroup.class);
            quickPixLayout = AppUtils.castTo(view.findViewById(R.id.layout_quickpix), ViewGroup.class);
            mskLayout = AppUtils.castTo(view.findViewById(R.id.layout_msk), ViewGroup.class);
            podcastsLayout = AppUtils.castTo(view.findViewById(R.id.layout_podcasts), ViewGroup.class);

            casesBar = AppUtils.castTo(view.findViewById(R.id.progressbar_cases), ProgressBar.class);
            rapidQuestionsBar = AppUtils.castTo(view.findViewById(R.id.progressbar_rapidquestions), ProgressBar.class);
            quickPixBar = AppUtils.castTo(view.findViewById(R.id.progressbar_quickpix), ProgressBar.class);
            mskBar = AppUtils.castTo(view.findViewById(R.id.progressbar_msk), ProgressBar.class);
            podcastsBar = AppUtils.castTo(view.findViewById(R.id.progressbar_podcasts), ProgressBar.class);
            cmeBar = AppUtils.castTo(view.findViewById(R.id.progressbar_cme), ProgressBar.class);

            casesCountText = AppUtils.castTo(view.findViewById(R.id.textview_num_cases), TextView.class);
            rapidQuestionsCountText = AppUtils.castTo(view.findViewById(R.id.textview_num_rapidquestions), TextView.class);
            quickPixCountText = AppUtils.castTo(view.findViewById(R.id.textview_num_quickpix), TextView.class);
            mskCountText = AppUtils.castTo(view.findViewById(R.id.textview_num_msk), TextView.class);
            podcastsCountText = AppUtils.castTo(view.findViewById(R.id.textview_num_podcasts), TextView.class);

            cmeText = AppUtils.castTo(view.findViewById(R.id.textview_cme), TextView.class);
            cmeCreditsText =  AppUtils.castTo(view.findViewById(R.id.textview_cme_num_credits_earned), TextView.class);

            emailButton = AppUtils.castTo(view.findViewById(R.id.button_email), Button.class);
        }

        overlayView = inflater.inflate(R.layout.view_cme_name, null, false);

        if (overlayView != null) {
            sendEmailButton = AppUtils.castTo(overlayView.findViewById(R.id.button_send_email), Button.class);
            closeButton = AppUtils.castTo(overlayView.findViewById(R.id.button_close), ImageButton.class);

            nameEdit = AppUtils.castTo(overlayView.findViewById(R.id.edittext_name), EditText.class);
        }

        certificateView = inflater.inflate(R.layout.view_cme_certificate, null, false);

        if (certificateView != null) {
            certificateCreditsText = AppUtils.castTo(certificateView.findViewById(R.id.textview_certificate_cme_credits), TextView.class);
            certificateNameText = AppUtils.castTo(certificateView.findViewById(R.id.textview_certificate_name), TextView.class);
            certificateCompletedText = AppUtils.castTo(certificateView.findViewById(R.id.textview_certificate_completed_credits), TextView.class);
            certificateDateText = AppUtils.castTo(certificateView.findViewById(R.id.textview_certificate_date), TextView.class);
        }

        // These listeners and the name watcher are removed again in onDestroyView.
        setClickListener(emailButton, this);
        setClickListener(sendEmailButton, this);
        setClickListener(closeButton, this);

        if (nameEdit != null) {
            if (nameWatcher != null) {
                nameEdit.addTextChangedListener(nameWatcher);
            }
        }

        needsReset = true;
        return view;
    }

    @Override
    public void onDestroyView() {

        // Detaches what onCreateView attached, so the discarded views no longer call into the
        // fragment.
        setClickListener(emailButton, null);
        setClickListener(sendEmailButton, null);
        setClickListener(closeButton, null);

        if (nameEdit != null) {
            if (nameWatcher != null) {
                nameEdit.removeTextChangedListener(nameWatcher);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only a newly built view replays the animation. The reset comes first, so the chain
        // begins from zero credits with every section hidden.
        if (needsReset) {
            resetState();
            setSection(Section.Cases);
            needsReset = false;
        }
    }
}
