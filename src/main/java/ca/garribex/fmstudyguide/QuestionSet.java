/*
 * Holds an ordered list of questions and an optional description, built either from one question
 * or from an XML node whose Description child gives the trimmed description and whose Question
 * children, in document order, each become a QuestionAnswer.
 */
package ca.garribex.fmstudyguide;

import java.util.ArrayList;

public class QuestionSet {

    private ArrayList<QuestionAnswer> questions = new ArrayList<>();
    private String description = null;

    public QuestionSet(QuestionAnswer singleQuestion) {
        if (singleQuestion != null) {
            questions.add(singleQuestion);
        }
    }

    public QuestionSet(XmlNode source) {
        if (source != null) {
            XmlNode descriptionNode = source.getChild("Description");
            if (descriptionNode != null) {
                description = descriptionNode.getText();
                if (description != null) {
                    description = description.trim();
                }
            }
            // Question children are matched by name without regard to case; each one is fetched by
            // its index among them, and a null result is skipped.
            int questionCount = source.countChildren("Question");
            if (questionCount > 0) {
                for (int i = 0; i < questionCount; i++) {
                    XmlNode question = source.getChild("Question", i);
                    if (question != null) {
                        questions.add(new QuestionAnswer(question));
                    }
                }
            }
        }
    }

    // Simple access to the list of questions
    public QuestionAnswer getQuestion(int index) {
        // Returns null for a negative index or one at or past the count, such as 3 in a
        // three-question set.
        QuestionAnswer question = null;
        if ((questions != null) && (index >= 0) && (index < questions.size())) {
            question = questions.get(index);
        }

        return(question);
    }

    public String getDescription() {
        return(description);
    }

    public int getQuestionCount() {
        return((questions != null) ? questions.size() : 0);
    }
}
