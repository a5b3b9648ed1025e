package ca.garribex.fmstudyguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Walks one MSK case through its steps. It swaps the prompt, results and summary views into a
 * single content area and keeps a score for each section.
 */
public class MskFragment extends BaseFragment implements View.OnClickListener {
    // Attributes
    public static String historyTitle = "";
    /**
     * The titles are static and shared by all instances. onCreateView overwrites them whenever a
     * host activity is available. Until then they stay empty.
     */
    public static String diagnosisTitle = "";
    public static String findingsTitle = "";
    public static String investigationsTitle = "";
    public static String finalDiagnosisTitle = "";
    public static String managementTitle = "";
    public static String summaryTitle = "";
    public static String zoomTitle = "";
    private View promptView = null;
    private View resultsView = null;
    private View summaryView = null;
    private View detailsView = null;
    private View quickPixView = null;
    private ViewGroup contentsLayout = null;
    private WebView promptWebView = null;
    private WebView resultWebView = null;
    private WebView summaryWebView = null;
    private TextView selectedCountText = null;
    private TextView pointsText = null;
    private ImageButton promptNextButton = null;
    private ImageButton resultNextButton = null;
    private ImageButton summaryDoneButton = null;
    private Button historyButton = null;
    private Button diagnosisButton = null;
    private Button findingsButton = null;
    private Button investigationsButton = null;
    private Button finalDiagnosisButton = null;
    private Button managementButton = null;
    private Button videoLinkButton = null;
    private TextView detailsTitleText = null;
    private TextView detailsText = null;
    private ImageButton detailsCloseButton = null;
    private TextView quickPixTitleText = null;
    private PinchZoomImageView quickPixImageView = null;
    private ImageButton quickPixCloseButton = null;
    private View currentView = null;
    private MskItem currentCase = null;
    private MskItem.SectionType currentStep = MskItem.SectionType.CaseHistoryPrompt;
    private Uri videoUri = null;
    private StringBuilder builder = null;
    private Formatter formatter = null;
    private ArrayList<QuizOption> visibleItems = null;
    private ArrayList<QuizOption> selectedItems = null;
    private ArrayList<QuizOption> confirmedItems = null;
    private ArrayList<QuizOption> historyItems = null;
    private int requiredCount = 0;
    /**
     * Indexed by section value, with one slot per section. The header total is their sum.
     */
    private int[] stepScores;

    // Constructors
    public MskFragment() {
        builder = new StringBuilder();
        // The formatter writes into builder, so builder must be emptied before each format call.
        formatter = new Formatter(builder, Locale.CANADA);
        visibleItems = new ArrayList<QuizOption>();
        selectedItems = new ArrayList<QuizOption>();
        confirmedItems = new ArrayList<QuizOption>();
        historyItems = new ArrayList<QuizOption>();
        stepScores = new int[MskItem.SECTION_COUNT];
    }

    // Public methods
    @Override
    public void initialize(Bundle args) {
        // Initializes the fragment from the supplied arguments

        // Load the selected case item if specified in the arguments
        currentCase = null;
        if (args != null) {
            // Retrieve the case id and search for the friendly case number
            int caseNumber = args.getInt("Index", 0);
            // The lookup matches the stored case number, not the list position, and does not stop
            // at the first match. If several items share a number, the last one wins. A missing
            // "Index" searches for case 0.
            for (MskItem item : AppData.getInstance().getMskItems()) {
                if (item != null && item.getCaseNumber() == caseNumber) {
                    // Set the current case
                    currentCase = item;
                }
            }
        }

        // Reset scores and step to showing the case history
        resetScores();
        // Confirmed diagnoses from a previous case are dropped so the final diagnosis step does
        // not list them.
        confirmedItems.clear();
        // This also clears historyItems, through refreshStep on the history prompt.
        selectStep(historyButton, MskItem.SectionType.CaseHistoryPrompt);
    }

    // Helper methods
    private void selectButton(Button selectedButton) {
        // Set the selected state of each button
        setButtonSelected(historyButton, selectedButton == historyButton);
        setButtonSelected(diagnosisButton, selectedButton == diagnosisButton);
        setButtonSelected(findingsButton, selectedButton == findingsButton);
        setButtonSelected(investigationsButton, selectedButton == investigationsButton);
        setButtonSelected(finalDiagnosisButton, selectedButton == finalDiagnosisButton);
        setButtonSelected(managementButton, selectedButton == managementButton);
    }

