/*
 * Reads a lesson section's title, text and time from the Title, Text and Time children of an XML
 * node; a missing child, or a null node, leaves that field at null or 0.0.
 */
package ca.garribex.fmstudyguide;

public class LessonSection {
    private String title = null;
    private String text = null;
    private float time = 0.0f;

    public LessonSection(XmlNode node) {

        if (node != null) {

            XmlNode titleNode = node.getChild("Title");

            if (titleNode != null) {

                this.title = titleNode.getText();

            }

            XmlNode textNode = node.getChild("Text");

            if (textNode != null) {

                this.text = textNode.getText();

            }

            XmlNode timeNode = node.getChild("Time");

            if (timeNode != null) {

                // Throws NumberFormatException if the Time text is not a number, so one bad value
                // stops the whole section from being built.
                this.time = Float.parseFloat(timeNode.getText());

            }

        }

    }

    public String getText() {

        return text;

    }

    public float getTime() {

        return time;

    }

    public String getTitle() {

        return title;

    }
}
