/*
 * Builds a question and answer pair from an XML node's "Question" and "Answer" children, leaving a
 * field null when the node or that child is missing.
 */
package ca.garribex.fmstudyguide;

// Stores a question and answer pair read from an XML node.
public class QuestionAnswer {

  private String question = null;
  private String answer = null;

  public QuestionAnswer(XmlNode questionAnswerNode) {

    if (questionAnswerNode != null) {

      XmlNode questionNode = questionAnswerNode.getChild("Question");
      if (questionNode != null) {
        question = questionNode.getText();
        if (question != null) {
          // Only the question is trimmed; the answer keeps its text exactly as read, surrounding
          // whitespace included.
          question = question.trim();
        }
      }

      XmlNode answerNode = questionAnswerNode.getChild("Answer");
      if (answerNode != null) {
        answer = answerNode.getText();
      }
    }
  }

  public String getAnswer() { return answer; }

  public String getQuestion() { return question; }
}
