/*
 * Builds complete HTML page strings for quiz prompts, option results, case reviews, summaries and
 * diagnoses, filling format templates taken from a page XML node. The constructor copies the text
 * of up to ten named children into template fields, and each public build method fills some of
 * them with java.util.Formatter before wrapping the body in a fixed doctype, html, head and body
 * shell that carries the Head text. One StringBuilder and its Formatter are shared scratch space
 * for every method, so each step clears the builder with setLength(0) and copies the text out with
 * toString before the next format overwrites it. A missing template gives an empty block, or a
 * null page where a build method says so.
 */
package ca.garribex.fmstudyguide;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

public class HtmlPageBuilder
{
    /**
     * Scratch buffer that the formatter below writes into, so clearing it also discards the
     * formatter's earlier output.
     */
    private StringBuilder builder = null;
    /**
     * Locale.CANADA controls number formatting in templates, for example how a float opacity such
     * as 0.25 is written.
     */
    private Formatter formatter = null;

    /**
     * Template fields stay null when the page node lacks the matching child, and every method
     * checks for null before formatting with one.
     */
    private String head = null;
    private String prompt = null;
    private String promptBox = null;
    private String promptOption = null;
    private String result = null;
    private String resultOption = null;
    private String resultZoomImage = null;
    private String correctDiagnosis = null;
    private String incorrectDiagnosis = null;
    private String summary = null;

    public HtmlPageBuilder(XmlNode pageNode)
    {
        builder = new StringBuilder();
        formatter = new Formatter(builder, Locale.CANADA);
        // With a null node every template stays null, so each page comes out as the bare shell or
        // an empty or null result.
        if (pageNode != null)
        {
            XmlNode child = null;

            child = pageNode.getChild("Head");
            if (child != null)
                head = child.getText();

            child = pageNode.getChild("Prompt");
            if (child != null)
                prompt = child.getText();

            child = pageNode.getChild("PromptBox");
            if (child != null)
                promptBox = child.getText();

            child = pageNode.getChild("PromptOption");
            if (child != null)
                promptOption = child.getText();

            child = pageNode.getChild("Result");
            if (child != null)
                result = child.getText();

            child = pageNode.getChild("ResultOption");
            if (child != null)
                resultOption = child.getText();

            child = pageNode.getChild("ResultZoomImage");
            if (child != null)
                resultZoomImage = child.getText();

            child = pageNode.getChild("CorrectDiagnosis");
            if (child != null)
                correctDiagnosis = child.getText();

            child = pageNode.getChild("IncorrectDiagnosis");
            if (child != null)
                incorrectDiagnosis = child.getText();

            child = pageNode.getChild("Summary");
            if (child != null)
                summary = child.getText();
        }
    }

    /**
     * Returns an empty string when there is no template or the option has no selection, so such
     * options add nothing to a row list.
     */
    private String formatPromptOption(QuizOption option, final int optionIndex, final float opacity)
    {
        if ( (promptOption == null) || (option.getSelection() == null) )
            return "";

        // The info section is shown as inline-block only when the option has info; otherwise it is
        // hidden with none.
        String displayState = "none";
        if (option.getInfo() != null)
            displayState = "inline-block";

        builder.setLength(0);
        // Arguments are passed in a fixed order: index twice, opacity, index, selection, display
        // state, index. The template must take them in that order or pick them with explicit
        // argument indices, and Formatter ignores any it does not use.
        formatter.format(promptOption, optionIndex, optionIndex, opacity, optionIndex, option.getSelection(), displayState, optionIndex);
        return builder.toString();
    }//formatPromptOption

    private String formatResultOption(QuizOption option, final int optionIndex, final boolean correct)
    {
        // An option is rendered only if the template, its selection and its result text are all
        // present.
        if ( (resultOption == null) || (option.getSelection() == null) || (option.getResult() == null) )
            return "";

        // hasZoom still sets the zoom display to block when there is no zoom image template, in
        // which case the image string stays empty.
        boolean hasZoom = ( (option.getImages() != null) && (option.getImages().size() > 0) );
        String imageStr = "";
        if ( (hasZoom) && (resultZoomImage != null) )
        {
            // Images are collected in a separate builder because the shared builder is cleared for
            // every image.
            StringBuilder imageBuilder = new StringBuilder();
            for (int zoomNum = 0; zoomNum < option.getImages().size(); ++zoomNum)
            {
                String zoomFileName = option.getImages().get(zoomNum);
                //ID unique to this option and zoom image
                int tagID = optionIndex * 1000 + zoomNum;
                builder.setLength(0);
                formatter.format(resultZoomImage, tagID, tagID, zoomFileName);
                // Appending copies the builder's current text, before the next iteration clears
                // it.
                imageBuilder.append(builder);
            }
            imageStr = imageBuilder.toString();
        }

        String zoomDisplay = "none";

        if (hasZoom)
            zoomDisplay = "block";

        String optionDisplay = "none";
        // The display state comes from the caller's correct flag, not from the option itself, so
        // every option on the page is shown or hidden alike.
        if (correct)
            optionDisplay = "inline-block";

        builder.setLength(0);
        formatter.format(resultOption, optionIndex, optionIndex, optionIndex, option.getSelection(), optionDisplay, option.getPoints(), optionIndex, zoomDisplay, imageStr, option.getResult());
        return builder.toString();
    }//formatResultOption

