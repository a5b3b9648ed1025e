/*
 * Loads a set of cases from an XML asset and hands them out in file order or in a requested order.
 * The constructor reads each Case node's Index, DisplayNumber and Title. It loads the per-case XML
 * file whose asset path comes from formatting the index into caseXmlTemplate. It then builds a
 * Question from the case file, both numbers, the title, a heading formatted from the display
 * number, and a stored answer status. Cases that lack any of the three children, or whose file
 * fails to load, are dropped. getCases and sortedCases both return fresh lists, so callers can
 * reorder them without disturbing the loaded order.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class enforces the case ordering business rules.
 *
 */
public class CaseSorting {

    //
    // ---------- Interfaces and Constants ----------
    //

    public static enum SortMode {
        ByNumber,
        ByName
    }

    //
    // ---------- Member Variables ----------
    //

    private ArrayList<Question> cases = null;

    //
    // ---------- Constructors ----------
    //

    public CaseSorting(Context context, String xmlLocation, String caseXmlTemplate, String caseParentTemplate, HashMap<Integer, Byte> answerStatuses) {
        super();
        XmlNode caseSetNode = XmlNode.loadFromAssets(xmlLocation, context);
        if (caseSetNode != null) {
            // The list exists only if the set file loaded; otherwise it stays null and both
            // getters return null.
            this.cases = new ArrayList<>();
            String index;
            String displayNumber;
            int iterator;
            // Cases are read by position among the Case children, so the loaded order follows the
            // file.
            int nodeCount = caseSetNode.countChildren("Case");
            for (iterator = 0; iterator < nodeCount; iterator++) {
                XmlNode caseNode = caseSetNode.getChild("Case", iterator);
                if (caseNode != null) {
                    XmlNode ixNode = caseNode.getChild("Index");
                    XmlNode numNode = caseNode.getChild("DisplayNumber");
                    XmlNode namNode = caseNode.getChild("Title");

                    // Extract text
                    if (ixNode != null) {
                        index = ixNode.getText();
                    } else {
                        index = null;
                    }
                    if (numNode != null) {
                        displayNumber = numNode.getText();
                    } else {
                        displayNumber = null;
                    }

                    if (index != null && displayNumber != null && namNode != null) {
                        // Get the case file, then set the case status
                        int ix = Integer.parseInt(index);
                        // Both values must be plain integers; text such as a blank or a letter
                        // makes Integer.parseInt throw NumberFormatException, which is not caught
                        // here and ends the whole load.
                        int num = Integer.parseInt(displayNumber);

                        // Get the case file
                        StringBuilder urlBuilder = new StringBuilder();
                        // The Formatter writes into urlBuilder, so the same builder holds first
                        // the asset path and later, after being cleared, the heading text; the
                        // fixed locale keeps number formatting the same on every device.
                        Formatter urlFormatter = new Formatter(urlBuilder, Locale.CANADA);
                        urlFormatter.format(caseXmlTemplate, ix);

                        // Load the case file
                        XmlNode caseXml = XmlNode.loadFromAssets(urlBuilder.toString(), context);

                        // If the case file could be loaded add it to the set.
                        if (caseXml != null) {

                            // Format the case title
                            urlBuilder.setLength(0); // Clear the StringBuilder
                            urlFormatter.format(caseParentTemplate, num);

                            // Get the current answer status for the case.
                            byte caseStatus = 0;
                            // A case with no entry in answerStatuses, or a null map, starts with
                            // status 0.
                            if (answerStatuses != null && answerStatuses.containsKey(ix)) {
                                caseStatus = answerStatuses.get(ix);
                            }

                            // Add the case the the returned set.
                            this.cases.add(new Question(
                                            caseXml,
                                            ix,
                                            num,
                                            namNode.getText(),
                                            urlBuilder.toString(),
                                            caseStatus
                                    )
                            );
                        }
                    }
                } // End if the case node was loaded.
            }   // for each case node
        }   // If the case set file was loaded
    }

    //
    // ---------- Getter Methods ----------
    //

    public ArrayList<Question> getCases() {
        // A shallow copy: adding or removing items in the returned list leaves this object's list
        // alone, but the Question objects themselves are shared.
        return (this.cases != null) ? new ArrayList<>(this.cases) : null;
    }

    //
    // ---------- Utility Methods ----------
    //

    public ArrayList<Question> sortedCases(SortMode sortMode) {
        // An empty or unloaded set gives null rather than an empty list, so callers must check for
        // null.
        if (this.cases != null && this.cases.size() > 0) {
            Comparator<Question> rule = null;
            switch (sortMode) {
                case ByName:
                    rule = new Comparator<Question>() {
                        public int compare(Question b1, Question b2) {
                            int result = 0;
                            String v1;
                            String v2;
                            if (b1 != null) {
                                v1 = b1.getTitle();
                            } else {
                                v1 = null;
                            }
                            if (b2 != null) {
                                v2 = b2.getTitle();
                            } else {
                                v2 = null;
                            }
                            // If either title is missing the pair is reported equal, leaving their
                            // placement to the sort.
                            if (v1 != null && v2 != null) {
                                result = v1.compareTo(v2);
                            }
                            return result;
                        }
                    };
                    break;

                case ByNumber:
                    rule = new Comparator<Question>() {
                        public int compare(Question b1, Question b2) {
                            // Ascending by order value: orders 5 and 2 give 5 - 2 = 3, which is
                            // positive, so the case with order 2 comes first.
                            if (b1 != null && b2 != null && (b1.getOrder() != b2.getOrder())) {
                                return b1.getOrder() - b2.getOrder();
                            } else {
                                return 0;
                            }
                        }
                    };
                    break;
            }
            // Sorting a copy keeps the loaded order in this.cases intact for later calls;
            // Collections.sort is stable, so cases with equal keys keep their file order.
            ArrayList<Question> sortResult = new ArrayList<>(this.cases);
            Collections.sort(sortResult, rule);

            return sortResult;
        } else {
            return null;
        }
    }

}