    private void setButtonSelected(Button button, boolean isSelected) {
        // Update the selected state of the button
        if (button != null) {
            // Set the selected state of the button
            button.setSelected(isSelected);
        }
    }

    private void resetScores() {
        // Reset all section scores to 0
        for (int i = 0; i < MskItem.SECTION_COUNT; i++) {
            stepScores[i] = 0;
        }

        // Update the score text
        updateScoreText();
    }

    private void updateScore(MskItem.SectionType section, ArrayList<QuizOption> optionItems) {
        // Update the section score based on the section and selected items
        byte sectionIndex = section.getValue();
        // The section value indexes stepScores directly. Values outside the array are ignored, but
        // the header is still refreshed.
        if (sectionIndex >= 0 && sectionIndex < MskItem.SECTION_COUNT) {
            // Store the section score
            int sectionScore = 0;
            if (optionItems != null) {
                for (QuizOption optionItem : optionItems) {
                    if (optionItem != null) {
                        sectionScore += optionItem.getPoints();
                    }
                }
            }
            // The section score is replaced, not added to, so answering a section again does not
            // double its points.
            stepScores[sectionIndex] = sectionScore;
        }

        // Update the score text in the header
        updateScoreText();
    }

    private void updateScoreText() {
        // Display the current total score
        if (pointsText != null) {
            pointsText.setText(Integer.toString(totalScore()));
        }
    }

    private int totalScore() {
        // Sum the scores for all of the sections
        int totalScore = 0;
        for (int i = 0; i < MskItem.SECTION_COUNT; i++) {
            totalScore += stepScores[i];
        }

        // Return the total score for all sections
        return totalScore;
    }