    /**
     * A null question gives empty text and a selection limit of 0. The prompt template gets the
     * title and question text. The prompt box gets the prompt text, the rendered options, the
     * limit and a constant 1; buildCasePage passes 0 for both of the last two.
     */
    private String wrapPage(QuizQuestion question, String titleStr, String optionStr)
    {
        String questionText = "";
        if ( (question != null) && (question.getText() != null) )
            questionText = question.getText();

        String promptText = "";
        if ( (question != null) && (question.getPrompt() != null) )
            promptText = question.getPrompt();

        int maxSelections = 0;
        if (question != null)
            maxSelections = question.getMaxSelections();

        String headText = "";
        if (head != null)
            headText = head;

        String promptBlock = "";
        if (prompt != null)
        {
            builder.setLength(0);
            formatter.format(prompt, titleStr, questionText);
            promptBlock = builder.toString();
        }

        String optionBlock = "";
        if (promptBox != null)
        {
            builder.setLength(0);
            formatter.format(promptBox, promptText, optionStr, maxSelections, 1);
            optionBlock = builder.toString();
        }

        builder.setLength(0);
        // Every page uses the same shell, with the Head text placed inside the head element.
        formatter.format("<!DOCTYPE html><html><head>%s</head><body>%s</body></html>", headText, promptBlock + optionBlock);
        return builder.toString();
    }//wrapPage

    /**
     * baseIndex offsets option indices so a second list can continue numbering after a first. A
     * null entry is skipped but still uses up its index.
     */
    private String renderOptions(ArrayList<QuizOption> options, final int baseIndex)
    {
        if (options != null)
        {
            if (options.size() > 0)
            {
                StringBuilder optionStrBuilder = new StringBuilder();
                for (int optNum = 0; optNum < options.size(); ++optNum)
                {
                    QuizOption option = options.get(optNum);
                    if (option != null)
                        optionStrBuilder.append(formatPromptOption(option, baseIndex + optNum, 1.f));
                }

                return optionStrBuilder.toString();
            }
        }
        return "";
    }//renderOptions

    /**
     * Result indices always start at 0, and the correct flag is passed unchanged to every option.
     */
    private String renderResults(ArrayList<QuizOption> options, final boolean correct)
    {
        if (options != null)
        {
            if (options.size() > 0)
            {
                StringBuilder optionStrBuilder = new StringBuilder();
                for (int optNum = 0; optNum < options.size(); ++optNum)
                {
                    QuizOption option = options.get(optNum);
                    if (option != null)
                        optionStrBuilder.append(formatResultOption(option, optNum, correct));
                }

                return optionStrBuilder.toString();
            }
        }
        return "";
    }//renderResults

    public String buildPromptPage(QuizQuestion question, final String titleStr, ArrayList<QuizOption> options)
    {
        String optionStr = renderOptions(options, 0);
        return wrapPage(question, titleStr, optionStr);
    }//buildPromptPage

    /**
     * Returns null if either list is null. Result rows are numbered after the prompts: with 3
     * prompts they start at index 3, so their IDs do not clash with the prompts' IDs.
     */
    public String buildPromptAndResultPage(QuizQuestion question, final String titleStr, ArrayList<QuizOption> prompts, ArrayList<QuizOption> results)
    {
        if ( (prompts == null) || (results == null) )
            return null;

        String optionStr = null;
        // With no prompts, optionStr stays null and the result rows are used alone, with no hr
        // separator.
        if (prompts.size() > 0)
            optionStr = renderOptions(prompts, 0);
        String resultStr = renderOptions(results, prompts.size());

        if (optionStr != null)
        {
            builder.setLength(0);
            formatter.format("%s<hr>%s", optionStr, resultStr);
            resultStr = builder.toString();
        }

        return wrapPage(question, titleStr, resultStr);
    }//buildPromptAndResultPage

