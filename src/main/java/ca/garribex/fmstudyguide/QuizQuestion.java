/*
 * Reads one quiz question from an XML node, with its text, prompt, answer, selection limit and
 * Option children, and works out the best score its options allow. The score is computed once, at
 * the end of the constructor, from the options' points and maxSelections.
 */
package ca.garribex.fmstudyguide;

import java.util.ArrayList;
import java.util.Collections;

public class QuizQuestion {
    private String text = null;
    private String prompt = null;
    private String answer = null;
    private int maxSelections = 0;
    /**
     * Stays null when the node has no Option children, so getOptions can return null rather than
     * an empty list.
     */
    private ArrayList<QuizOption> options = null;
    private int score = 0;

    public QuizQuestion(XmlNode node) {

        if (node != null) {

            XmlNode textNode = node.getChild("Text");

            if (textNode != null) {

                this.text = textNode.getText();

            }
            
            XmlNode promptNode = node.getChild("Prompt");
            
            if (promptNode != null) {
                
                this.prompt = promptNode.getText();
                
            }

            XmlNode answerNode = node.getChild("Answer");

            if (answerNode != null) {

                this.answer = answerNode.getText();

            }

            XmlNode maxSelectionsNode = node.getChild("MaxSelections");

            if (maxSelectionsNode != null && maxSelectionsNode.getText() != null) {

                // Non-integer text makes Integer.parseInt throw NumberFormatException, so the
                // question is not built.
                this.maxSelections = Integer.parseInt(maxSelectionsNode.getText());

            }

            int optionCount = node.countChildren("Option");

            if (optionCount > 0) {

                this.options = new ArrayList<QuizOption>();

                for (int index = 0; index < optionCount; index++) {

                    XmlNode option = node.getChild("Option", index);

                    if (option != null) {

                        options.add(new QuizOption(option));

                    }

                }

            }

            computeScore();

        }

    }

    /**
     * Sorts the points and adds them from the largest down. With maxSelections 0, only positive
     * points count. With a positive limit, the largest that many count, whatever their sign. For
     * points 3, -1 and 2, limit 0 gives 3 + 2 = 5, limit 1 gives 3, and limit 3 gives 4.
     */
    private void computeScore() {

        this.score = 0;

        // With no options the score stays 0.
        if (options == null || options.size() <= 0) return;

        ArrayList<Integer> points = new ArrayList<Integer>();

        for (QuizOption option : options) {

            // Null options add no points and do not use up a selection.
            if (option == null) continue;

            points.add(option.getPoints());

        }

        Collections.sort(points);
        this.score = 0;

        for (int index = points.size() - 1, selections = 0; index >= 0; index--) {

            int optionPoints = points.get(index);

            if ((maxSelections == 0 && optionPoints > 0) || selections < maxSelections) {

                score += optionPoints;
                selections++;

            }

        }

    }

    public String getAnswer() {

        return answer;

    }

    public int getScore() {

        return score;

    }

    public int getMaxSelections() {

        return maxSelections;

    }

    public ArrayList<QuizOption> getOptions() {

        return options;

    }

    public String getPrompt() {
        
        return prompt;
        
    }

    public String getText() {

        return text;

    }
}
