/*
 * Runs one case as a step-by-step study screen: an optional intro description, then each question
 * with a free-text answer box, then the textbook answer, section by section, and finally moves to
 * another screen chosen by the entry mode. onCreateView inflates the main layout and seven panel
 * views, looks up their controls, and ends with setCase, which resets the position and calls
 * updateCaseView to fill every panel for the current section. The position is held in currentCase,
 * sectionIndex, questionIndex and currentView, and the Next button moves it forward in onClick.
 * The info, pearls, links and zoom panels are shown as full-screen overlays through the main
 * activity. onGlobalLayout resizes the question text's scroll area against the answer box while
 * the question panel is showing.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Acts as the click listener for every button it uses and as the global layout listener of
 * contentsLayout. Each registration in onCreateView has a matching removal in onDestroyView, so a
 * view added to one list must be added to the other.
 */
public class CaseFragment extends BaseFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Records which screen opened this fragment. It is carried as an int under the "Entry" bundle
     * key and decides where openDestination goes and how markCaseRead records the case.
     */
    public enum Mode {
        CaseListByNumber(0),
        CaseListByName(1),
        RandomCase(2),
        RapidQuestion(3),
        QuickPixByNumber(4),
        QuickPixByName(5),
        MiniExam(6);

        /**
         * The int stored in bundles; fromValue matches on it, so the numbers must stay distinct
         * and stable.
         */
        private final int value;

        Mode(int value) {
            this.value = value;
        }

        /**
         * Searches all constants in order; an unknown value such as 9 falls back to
         * CaseListByNumber, the same default the getInt calls use.
         */
        public static Mode fromValue(int value) {
            for (Mode mode : Mode.values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return CaseListByNumber;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Panel views inflated with no parent; intro, question and answer are swapped into
     * contentsLayout by showPanel, and the rest are handed to the main activity as overlays.
     */
    private View introView = null;
    private View questionView = null;
    private View answerView = null;
    private View infoView = null;
    private View pearlsView = null;
    private View linksView = null;
    private View quickPixView = null;

    /**
     * Holds the panel that showPanel last added; currentView records which one it is so it can be
     * removed on the next swap.
     */
    private ViewGroup contentsLayout = null;

    private ImageButton flagButton = null;
    private TextView titleText = null;

    private TextView infoTitleText = null;
    private TextView quickPixTitleText = null;
    private PinchZoomImageView quickPixImage = null;

    private TextView infoText = null;
    private RelativeLayout infoPixZoomLayout = null;
    private ImageButton infoPixZoomButton = null;

    private WebView pearlsWebView = null;
    private WebView linksWebView = null;

    private ImageView backgroundImage = null;
    private View topView = null;
    private Button questionButton1 = null;
    private Button questionButton2 = null;
    private Button questionButton3 = null;
    private Button questionButton4 = null;
    private Button questionButton5 = null;
    private Button questionButton6 = null;
    private Button questionButton7 = null;
    /**
     * Group holding the seven question buttons; it is shown only when the current section has more
     * than one question.
     */
    private ViewGroup questionButtons = null;
    private ImageButton pearlsButton = null;
    private ImageButton linksButton = null;
    private ImageButton nextButton = null;
    private ImageButton doneButton = null;

    private ImageButton infoCloseButton = null;
    private ImageButton quickPixCloseButton = null;
    private ImageButton pearlsCloseButton = null;
    private ImageButton linksCloseButton = null;

    /**
     * Not found in this fragment's layout; setupOptionButton supplies it. It is made visible only
     * when the current section has a description.
     */
    private Button infoButton = null;
    private TextView introText = null;
    private RelativeLayout introPixZoomLayout = null;
    private ImageButton introPixZoomButton = null;

    private ScrollView questionScroll = null;
    private TextView questionText = null;
    private EditText answerEdit = null;

    private TextView yourAnswerText = null;
    private WebView answerWebView = null;

    /**
     * The formatter writes into htmlBuffer, so every use must reset the buffer length to 0 first
     * or the previous page's HTML would stay in front of the new text.
     */
    private StringBuilder htmlBuffer = null;
    private Formatter formatter = null;

    /**
     * Overwritten from the "Entry" value by initialize and onCreateView.
     */
    private Mode mode = Mode.CaseListByNumber;
    /**
     * Null until showPanel first runs; the Next button treats null as "show the intro".
     */
    private View currentView = null;
    private Question currentCase = null;
    /**
     * Zero-based section and question positions within currentCase; setCase resets both to 0.
     */
    private int sectionIndex = 0;
    private int questionIndex = 0;


    public CaseFragment() {
        super();
        htmlBuffer = new StringBuilder();
        // The formatter is bound to htmlBuffer and to the Canadian locale, so the %d font size is
        // formatted with that locale rather than the device default.
        formatter = new Formatter(htmlBuffer, Locale.CANADA);
    }


    //Private Methods
    private void selectQuestion(int index) {
        // Marks only the button whose zero-based position equals index; an index outside 0 to 6
        // leaves all seven unselected.
        setSelectedState(questionButton1, index == 0);
        setSelectedState(questionButton2, index == 1);
        setSelectedState(questionButton3, index == 2);
        setSelectedState(questionButton4, index == 3);
        setSelectedState(questionButton5, index == 4);
        setSelectedState(questionButton6, index == 5);
        setSelectedState(questionButton7, index == 6);
    }

    /**
     * Null-tolerant so buttons missing from the layout are skipped.
     */
    private void setSelectedState(View view, boolean selected) {
        if (view != null)
            view.setSelected(selected);
    }

    /**
     * Puts the case image on the zoom button and gives its container a height that keeps the
     * image's aspect ratio at the container's current layout width.
     */
    private void bindPixZoom(RelativeLayout view, ImageButton button) {
        // Without a button or a case, both the button and its container are left unchanged.
        if ((button == null) || (currentCase == null)) return;
        Drawable image = currentCase.getImage();
        button.setImageDrawable(image);
        if (view != null) {
            RelativeLayout.LayoutParams parameters = AppUtils.castTo(view.getLayoutParams(), RelativeLayout.LayoutParams.class);
            if ((parameters != null) && (image != null)) {
                int width = parameters.width;
                float imageWidth = (float)image.getIntrinsicWidth();
                // Example: a width of 300 and a 600 by 400 image give 300 * 400 / 600 = 200 for
                // the height.
                parameters.height = (int)(((float) width) * image.getIntrinsicHeight() / imageWidth);
                view.setLayoutParams(parameters);
            }
            // GONE rather than INVISIBLE, so an image-less container takes no space.
            view.setVisibility((image != null) ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Every case change goes through here so the position always starts at section 0, question 0.
     * The image is loaded before updateCaseView because bindPixZoom and quickPixImage read it
     * there; onDestroyView releases it with clearImage.
     */
    private void setCase(Question theCase) {
        currentCase = theCase;
        sectionIndex = 0;
        questionIndex = 0;
        if (currentCase != null) {
            currentCase.loadImage(getMainActivity());
        }
        updateCaseView();

    }

    /**
     * Switches the top area between wrap-content height and a height of 0.
     */
    private void setQuestionHeightWrap(boolean bWrap) {
        if (topView != null) {
            RelativeLayout.LayoutParams parameters = AppUtils.castTo(topView.getLayoutParams(), RelativeLayout.LayoutParams.class);
            if (parameters == null) return;
            if ((bWrap) && (parameters.height != ViewGroup.LayoutParams.WRAP_CONTENT)) {
                parameters.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                // When the height already has the requested value, it returns without calling
                // setLayoutParams, so no new layout is requested.
                if ((!bWrap) && (parameters.height != 0))
                    parameters.height = 0;
                else
                    return; //Bail early
            }
            topView.setLayoutParams(parameters);
        }
    }

    /**
     * Swaps the displayed panel; a null view leaves the current panel in place. Panels must only
     * be attached here, since addView fails on a view that already has a parent.
     */
    private void showPanel(View view) {
        if (contentsLayout == null) return;
        if (view == null) return;
        if (currentView != null) contentsLayout.removeView(currentView);
        contentsLayout.addView(view);
        currentView = view;
    }

    /**
     * Uses INVISIBLE, so hidden controls keep their space and the header layout does not shift.
     */
    private void setViewVisible(View view, boolean bShow) {
        if (view != null) {
            view.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Null when there is no case, no section at sectionIndex or no question at questionIndex; the
     * Next handling in onClick uses that null to detect the end of a section.
     */
    private QuestionAnswer currentAnswer() {
        QuestionSet set = currentPage();
        return (set != null) ? set.getQuestion(questionIndex) : null;
    }

    private QuestionSet currentPage() {
        return (currentCase != null) ? currentCase.getSection(sectionIndex) : null;
    }

    /**
     * Records the case first, even when no activity is available, then picks the next fragment and
     * its "Entry" argument from the mode.
     */
    private void openDestination() {
        markCaseRead();
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }

        Bundle args = null;
        Class fragmentClass = null;
        switch(mode) {
            case CaseListByNumber:
                args = new Bundle();
                args.putInt("Entry", Mode.CaseListByNumber.getValue());
                fragmentClass = CaseListFragment.class;
                break;
            case CaseListByName:
                args = new Bundle();
                args.putInt("Entry", Mode.CaseListByName.getValue());
                fragmentClass = CaseListFragment.class;
                break;
            case QuickPixByNumber:
                args = new Bundle();
                args.putInt("Entry", Mode.QuickPixByNumber.getValue());
                fragmentClass = QuickPixFragment.class;
                break;
            case QuickPixByName:
                args = new Bundle();
                args.putInt("Entry", Mode.QuickPixByName.getValue());
                fragmentClass = QuickPixFragment.class;
                break;
            case RapidQuestion:
                // RapidQuestion and RandomCase reopen this same fragment class; the new case is
                // stored in AppData first because initialize and onCreateView read the case from
                // getCurrentItem.
                Question nextCase = AppData.getInstance().getNextRapidQuestion(currentCase);
                if (nextCase != null) {
                    AppData.getInstance().setCurrentItem(nextCase);
                    args = new Bundle();
                    args.putInt("Entry", Mode.RapidQuestion.getValue());
                    fragmentClass = CaseFragment.class;
                }
                else {
                    // When no rapid question follows, the list screen opens with null arguments.
                    fragmentClass = RapidQuestionsFragment.class;
                }
                break;
            case RandomCase:
                AppData.getInstance().setCurrentItem(AppData.getInstance().nextRandomItem());
                args = new Bundle();
                args.putInt("Entry", Mode.RandomCase.getValue());
                fragmentClass = CaseFragment.class;
                break;
            case MiniExam:
                args = new Bundle();
                args.putInt("Entry", Mode.MiniExam.getValue());
                fragmentClass = MiniExamFragment.class;
                break;
            default:
                args = new Bundle();
                args.putInt("Entry", Mode.CaseListByNumber.getValue());
                fragmentClass = CaseListFragment.class;
                break;
        }

        mainActivity.showFragment(fragmentClass, args);

    }

    /**
     * Both the Done button and running past the last section lead here.
     */
    private void openNextScreen() {
        openDestination();
    }

    /**
     * Gathers text from the current section and case, fills the header, overlays and buttons, then
     * shows the intro panel when the section has a description and the question panel otherwise.
     */
    private void updateCaseView() {
        QuestionSet page = currentPage();
        long questionCount = 0;
        String subtitle = null;
        String description = null;
        // Starts empty rather than null so descriptions can be appended with +=; a case with no
        // descriptions leaves the info text empty.
        String intro = "";
        String pearls = null;
        String links = null;
        boolean flag = false;

        if ((currentCase != null) && (page != null)) {
            questionCount = page.getQuestionCount();
            description = page.getDescription();
            pearls = currentCase.getPearls();
            links = currentCase.getLinks();
            flag = currentCase.isFlagged();
            subtitle = currentCase.getSubtitle();
            // Example: a subtitle "A" on a two-section case at sectionIndex 1 becomes "A-2"; a
            // single-section case keeps "A".
            if ((currentCase.getSectionCount() > 1) && (subtitle != null)) {
                subtitle += "-" + Integer.toString(sectionIndex + 1);
            }

            // Includes the current section, so at sectionIndex 1 with both sections described the
            // info text is the first description, a blank line, then the second.
            for (int i = 0; i < sectionIndex + 1; ++i) {
                QuestionSet section = currentCase.getSection(i);
                if ((section != null) && (section.getDescription() != null)) {
                    if (intro.length() > 0) {
                        intro += "\n\n";
                    }
                    intro += section.getDescription();
                }
            }
        }

        if (flagButton != null) {
            flagButton.setSelected(flag);
        }
        // Example: three questions show buttons 1 to 3 and hide 4 to 7; without a section all
        // seven stay hidden, and a count above 7 has no button for the extra questions.
        setViewVisible(questionButton1, questionCount >= 1);
        setViewVisible(questionButton2, questionCount >= 2);
        setViewVisible(questionButton3, questionCount >= 3);
        setViewVisible(questionButton4, questionCount >= 4);
        setViewVisible(questionButton5, questionCount >= 5);
        setViewVisible(questionButton6, questionCount >= 6);
        setViewVisible(questionButton7, questionCount >= 7);
        // Hidden here; showIntroView or showQuestionView, called at the end, decides whether the
        // group appears.
        setViewVisible(questionButtons, false);
        if (titleText != null) titleText.setText(subtitle);
        if (infoTitleText != null) infoTitleText.setText(subtitle);
        if (quickPixTitleText != null) quickPixTitleText.setText(subtitle);
        if (infoText != null) infoText.setText(intro);
        // The pearls button shows only when there are pearls and a web view to hold them.
        boolean hidden = false;
        if ((pearlsWebView != null) && (pearls != null)) {
            htmlBuffer.setLength(0);
            // Wraps the pearls in a styled page with a 14px body font.
            formatter.format("<!doctype html><html><head><style>body { font-family: &quot;Droid Sans&quot;; font-style: normal; font-size: %dpx; color:#333333 } ul { padding-left: 10px; } emph { color: #4f2b8a; font-weight: bold; }</style></head><body>%s</body></html>", 14, pearls);
            pearlsWebView.loadDataWithBaseURL("", htmlBuffer.toString(), "text/html", "UTF-8", null);
        } else {
            hidden = true;
        }
        setViewVisible(pearlsButton, !hidden);

        hidden = false;
        if ((linksWebView != null) && (links != null)) {
            // Links are loaded as given, without the styled wrapper the pearls get.
            linksWebView.loadDataWithBaseURL("", links, "text/html", "UTF-8", null);
        } else {
            hidden = true;
        }
        setViewVisible(linksButton, !hidden);

        // The info overlay and the intro panel show the same case image.
        bindPixZoom(infoPixZoomLayout, infoPixZoomButton);
        bindPixZoom(introPixZoomLayout, introPixZoomButton);
        if (quickPixImage != null) {
            if (currentCase != null) {
                quickPixImage.setImageDrawable(currentCase.getImage());
            }
        }
        // A section with a description always starts at its intro; one without goes straight to
        // its first question.
        if (description != null) {
            showIntroView();
        } else {
            showQuestionView();
        }
    }

    /**
     * Shows the textbook answer beside the user's typed answer, decides which header controls
     * appear and whether Next or Done follows, then shows the answer panel.
     */
    private void updateAnswerView() {
        QuestionSet page = currentPage();
        QuestionAnswer answer = currentAnswer();
        if ((answerWebView != null) && (answer != null)) {
            htmlBuffer.setLength(0);
            // Same wrapper as the pearls, but with a 16px body font.
            formatter.format("<!doctype html><html><head><style>body { font-family: &quot;Droid Sans&quot;; font-style: normal; font-size: %dpx; color:#333333 } ul { padding-left: 10px; } emph { color: #4f2b8a; font-weight: bold; }</style></head><body>%s</body></html>", 16, answer.getAnswer());
            // Formatter.toString returns its destination's text, which here is htmlBuffer.
            answerWebView.loadDataWithBaseURL("", formatter.toString(), "text/html", "UTF-8", null);
        }

        if ((yourAnswerText != null) && (answerEdit != null)) {
            String myAnswer = answerEdit.getText().toString();
            // The typed answer is trimmed only for display; the edit box keeps its text until the
            // next question clears it.
            yourAnswerText.setText(myAnswer.trim());
        }
        setViewVisible(infoButton, (page != null) && (page.getDescription() != null));
        setViewVisible(titleText, false);
        setViewVisible(questionButtons, (page != null) && (page.getQuestionCount() > 1));
        selectQuestion(questionIndex);

        // The top area wraps its content when the case has pearls or links or the section has
        // several questions, since those controls need room; otherwise its height is set to 0.
        setQuestionHeightWrap(         (   (currentCase != null) &&   ((currentCase.getPearls() != null) || (currentCase.getLinks() != null))   )
                || ((page != null)  && (page.getQuestionCount() > 1))   );

        // Stays false without a case, and stays true for a case with no sections, which then shows
        // Done.
        boolean lastQuestion = false;
        if (currentCase != null) {
            lastQuestion = true;
            if (currentCase.getSectionCount() > 0) {
                // Only the last section can hold the last question. Example: with 2 sections and 3
                // questions in the last, sectionIndex 1 with questionIndex 2 is last, but
                // questionIndex 1 is not.
                if (sectionIndex >= currentCase.getSectionCount() - 1) {
                    QuestionSet lastSet = currentCase.getSection(currentCase.getSectionCount() - 1);
                    if ((lastSet != null) && (questionIndex < lastSet.getQuestionCount() - 1))  lastQuestion = false;
                } else {
                    lastQuestion = false;
                }
            }
        }

        // The flag button is shown only for editable cases.
        setViewVisible(flagButton, (currentCase != null) && currentCase.isEditable());
        setViewVisible(nextButton, !lastQuestion);
        setViewVisible(doneButton, lastQuestion);
        showPanel(answerView);
    }

    /**
     * Records the case when leaving it. In mini-exam mode it flags the exam entry that holds this
     * exact case object, stopping at the first match and toggling only an unflagged entry so it
     * ends flagged. Otherwise it passes true and the case's current flag state to setFlags, so the
     * flag keeps its value.
     */
    private void markCaseRead() {
        if (currentCase == null) return;
        if (mode == Mode.MiniExam) {
            ExamSet miniExam = AppData.getInstance().getMiniExam();
            ArrayList<ExamEntry> entries = (miniExam != null) ? miniExam.getEntries() : null;
            if (entries != null) {
                for (ExamEntry item : entries) {
                    if ((item != null) && (item.getItem() == currentCase)) {
                        if (!item.isFlagged()) item.toggleFlag();
                        break;
                    }
                }
            }

        } else {
            currentCase.setFlags(true, currentCase.isFlagged());
        }
    }

    /**
     * From the intro, Next is always shown and Done hidden, so the user always moves on to a
     * question; the title is shown and the question buttons are hidden.
     */
    private void showIntroView() {
        QuestionSet page = currentPage();
        if ((introText != null) && (page != null)) {
            introText.setText(page.getDescription());
        }
        setViewVisible(infoButton, false);
        setViewVisible(titleText, true);
        setViewVisible(questionButtons, false);
        setQuestionHeightWrap(true);
        setViewVisible(flagButton, (currentCase != null) && currentCase.isEditable());
        setViewVisible(nextButton, true);
        setViewVisible(doneButton, false);
        showPanel(introView);
    }

    /**
     * Clears the typed answer and blanks the answer web view with a transparent background, so the
     * previous answer is not shown when the answer panel next appears.
     */
    private void showQuestionView() {
        QuestionSet page = currentPage();
        QuestionAnswer answer = currentAnswer();
        if (answerEdit != null) {
            answerEdit.setText("");
        }
        if ((questionText != null) && (answer != null)) {
            questionText.setText(answer.getQuestion());
        }
        if (answerWebView != null) {
            answerWebView.loadUrl("about:blank");
            answerWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        setViewVisible(infoButton, (page != null && (page.getDescription() != null)));
        // The title appears only when there are no question buttons, that is with no section or at
        // most one question.
        setViewVisible(titleText, (page == null) || (page.getQuestionCount() <= 1));
        setViewVisible(questionButtons, (page != null && (page.getQuestionCount() > 1)));
        selectQuestion(questionIndex);

        setQuestionHeightWrap(true);
        setViewVisible(flagButton, (currentCase != null) && currentCase.isEditable());
        setViewVisible(nextButton, true);
        setViewVisible(doneButton, false);
        showPanel(questionView);
    }


    //Public API
    @Override
    public void setupOptionButton(Context context, Button button) {
        // The button is kept and starts invisible; the show methods set its visibility afterwards.
        infoButton = button;
        if ((infoButton != null) && (context != null)) {
            Resources resources = context.getResources();
            String buttonName = resources.getString(R.string.option_case_info);
            infoButton.setText(buttonName);
            infoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the mode from the given bundle and rebinds the case in AppData; a null bundle keeps
     * the previous mode, and a bundle without "Entry" resets it to CaseListByNumber.
     */
    @Override
    public void initialize(Bundle data) {
        if (data != null) {
           mode = Mode.fromValue(data.getInt("Entry", Mode.CaseListByNumber.getValue()));
        }
        setCase(AppData.getInstance().getCurrentItem());
    }

    /**
     * Shows the info overlay after hiding the keyboard; it does nothing without an activity or an
     * info view.
     */
    @Override
    public void onRefresh() {
        MainActivity activity = getMainActivity();
        if ((activity != null) && (infoView != null)) {
            hideKeyboard();
            activity.showFullscreenOverlayView(infoView);
        }
    }

    /**
     * Dispatches on the identity of the clicked view, so each field must point to the exact view
     * that got this listener.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        if (view == flagButton) {
            if (currentCase != null) {
                currentCase.toggleFlag();
                flagButton.setSelected(currentCase.isFlagged());
            }
        } else if (view == questionButton1) {
            hideKeyboard();
            questionIndex = 0;
            showQuestionView();
        } else if (view == questionButton2) {
            hideKeyboard();
            questionIndex = 1;
            showQuestionView();
        } else if (view == questionButton3) {
            hideKeyboard();
            questionIndex = 2;
            showQuestionView();
        } else if (view == questionButton4) {
            hideKeyboard();
            questionIndex = 3;
            showQuestionView();
        } else if (view == questionButton5) {
            hideKeyboard();
            questionIndex = 4;
            showQuestionView();
        } else if (view == questionButton6) {
            hideKeyboard();
            questionIndex = 5;
            showQuestionView();
        } else if (view == questionButton7) {
            hideKeyboard();
            questionIndex = 6;
            showQuestionView();
        } else if (view == pearlsButton) {
            MainActivity activity = getMainActivity();
            if ((activity == null) || (pearlsView == null)) return;
            hideKeyboard();
            activity.showFullscreenOverlayView(pearlsView);
        } else if (view == linksButton) {
            MainActivity activity = getMainActivity();
            if ((activity == null) || (linksView == null)) return;
            hideKeyboard();
            activity.showFullscreenOverlayView(linksView);
        } else if ((view == introPixZoomButton) || (view == infoPixZoomButton)) {
            MainActivity activity = getMainActivity();
            if ((activity == null) || (quickPixView == null))
                return;
            hideKeyboard();
            activity.showFullscreenOverlayView(quickPixView);
            if (quickPixImage != null) {
                quickPixImage.resetZoom();
            }
        } else if ((view == infoCloseButton) || (view == quickPixCloseButton) || (view == pearlsCloseButton) || (view == linksCloseButton)) {
            MainActivity activity = getMainActivity();
            if (activity != null) {
                activity.hideOverlay();
            }
        } else if (view == nextButton) {
            hideKeyboard();
            // Next steps through intro, question and answer; from the answer it moves to the
            // following question, or to the next section's first question, or leaves the case.
            if (currentView == null) {
                showIntroView();
            } else if (currentView == introView) {
                showQuestionView();
            } else if (currentView == questionView) {
                updateAnswerView();
            } else if (currentView == answerView) {
                // Example: at the answer to question index 1 of a two-question section 0, index 2
                // gives no question, so the position becomes section 1, question 0.
                ++questionIndex;
                if (currentAnswer() == null) {
                    ++sectionIndex;
                    questionIndex = 0;
                    // When the next section has a first question, updateCaseView redraws the
                    // header and shows that section's intro or question; past the last section the
                    // case is left.
                    if (currentAnswer() != null) {
                        updateCaseView();
                    } else {
                        openNextScreen();
                    }
                } else {
                    showQuestionView();
                }
            }
        } else if (view == doneButton) {
            hideKeyboard();
            openNextScreen();
        }
        else if ((view == backgroundImage) || (view == questionText)) {
            hideKeyboard();
        }
    }

    /**
     * Reads the mode from the arguments, inflates the layouts, looks up every control and attaches
     * listeners. setCase runs last so all fields are set before updateCaseView uses them; with a
     * null inflater every lookup is skipped and the null checks elsewhere let setCase still run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mode = Mode.fromValue(args.getInt("Entry", Mode.CaseListByNumber.getValue()));
        }
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.fragment_case, container, false);
            // Panels are inflated without a parent so showPanel or the activity's overlay can
            // attach them later.
            introView = inflater.inflate(R.layout.view_case_intro, null, false);
            questionView = inflater.inflate(R.layout.view_case_question, null, false);
            answerView = inflater.inflate(R.layout.view_case_answer, null, false);
            infoView = inflater.inflate(R.layout.view_case_info, null, false);
            pearlsView = inflater.inflate(R.layout.view_case_pearls, null, false);
            linksView = inflater.inflate(R.layout.view_case_links, null, false);
            quickPixView = inflater.inflate(R.layout.view_case_quick_pix_zoom, null, false);
        }

        if (view != null) {
            contentsLayout = AppUtils.castTo(view.findViewById(R.id.contents_layout), ViewGroup.class);
            backgroundImage = AppUtils.castTo(view.findViewById(R.id.imageview_background), ImageView.class);
            flagButton = AppUtils.castTo(view.findViewById(R.id.button_flag), ImageButton.class);
            titleText = AppUtils.castTo(view.findViewById(R.id.textview_case_title), TextView.class);
            topView = view.findViewById(R.id.view_top);
            questionButton1 = AppUtils.castTo(view.findViewById(R.id.button_question1), Button.class);
            questionButton2 = AppUtils.castTo(view.findViewById(R.id.button_question2), Button.class);
            questionButton3 = AppUtils.castTo(view.findViewById(R.id.button_question3), Button.class);
            questionButton4 = AppUtils.castTo(view.findViewById(R.id.button_question4), Button.class);
            questionButton5 = AppUtils.castTo(view.findViewById(R.id.button_question5), Button.class);
            questionButton6 = AppUtils.castTo(view.findViewById(R.id.button_question6), Button.class);
            questionButton7 = AppUtils.castTo(view.findViewById(R.id.button_question7), Button.class);
            questionButtons = AppUtils.castTo(view.findViewById(R.id.layout_question_buttons), ViewGroup.class);
            pearlsButton = AppUtils.castTo(view.findViewById(R.id.button_pearls), ImageButton.class);
            linksButton = AppUtils.castTo(view.findViewById(R.id.button_links), ImageButton.class);
            nextButton = AppUtils.castTo(view.findViewById(R.id.button_next), ImageButton.class);
            doneButton = AppUtils.castTo(view.findViewById(R.id.button_done), ImageButton.class);
        }

        if (contentsLayout != null) {
            // Every layout pass of the contents area now calls onGlobalLayout.
            contentsLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        if (introView != null) {
            introText = AppUtils.castTo(introView.findViewById(R.id.textview_intro), TextView.class);
            introPixZoomLayout = AppUtils.castTo(introView.findViewById(R.id.layout_pix_zoom), RelativeLayout.class);
            //The following is the Pix Zoom Button which appears inside the Intro view
            introPixZoomButton = AppUtils.castTo(introView.findViewById(R.id.button_pix_zoom), ImageButton.class);
            setClickListener(introPixZoomButton, this);
        }

        if (questionView != null) {
            questionScroll = AppUtils.castTo(questionView.findViewById(R.id.scrollview_question), ScrollView.class);
            questionText = AppUtils.castTo(questionView.findViewById(R.id.textview_question), TextView.class);
            answerEdit = AppUtils.castTo(questionView.findViewById(R.id.edittext_your_answer), EditText.class);
        }
        if (answerView != null) {
            yourAnswerText = AppUtils.castTo(answerView.findViewById(R.id.textview_your_answer), TextView.class);
            answerWebView = AppUtils.castTo(answerView.findViewById(R.id.webview_textbook_answer), WebView.class);
        }
        if (infoView != null) {
            //Pix Zoom for the "Info" screen
            //This is the RelativeLayout that contains the Zoom button, and will be hidden when there's no pix available
            infoTitleText = AppUtils.castTo(infoView.findViewById(R.id.textview_case_title), TextView.class);
            infoText = AppUtils.castTo(infoView.findViewById(R.id.textview_case_info), TextView.class);
            infoPixZoomLayout = AppUtils.castTo(infoView.findViewById(R.id.layout_pix_zoom), RelativeLayout.class);
            infoPixZoomButton = AppUtils.castTo(infoView.findViewById(R.id.button_pix_zoom), ImageButton.class);
            setClickListener(infoPixZoomButton, this);
            infoCloseButton = AppUtils.castTo(infoView.findViewById(R.id.button_close), ImageButton.class);
            setClickListener(infoCloseButton, this);
        }
        if (quickPixView != null) {
            quickPixTitleText = AppUtils.castTo(quickPixView.findViewById(R.id.textview_case_title), TextView.class);
            quickPixImage = AppUtils.castTo(quickPixView.findViewById(R.id.pinch_zoom_image_view_quick_pix), PinchZoomImageView.class);
            quickPixCloseButton = AppUtils.castTo(quickPixView.findViewById(R.id.button_close), ImageButton.class);
            setClickListener(quickPixCloseButton, this);
        }

        if (pearlsView != null) {
            pearlsWebView = AppUtils.castTo(pearlsView.findViewById(R.id.webview_pearls), WebView.class);
            pearlsCloseButton = AppUtils.castTo(pearlsView.findViewById(R.id.button_close), ImageButton.class);
            setClickListener(pearlsCloseButton, this);
        }

        if (linksView != null) {
            linksWebView = AppUtils.castTo(linksView.findViewById(R.id.webview_links), WebView.class);
            linksCloseButton = AppUtils.castTo(linksView.findViewById(R.id.button_close), ImageButton.class);
            setClickListener(linksCloseButton, this);
        }

        // Header and panel controls get this fragment as listener; every one is cleared again in
        // onDestroyView.
        setClickListener(flagButton, this);
        setClickListener(questionButton1, this);
        setClickListener(questionButton2, this);
        setClickListener(questionButton3, this);
        setClickListener(questionButton4, this);
        setClickListener(questionButton5, this);
        setClickListener(questionButton6, this);
        setClickListener(questionButton7, this);
        setClickListener(pearlsButton, this);
        setClickListener(linksButton, this);
        setClickListener(nextButton, this);
        setClickListener(doneButton, this);
        setClickListener(backgroundImage, this);
        setClickListener(questionText, this);

        // Binds the case only after all views exist, so the first updateCaseView fills them.
        setCase(AppData.getInstance().getCurrentItem());
        return view;
    }

    /**
     * Releases the case image, clears the listener from each view given one in onCreateView and
     * removes the layout listener before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        if (currentCase != null) currentCase.clearImage();
        setClickListener(infoCloseButton, null);
        setClickListener(quickPixCloseButton, null);
        setClickListener(pearlsCloseButton, null);
        setClickListener(linksCloseButton, null);
        setClickListener(flagButton, null);
        setClickListener(questionButton1, null);
        setClickListener(questionButton2, null);
        setClickListener(questionButton3, null);
        setClickListener(questionButton4, null);
        setClickListener(questionButton5, null);
        setClickListener(questionButton6, null);
        setClickListener(questionButton7, null);
        setClickListener(pearlsButton, null);
        setClickListener(linksButton, null);
        setClickListener(nextButton, null);
        setClickListener(doneButton, null);
        setClickListener(backgroundImage, null);
        setClickListener(questionText, null);
        setClickListener(introPixZoomButton, null);
        setClickListener(infoPixZoomButton, null);
        if (contentsLayout != null)  AppUtils.removeLayoutListener(contentsLayout.getViewTreeObserver(), this);
        super.onDestroyView();
    }

    /**
     * Runs on every layout pass but only acts while the question panel is shown. It shares the
     * combined height of the question scroll area and the answer box: the scroll area gets the
     * full question text height when that leaves the box three lines, otherwise whatever leaves
     * those three lines.
     */
    @Override
    public void onGlobalLayout() {
        if (currentView != questionView) return;
        if ((answerEdit == null) || (questionText == null) || (questionScroll == null)) return;
        RelativeLayout.LayoutParams parameters = AppUtils.castTo(questionScroll.getLayoutParams(), RelativeLayout.LayoutParams.class);
        if (parameters == null) return;
        int originalHeight = parameters.height;
        int editHeight = answerEdit.getHeight();
        // A negative height, or one taller than the panel, is treated as 0.
        if ((editHeight < 0) || (editHeight > currentView.getHeight()))  editHeight = 0;
        // Minimum heights are three text lines plus top and bottom padding for each view.
        int minEditHeight = answerEdit.getPaddingTop() + answerEdit.getPaddingBottom() + (answerEdit.getLineHeight() * 3);
        int minHeight = questionText.getPaddingTop() + questionText.getPaddingBottom() + (questionText.getLineHeight() * 3);
        int maxHeight = questionText.getHeight();
        int totalHeight = questionScroll.getHeight() + editHeight;
        int newHeight = totalHeight;

        if (totalHeight < minHeight + minEditHeight) {
            // When even the two minimums do not fit, the scroll view drops to 0 while the keyboard
            // is visible, and otherwise takes half.
            newHeight = (isKeyboardVisible()) ? 0 : totalHeight / 2;
        } else {
            // Example: with a total of 600, a minimum box height of 120 and question text 300
            // tall, 600 is not below 420, so the scroll area gets 300; with a total of 400 it gets
            // 400 - 120 = 280.
            if (totalHeight < maxHeight + minEditHeight) {
                newHeight = totalHeight - minEditHeight;
            } else {
                newHeight = maxHeight;
            }
        }

        // Layout parameters are set only when the height changes, since setting them on every pass
        // would request another layout and call back here again.
        if ((newHeight != parameters.height)) {
            parameters.height = newHeight;
            questionScroll.setLayoutParams(parameters);
        }
    }


}
