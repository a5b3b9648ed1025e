/*
 * Reads one quiz answer option from an XML node: its Selection, Result and Info texts, a list of
 * image strings, its points and whether it is correct. A missing child, or a null node, leaves
 * that field at null, an empty list, 0 or false.
 */
package ca.garribex.fmstudyguide;

import java.util.ArrayList;

public class QuizOption {
    private String selection = null;
    private String result = null;
    private String info = null;
    private ArrayList<String> images = new ArrayList<String>();
    private int points = 0;
    private boolean correct = false;

    public QuizOption(XmlNode node) {

        if (node != null) {

            XmlNode selectionNode = node.getChild("Selection");

            if (selectionNode != null) {

                this.selection = selectionNode.getText();

            }

            XmlNode resultNode = node.getChild("Result");

            if (resultNode != null) {

                this.result = resultNode.getText();

            }

            XmlNode infoNode = node.getChild("Info");

            if (infoNode != null) {

                this.info = infoNode.getText();

            }

            XmlNode imagesNode = node.getChild("Images");

            if (imagesNode != null) {

                // Images are kept in document order, and Image children with no text are skipped.
                int imageCount = imagesNode.countChildren("Image");

                for (int index = 0; index < imageCount; index++) {

                    XmlNode image = imagesNode.getChild("Image", index);

                    if (image != null && image.getText() != null) {

                        images.add(image.getText());

                    }

                }

            }

            XmlNode pointsNode = node.getChild("Points");

            if (pointsNode != null && pointsNode.getText() != null) {

                // Points and Correct must hold integer text, or Integer.parseInt throws
                // NumberFormatException and the option is not built.
                points = Integer.parseInt(pointsNode.getText());

            }

            XmlNode correctNode = node.getChild("Correct");

            if (correctNode != null && correctNode.getText() != null) {

                // Any nonzero integer counts as correct, so 1 and -1 are both true and 0 is false.
                correct = (Integer.parseInt(correctNode.getText()) != 0);

            }

        }

    }

    /**
     * Returns the list field itself, so changes a caller makes to it show up in this option.
     */
    public ArrayList<String> getImages() {

        return images;

    }

    public String getInfo() {

        return info;

    }

    public int getPoints() {

        return points;

    }

    public String getResult() {

        return result;

    }

    public String getSelection() {

        return selection;

    }

    public boolean isCorrect() {

        return correct;

    }
}