    private void refreshStep() {
        // Validate that the current case is available, and reset the video URI
        if (currentCase == null) {
            // With no case loaded, nothing is shown, and the video button visibility is left
            // unchanged.
            return;
        }
        // The video link is cleared on every step and set only on the findings result, so the
        // button shows on that step alone.
        videoUri = null;

        // Display the appropriate prompt or result
        if (currentStep == MskItem.SectionType.CaseHistoryPrompt) {
            // Display the case history
            showSectionList(currentCase.getCaseHistory(), historyTitle);
            selectButton(historyButton);
            // Showing the history prompt starts a new collection of history items seen.
            historyItems.clear();
        } else if (currentStep == MskItem.SectionType.CaseHistoryResult) {
            // Display the selected case history
            showSection(currentCase.getCaseHistory());
            selectButton(historyButton);
        } else if (currentStep == MskItem.SectionType.DiagnosisPrompt) {
            // Display the list of possible diagnoses
            showSectionList(currentCase.getDiagnosis(), diagnosisTitle);
            selectButton(diagnosisButton);
        } else if (currentStep == MskItem.SectionType.FindingsPrompt) {
            // Display the list of possible findings
            showSectionList(currentCase.getFindings(), findingsTitle);
            selectButton(findingsButton);
        } else if (currentStep == MskItem.SectionType.FindingsResult) {
            // Display the selected findings
            showSectionResults(currentCase.getFindings());
            selectButton(findingsButton);
            videoUri = currentCase.getFindingsVideo();
        } else if (currentStep == MskItem.SectionType.InvestigationsPrompt) {
            // Display the list of possible investigations
            showSectionList(currentCase.getInvestigations(), investigationsTitle);
            selectButton(investigationsButton);
        } else if (currentStep == MskItem.SectionType.InvestigationsResult) {
            // Display the selected investigations
            showSectionResults(currentCase.getInvestigations());
            selectButton(investigationsButton);
        } else if (currentStep == MskItem.SectionType.FinalDiagnosisPrompt) {
            // Display the list of confirmed findings plus a list of diagnoses to select
            loadFinalDiagnosisChoices();
            selectButton(finalDiagnosisButton);
        } else if (currentStep == MskItem.SectionType.FinalDiagnosisResult) {
            // Display the final diagnosis result
            loadFinalDiagnosisResult();
            selectButton(finalDiagnosisButton);
        } else if (currentStep == MskItem.SectionType.ManagementPrompt) {
            // Display the list of management choices
            showSectionList(currentCase.getManagement(), managementTitle);
            selectButton(managementButton);
        } else if (currentStep == MskItem.SectionType.ManagementResult) {
            // Display the selected management
            showSectionResults(currentCase.getManagement());
            selectButton(managementButton);
        } else if (currentStep == MskItem.SectionType.Summary) {
            // Display the case summary
            showSummary();
            // The summary keeps the management button highlighted, since it follows the management
            // steps.
            selectButton(managementButton);
        }

        // Enable or disable badge and video link visibility
        if (selectedCountText != null) {
            // The history prompt hides the count because its picks switch straight to the result
            // view.
            selectedCountText.setVisibility(currentStep == MskItem.SectionType.CaseHistoryPrompt ?
                    View.GONE : View.VISIBLE);
        }
        if (videoLinkButton != null) {
            videoLinkButton.setVisibility(videoUri != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Steps advance by adding one to the section value, so the enum values must run in display
     * order. The case history result is skipped when nothing was picked on the history prompt.
     */
    private void advanceStep() {
        // Store the confirmed diagnosis items
        if (currentStep == MskItem.SectionType.DiagnosisPrompt) {
            confirmedItems.clear();
            confirmedItems.addAll(selectedItems);
            // There is no diagnosis result step in refreshStep to score this section, so it is
            // scored here under the prompt's own index before moving on. The picks are also copied
            // into confirmedItems, which the final diagnosis step later lists first.
            updateScore(MskItem.SectionType.DiagnosisPrompt, selectedItems);
        }

        // Advance to the next step in the sequence
        currentStep = MskItem.SectionType.fromValue((byte)(currentStep.getValue() + 1));

        // Skip the history result if no history items were selected
        if (currentStep == MskItem.SectionType.CaseHistoryResult && selectedItems.size() <= 0) {
            // Skip the case history result to show the next result
            currentStep = MskItem.SectionType.fromValue((byte)(currentStep.getValue() + 1));
        }

        // Refresh the UI for the current step
        refreshStep();
    }

    /**
     * Jumps straight to a step without scoring the step being left. The step buttons use this, as
     * does initialize.
     */
    public void selectStep(Button selectedButton, MskItem.SectionType section) {
        // Update the selected state of the step buttons
        selectButton(selectedButton);

        // Update the section, initialize the UI, and load the section data
        currentStep = section;
        refreshStep();
    }

    /**
     * Handles a selection made in a web page. clearAll gives single-choice behaviour, where the
     * new pick replaces any earlier ones. On the history steps, each pick re-renders the history
     * result at once. Other steps only refresh the count and the next button.
     */
    private void selectItem(int index, boolean isSelected, boolean clearAll) {
        // Clear the selection if requested
        if (clearAll) {
            selectedItems.clear();
        }

        // Validate the supplied index
        if (index >= 0 && index < visibleItems.size()) {
            // Get the answer item at the specified index in the visible list
            QuizOption optionItem = visibleItems.get(index);
            if (optionItem != null) {
                // Add or remove the selected item
                if (!isSelected) {
                    selectedItems.remove(optionItem);
                } else if (!selectedItems.contains(optionItem)) {
                    selectedItems.add(optionItem);
                }

                // Handle the selection based on the current step
                if (currentStep == MskItem.SectionType.CaseHistoryPrompt ||
                        currentStep == MskItem.SectionType.CaseHistoryResult) {
                    // Switch to the results view to show the history items
                    currentStep = MskItem.SectionType.CaseHistoryResult;
                    // historyItems collects every history option picked since the history prompt
                    // was last shown, so the case page can show all of them, not just the latest
                    // pick.
                    if (!historyItems.contains(optionItem)) {
                        historyItems.add(optionItem);
                    }

                    // Refresh the step
                    refreshStep();
                } else {
                    // Update the selection count and enable or disable the next button
                    updateSelectionCount();
                }
            }
        }
    }

    private void showDetails(int index) {
        // Validate the root activity
        MainActivity hostActivity = getMainActivity();
        // The details overlay is shown only when both the host and the details view exist.
        if (hostActivity == null || detailsView == null) {
            return;
        }

        // Validate the supplied index
        if (index >= 0 && index < visibleItems.size()) {
            // Get the answer item at the specified index in the visible list
            QuizOption optionItem = visibleItems.get(index);
            if (optionItem != null) {
                // Update the details view with the selected information
                if (detailsTitleText != null) {
                    detailsTitleText.setText(optionItem.getSelection());
                }
                if (detailsText != null) {
                    detailsText.setText(optionItem.getInfo());
                }
            }

            // Show the details overlay
            hostActivity.showFullscreenOverlayView(detailsView);

        }
    }

    private void showQuickPix(String quickPixFilename) {
        // Ensure that the quick pix is able to be displayed
        MainActivity hostActivity = getMainActivity();
        if (hostActivity == null || quickPixView == null ||
                quickPixImageView == null || quickPixFilename == null) {
            return;
        }

        // Strip the asset base URL from the quick pix path
        String pixFilename = quickPixFilename.replace("/file:///android_asset/", "");

        // Set the quick pix image source
        Drawable imageSrc = AppUtils.loadAssetDrawable(hostActivity, pixFilename);
        quickPixImageView.setImageDrawable(imageSrc);
        if (quickPixTitleText != null) {
            quickPixTitleText.setText(zoomTitle);
        }

        // Show the quick pix overlay
        hostActivity.showFullscreenOverlayView(quickPixView);
        // Zoom is reset after the overlay is shown so the previous image's zoom does not carry
        // over.
        quickPixImageView.resetZoom();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView view) {
        // Validate the web view and enable js and set the background color
        if (view != null) {
            // JavaScript is enabled so the generated pages can navigate to scheme URLs, which the
            // registered handlers intercept.
            view.getSettings().setJavaScriptEnabled(true); // Allow active content
            view.setBackgroundColor(Color.TRANSPARENT); // Make the background transparent
        }
    }

    private void setupWebViews() {
        // Configure the web view handlers for data scheme URLs
        SchemeWebViewClient.UrlHandler selectUrlHandler = new SchemeWebViewClient.UrlHandler() {
            // The option index travels in the URL's port. A URL without a port gives -1, which
            // selectItem's bounds check ignores.
            public boolean handle(Uri url) {
                // Validate the URL
                if (url != null) {
                    // Select the item at the index
                    selectItem(url.getPort(), true, false);
                }

                return true;
            }
        };
        SchemeWebViewClient.UrlHandler clearUrlHandler = new SchemeWebViewClient.UrlHandler() {
            public boolean handle(Uri url) {
                // Validate the URL
                if (url != null) {
                    // Deselect the item at the index
                    selectItem(url.getPort(), false, false);
                }

                return true;
            }
        };
        SchemeWebViewClient.UrlHandler swapUrlHandler = new SchemeWebViewClient.UrlHandler() {
            public boolean handle(Uri url) {
                // Validate the URL
                if (url != null) {
                    // Replace the selection with the item at the index
                    selectItem(url.getPort(), true, true);
                }

                return true;
            }
        };
        SchemeWebViewClient.UrlHandler detailsUrlHandler = new SchemeWebViewClient.UrlHandler() {
            public boolean handle(Uri url) {
                // Validate the URL
                if (url != null) {
                    // Show the details for the selected index
                    showDetails(url.getPort());
                }

                return true;
            }
        };
        SchemeWebViewClient.UrlHandler quickPixUrlHandler = new SchemeWebViewClient.UrlHandler() {
            public boolean handle(Uri url) {
                // Validate the URL and its path
                if (url != null && url.getPath() != null) {
                    // Show the selected quick pix
                    showQuickPix(url.getPath());
                }

                return true;
            }
        };

        // Configure the web chrome client with an action to fade in webviews as they content loads
        WebChromeClient chromeClient = new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Show the web view once enough of the page has loaded
                if (view != null && view.getVisibility() != View.VISIBLE && progress > 25) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        };

        // Configure each web view's web view client to handle data scheme URLs
        if (promptWebView != null) {
            // Both views use the "fmstudyguide" scheme. Only the prompt view handles "details",
            // and only the result view handles "show" for quick pix.
            SchemeWebViewClient webClient = new SchemeWebViewClient("fmstudyguide");
            webClient.registerHandler("select", selectUrlHandler);
            webClient.registerHandler("clear", clearUrlHandler);
            webClient.registerHandler("swap", swapUrlHandler);
            webClient.registerHandler("details", detailsUrlHandler);
            promptWebView.setWebViewClient(webClient);
            promptWebView.setWebChromeClient(chromeClient);
        }
        if (resultWebView != null) {
            SchemeWebViewClient webClient = new SchemeWebViewClient("fmstudyguide");
            webClient.registerHandler("select", selectUrlHandler);
            webClient.registerHandler("clear", clearUrlHandler);
            webClient.registerHandler("swap", swapUrlHandler);
            webClient.registerHandler("show", quickPixUrlHandler);
            resultWebView.setWebViewClient(webClient);
            resultWebView.setWebChromeClient(chromeClient);
        }
        if (summaryWebView != null) {
            // The summary web view has no URL handlers, so only the chrome client is set
            summaryWebView.setWebChromeClient(chromeClient);
        }

        // Enable JavaScript and a transparent background on each web view
        configureWebView(promptWebView);
        configureWebView(resultWebView);
        configureWebView(summaryWebView);
    }

    private void loadHtml(WebView view, String html) {
        // Set the active view to invisible so it fades in as the page loads
        if (view != null) {
            // Each load starts invisible. The shared chrome client makes the view visible once
            // progress passes 25, so a half-drawn page is not shown.
            view.setVisibility(View.INVISIBLE);

            // Load the data into the web view
            if (html != null) {
                // The asset base URL lets relative image and script paths in the generated HTML
                // resolve against the app's assets. A null page loads a blank page instead.
                view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            } else {
                view.loadUrl("about:blank");
            }
        }
    }

    private void showContent(View newView) {
        // Verify that the layout and the new view are available
        if (contentsLayout != null && newView != null) {
            // Swap the current view by replacing the original view
            if (currentView != null) {
                // The old view is removed before the new one is added. The same view can then be
                // shown again without it still having a parent, and only one child is ever added
                // to the layout.
                contentsLayout.removeView(currentView);
            }
            contentsLayout.addView(newView);

            // Store the new view as the current view
            currentView = newView;
        }
    }

    private void showPrompt(QuizQuestion question, String html) {
        // Show the prompt view
        showContent(promptView);

        // Reset the selected items selector
        visibleItems.clear();
        // requiredCount is updated only when a question is supplied. With a null question it keeps
        // the previous step's value.
        selectedItems.clear();

        // Validate the specified items
        if (question != null) {
            // Set the webview HTML to the supplied string
            loadHtml(promptWebView, html);

            // Store the maximum number of selected elements from the question to display the item count
            this.requiredCount = question.getMaxSelections();
        }

        // Update the selection count
        updateSelectionCount();
    }

    private void showSectionList(QuizQuestion question, String title) {
        // Validate the specified question
        if (question == null) {
            return;
        }

        // Load the prompt data into the web view
        AppData appData = AppData.getInstance();
        HtmlPageBuilder pageBuilder = appData.getPageBuilder();
        // Without a page builder the HTML is null, and loadHtml shows a blank page.
        String html = pageBuilder != null ? pageBuilder.buildPromptPage(question, title, question.getOptions()) : null;

        // Show the prompt view
        showPrompt(question, html);

        // Add all of the options to the selected items selector
        visibleItems.clear();
        // This must run after showPrompt, which clears visibleItems. The page is built from
        // getOptions() in the same order, and URL handlers look options up by index into this
        // list, so the two orders must stay aligned.
        visibleItems.addAll(question.getOptions());
    }

    /**
     * The section is scored from the current selections before the page is built. The selections
     * are then cleared, so each pick is used only once.
     */
    private void showSection(QuizQuestion question) {
        // Update and store the section score
        updateScore(currentStep, selectedItems);

        // Build the HTML page for the specified options
        AppData appData = AppData.getInstance();
        HtmlPageBuilder pageBuilder = appData.getPageBuilder();
        String html = pageBuilder != null ? pageBuilder.buildCasePage(question, selectedItems, historyItems) : null;

        // Clear the selected items now that the page is configured
        selectedItems.clear();

        // Show the results view
        showResultsPage(question, html);
    }

    private void showSectionResults(QuizQuestion question) {
        // Check if the prompt is looking for a single result
        boolean wasSingleSelection = question != null && question.getScore() > 0;

        // Update and store the section score
        updateScore(currentStep, selectedItems);

        // Update the prompt with the selected elements
        AppData appData = AppData.getInstance();
        HtmlPageBuilder pageBuilder = appData.getPageBuilder();
        String html = pageBuilder != null ? pageBuilder.buildResultPage(selectedItems, wasSingleSelection) : null;

        // Show the results view
        showResultsPage(question, html);
    }

    private void showResultsPage(QuizQuestion question, String html) {
        // Show the results view
        showContent(resultsView);

        // Load the specified page if the result web view is available
        if (question != null && resultWebView != null) {
            loadHtml(resultWebView, html);
        }
    }

    private void loadFinalDiagnosisChoices() {
        // Validate the source item
        if (currentCase == null || currentCase.getFinalDiagnosis() == null ||
                currentCase.getDiagnosis() == null) {
            return;
        }

        // Get the selected and related items from the final diagnosis and diagnosis lists
        PointsRecord finalDiag = currentCase.getFinalDiagnosis();
        // This holds the whole diagnosis option list. Every option not confirmed on the diagnosis
        // prompt goes into unconfirmedItems, so each option appears exactly once across the two
        // lists.
        ArrayList<QuizOption> diagnosisOptions = currentCase.getDiagnosis().getOptions();
        ArrayList<QuizOption> unconfirmedItems = new ArrayList<QuizOption>();

        // Add the items from the full list that are not in the confirmed list
        for (QuizOption optionItem : diagnosisOptions) {
            if (optionItem != null && !confirmedItems.contains(optionItem)) {
                unconfirmedItems.add(optionItem);
            }
        }

        // Load the HTML from the page builder
        AppData appData = AppData.getInstance();
        HtmlPageBuilder pageBuilder = appData.getPageBuilder();
        String html = pageBuilder != null ? pageBuilder.buildPromptAndResultPage(finalDiag, finalDiagnosisTitle, confirmedItems, unconfirmedItems) : null;

        // Show the section
        showPrompt(finalDiag, html);

        // Automatically add the confirmed items to the visible list
        if (finalDiag != null) {
            visibleItems.clear();
            // Confirmed items come first, then the rest, matching the order passed to the page
            // builder. Selection indices depend on this order.
            visibleItems.addAll(confirmedItems);
            visibleItems.addAll(unconfirmedItems);
        }
    }

    private void loadFinalDiagnosisResult() {
        // Get the user selected diagnosis
        QuizOption optionItem = selectedItems.size() > 0 ? selectedItems.get(0) : null;
        boolean isCorrect = optionItem != null && optionItem.isCorrect();

        // Validate the current case and get the diagnosis information
        String diagnosisStr = null;
        int points = 0;
        if (currentCase != null && currentCase.getFinalDiagnosis() != null) {
            diagnosisStr = currentCase.getFinalDiagnosis().getDiagnosisName();
            // The points come from the final diagnosis record, and only for a correct pick.
            points = isCorrect ? currentCase.getFinalDiagnosis().computeScore() : 0;
        }

        // Load the HTML for the user selected diagnosis
        AppData appData = AppData.getInstance();
        HtmlPageBuilder pageBuilder = appData.getPageBuilder();
        String html = pageBuilder != null ? pageBuilder.buildDiagnosisPage(diagnosisStr, isCorrect, points) : null;

        // Show the results view
        showResultsPage(currentCase.getFinalDiagnosis(), html);

        // Store the single selected answer score
        stepScores[MskItem.SectionType.FinalDiagnosisResult.getValue()] = points;

        // Update the score
        updateScoreText();
    }

    private void showSummary() {
        // Show the summary view
        showContent(summaryView);

        // Validate the current case
        if (currentCase != null && summaryWebView != null) {
            // Compute the final score compared to the total score
            int finalScore = totalScore();
            int maxScore = currentCase.getMaxScore();
            // The score is capped at the case's maximum score. For example, 23 points against a
            // maximum of 20 is shown and stored as 20.
            finalScore = (finalScore <= maxScore) ? finalScore : maxScore;

            // Store the new score if it is greater than the stored score
            if (finalScore > currentCase.getBestScore()) {
                // The bestScore field keeps the best score reached. A lower score never replaces
                // it.
                currentCase.setBestScore(finalScore);
            }

            // Load the case summary data into the web view
            AppData appData = AppData.getInstance();
            HtmlPageBuilder pageBuilder = appData.getPageBuilder();
            String html = pageBuilder != null ? pageBuilder.buildSummaryPage(currentCase.getSummary(), summaryTitle, finalScore, maxScore) : null;
            loadHtml(summaryWebView, html);
        }
    }

    /**
     * Called by both overlay close buttons. It only hides the overlay and leaves the current step
     * as it was.
     */
    private void closeOverlay() {
        // Validate the root activity
        MainActivity hostActivity = getMainActivity();
        if (hostActivity != null) {
            // Hide the fullscreen overlay
            hostActivity.hideOverlay();
        }
    }

    private void updateSelectionCount() {
        // Display the selected item count if appropriate
        boolean canProceed = true;
        // On the history prompt canProceed stays true, and the count is hidden there, because
        // history picks go straight to the result.
        if (currentStep != MskItem.SectionType.CaseHistoryPrompt &&
                selectedCountText != null && selectedItems != null) {
            // Initialize the selected item count
            builder.setLength(0);

            // Display just the selected item count if there is no required item count;
            // Otherwise, display the selected and required item count
            if (requiredCount > 0) {
                // The formatter appends to builder, which is emptied just before. With 2 of 3
                // picked the text is "2/3 selected", and next is enabled only at exactly 3. With
                // no required count, any one pick enables it.
                formatter.format("%d/%d selected", selectedItems.size(), requiredCount);
                selectedCountText.setText(builder.toString());
                canProceed = selectedItems.size() == requiredCount;
            } else {
                formatter.format("%d selected", selectedItems.size());
                selectedCountText.setText(builder.toString());
                canProceed = selectedItems.size() > 0;
            }
        }

        // Enable the next button if the proper number of selections have been made
        if (promptNextButton != null) {
            promptNextButton.setEnabled(canProceed);
        }
    }

    private void openHome() {
        // Validate the root activity
        MainActivity hostActivity = getMainActivity();
        if (hostActivity != null) {
            // Show the MSK selection fragment
            hostActivity.showFragment(MskSelectionFragment.class, null);
        }
    }

    private void openVideoLink() {
        // Validate the activity and video
        Activity hostActivity = getMainActivity();
        if (hostActivity != null && videoUri != null) {
            // Create the video intent and show it
            Intent videoIntent = new Intent(Intent.ACTION_VIEW);
            videoIntent.setData(videoUri);
            try {
                hostActivity.startActivity(videoIntent);
            } catch (ActivityNotFoundException e) {
                // No installed app plays this link, so nothing is opened.
            }
        }
    }

    // Base click handler
    public void onClick(View sender) {
        if (sender == null) {
            return;
        }

        // Handle the click based on the sender view
        if (sender == promptNextButton ||
                sender == resultNextButton) {
            // Advance to the next step
            advanceStep();
        } else if (sender == summaryDoneButton) {
            // Open the MSK selection view
            openHome();
        } else if (sender == historyButton) {
            // Display the prompt of the step
            selectStep(historyButton, MskItem.SectionType.CaseHistoryPrompt);
        } else if (sender == diagnosisButton) {
            // Display the prompt of the step
            selectStep(diagnosisButton, MskItem.SectionType.DiagnosisPrompt);
        } else if (sender == findingsButton) {
            // Display the prompt of the step
            selectStep(findingsButton, MskItem.SectionType.FindingsPrompt);
        } else if (sender == investigationsButton) {
            // Display the prompt of the step
            selectStep(investigationsButton, MskItem.SectionType.InvestigationsPrompt);
        } else if (sender == finalDiagnosisButton) {
            // Display the prompt of the step
            selectStep(finalDiagnosisButton, MskItem.SectionType.FinalDiagnosisPrompt);
        } else if (sender == managementButton) {
            // Display the prompt of the step
            selectStep(managementButton, MskItem.SectionType.ManagementPrompt);
        } else if (sender == videoLinkButton) {
            // Open the specified video
            openVideoLink();
        } else if (sender == detailsCloseButton ||
                sender == quickPixCloseButton) {
            // Close the overlay whenever a close button is clicked
            closeOverlay();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = null;

        // Load the string resources
        MainActivity hostActivity = getMainActivity();
        if (hostActivity != null) {
            // The titles are loaded before initialize runs at the end of this method, because
            // refreshStep passes them to the page builder.
            historyTitle = hostActivity.getResources().getString(R.string.msk_title_history);
            diagnosisTitle = hostActivity.getResources().getString(R.string.msk_title_diagnosis);
            findingsTitle = hostActivity.getResources().getString(R.string.msk_title_findings);
            investigationsTitle = hostActivity.getResources().getString(R.string.msk_title_investigations);
            finalDiagnosisTitle = hostActivity.getResources().getString(R.string.msk_title_final_diagnosis);
            managementTitle = hostActivity.getResources().getString(R.string.msk_title_management);
            summaryTitle = hostActivity.getResources().getString(R.string.msk_title_summary);
            zoomTitle = hostActivity.getResources().getString(R.string.msk_title_overlay_zoom);
        }

        // Inflate the fragment view, prompt view, results view, summary view, and overlay views
        if (inflater != null) {
            fragmentView = inflater.inflate(R.layout.fragment_msk, container, false);
            // These views are inflated without a parent. showContent attaches them to the content
            // layout, or the host shows them as overlays.
            promptView = inflater.inflate(R.layout.view_msk_prompt, null, false);
            resultsView = inflater.inflate(R.layout.view_msk_results, null, false);
            summaryView = inflater.inflate(R.layout.view_msk_summary, null, false);
            detailsView = inflater.inflate(R.layout.view_msk_details, null, false);
            quickPixView = inflater.inflate(R.layout.view_case_quick_pix_zoom, null, false);
        }

        // Retrieve the fragment child views
        if (fragmentView != null) {
            // The view references are looked up before initialize is called, because refreshStep
            // needs them to show the first step.
            contentsLayout = AppUtils.castTo(fragmentView.findViewById(R.id.contents_layout), ViewGroup.class);

            // Access the individual step buttons
            historyButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_msk_history), Button.class);
            diagnosisButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_msk_diagnosis), Button.class);
            findingsButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_msk_findings), Button.class);
            investigationsButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_msk_investigations), Button.class);
            finalDiagnosisButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_msk_final_diagnosis), Button.class);
            managementButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_msk_management), Button.class);

            // Access the header points text view
            pointsText = AppUtils.castTo(fragmentView.findViewById(R.id.textview_points), TextView.class);
        }

        // Retrieve the prompt view child views
        if (promptView != null) {
            promptNextButton = AppUtils.castTo(promptView.findViewById(R.id.button_next), ImageButton.class);
            promptWebView = AppUtils.castTo(promptView.findViewById(R.id.webview_prompt), WebView.class);
            // The count text is part of the prompt view, so it is on screen only while a prompt is
            // shown.
            selectedCountText = AppUtils.castTo(promptView.findViewById(R.id.textview_num_selected), TextView.class);
        }

        // Retrieve the results view child views
        if (resultsView != null) {
            resultNextButton = AppUtils.castTo(resultsView.findViewById(R.id.button_next), ImageButton.class);
            resultWebView = AppUtils.castTo(resultsView.findViewById(R.id.webview_result), WebView.class);
            videoLinkButton = AppUtils.castTo(resultsView.findViewById(R.id.button_video_link), Button.class);
        }

        // Retrieve the summary view child views
        if (summaryView != null) {
            summaryDoneButton = AppUtils.castTo(summaryView.findViewById(R.id.button_done), ImageButton.class);
            summaryWebView = AppUtils.castTo(summaryView.findViewById(R.id.webview_summary), WebView.class);
        }

        // Retrieve the details overlay view child views
        if (detailsView != null) {
            detailsTitleText = AppUtils.castTo(detailsView.findViewById(R.id.textview_title), TextView.class);
            detailsText = AppUtils.castTo(detailsView.findViewById(R.id.textview_details), TextView.class);
            detailsCloseButton = AppUtils.castTo(detailsView.findViewById(R.id.button_close), ImageButton.class);
        }

        // Retrieve the quick pix overlay view child views
        if (quickPixView != null) {
            quickPixTitleText = AppUtils.castTo(quickPixView.findViewById(R.id.textview_case_title), TextView.class);
            quickPixImageView = AppUtils.castTo(quickPixView.findViewById(R.id.pinch_zoom_image_view_quick_pix), PinchZoomImageView.class);
            quickPixCloseButton = AppUtils.castTo(quickPixView.findViewById(R.id.button_close), ImageButton.class);
        }

        // Register the click listeners for the button click events
        setClickListener(promptNextButton, this);
        setClickListener(resultNextButton, this);
        setClickListener(summaryDoneButton, this);
        setClickListener(historyButton, this);
        setClickListener(diagnosisButton, this);
        setClickListener(findingsButton, this);
        setClickListener(investigationsButton, this);
        setClickListener(finalDiagnosisButton, this);
        setClickListener(managementButton, this);
        setClickListener(videoLinkButton, this);
        setClickListener(detailsCloseButton, this);
        setClickListener(quickPixCloseButton, this);

        // Set up the prompt and result web view client handlers
        setupWebViews();

        // Initialize the case view using the arguments
        initialize(getArguments());

        // Return the inflated fragment view
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Unregister the click listeners for the button click events
        setClickListener(promptNextButton, null);
        setClickListener(resultNextButton, null);
        setClickListener(summaryDoneButton, null);
        setClickListener(historyButton, null);
        setClickListener(diagnosisButton, null);
        setClickListener(findingsButton, null);
        setClickListener(investigationsButton, null);
        setClickListener(finalDiagnosisButton, null);
        setClickListener(managementButton, null);
        setClickListener(videoLinkButton, null);
        setClickListener(detailsCloseButton, null);
        setClickListener(quickPixCloseButton, null);

        // Call the base class implementation to dispose
        super.onDestroyView();
    }
}