    /**
     * Returns null for a null question. The result rows come first, then the question's own
     * options, with any option in highlights dimmed.
     */
    public String buildCasePage(QuizQuestion question, ArrayList<QuizOption> results, ArrayList<QuizOption> highlights)
    {
        if (question == null)
            return null;

        String headText = "";
        if (head != null)
            headText = head;

        String resultBlock = "";
        String optionBlock = "";

        // A positive question score marks every result row as correct.
        boolean correct = (question.getScore() > 0);
        String resultStr = renderResults(results, correct);

        if ( (result != null) && (resultStr != null) )
        {
            builder.setLength(0);
            formatter.format(result, resultStr);
            resultBlock = builder.toString();
        }//if we have an options results string to work with

        StringBuilder optionStrBuilder = new StringBuilder();
        if (question.getOptions() != null)
        {
            for (int optNum = 0; optNum < question.getOptions().size(); ++optNum)
            {
                QuizOption option = question.getOptions().get(optNum);
                if (option != null)
                {
                    float opacity = 1.f;
                    // contains compares with equals, and a matched option is drawn at opacity 0.25
                    // instead of 1.
                    if ( (highlights != null) && (highlights.contains(option)) )
                        opacity = 0.25f;
                    optionStrBuilder.append(formatPromptOption(option, optNum, opacity));
                }
            }//for each option
        }

        String pageTitle = "";
        if (question.getPrompt() != null)
            pageTitle = question.getPrompt();

        // The prompt box is skipped when no option produced any text, for example when every
        // option lacks a selection.
        if ( (promptBox != null) && (optionStrBuilder.length() > 0) )
        {
            builder.setLength(0);
            formatter.format(promptBox, pageTitle, optionStrBuilder.toString(), 0, 0);
            optionBlock = builder.toString();
        }

        builder.setLength(0);
        formatter.format("<!DOCTYPE html><html><head>%s</head><body>%s</body></html>", headText, resultBlock + optionBlock);
        return builder.toString();
    }//buildCasePage

    /**
     * Returns null when summaryStr is null. The summary template gets the title, summary text,
     * score and maximum score in that order, and without that template the page is only the shell.
     */
    public String buildSummaryPage(final String summaryStr, final String titleStr, final int score, final int maxScore)
    {
        if (summaryStr == null)
            return null;

        String headText = "";
        if (head != null)
            headText = head;

        String summaryBlock = "";
        if (summary != null)
        {
            builder.setLength(0);
            formatter.format(summary, titleStr, summaryStr, score, maxScore);
            summaryBlock = builder.toString();
        }

        builder.setLength(0);
        formatter.format("<!DOCTYPE html><html><head>%s</head><body>%s</body></html>", headText, summaryBlock);
        return builder.toString();
    }//buildSummaryPage

    /**
     * Chooses the correct or incorrect diagnosis template according to correctResult and returns
     * null when that template is missing. The template gets a fixed inline-block display state,
     * the case points and the diagnosis text, with null text replaced by an empty string.
     */
    public String buildDiagnosisPage(final String correctDiagnosisString, final boolean correctResult, final int casePoints)
    {
        String diagnosisStr = null;
        String displayState = "inline-block";

        if (correctResult)
            diagnosisStr = correctDiagnosis;
        else
            diagnosisStr = incorrectDiagnosis;

        if (diagnosisStr == null)
            return null;

        String headText = "";
        if (head != null)
            headText = head;

        builder.setLength(0);
        formatter.format(diagnosisStr, displayState, casePoints, (correctDiagnosisString != null ? correctDiagnosisString : ""));
        diagnosisStr = builder.toString();

        builder.setLength(0);
        formatter.format("<!DOCTYPE html><html><head>%s</head><body>%s</body></html>", headText, diagnosisStr);
        return builder.toString();
    }//buildDiagnosisPage

    /**
     * Same result block as buildCasePage, but the correctness flag comes from the caller and no
     * option list follows.
     */
    public String buildResultPage(ArrayList<QuizOption> results, final boolean correct)
    {
        String headText = "";
        if (head != null)
            headText = head;

        String resultBlock = "";
        String resultStr = renderResults(results, correct);

        if ( (result != null) && (resultStr != null) )
        {
            builder.setLength(0);
            formatter.format(result, resultStr);
            resultBlock = builder.toString();
        }

        builder.setLength(0);
        formatter.format("<!DOCTYPE html><html><head>%s</head><body>%s</body></html>", headText, resultBlock);
        return builder.toString();
    }//buildResultPage
}//HtmlPageBuilder
