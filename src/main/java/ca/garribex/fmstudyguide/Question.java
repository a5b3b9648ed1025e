/*
 * Represents one study item in one of two shapes: a simple rapid question wrapping a single
 * QuestionAnswer, or a case or quick-pix item read from an XML node with optional image, pearls,
 * links and sections. Completed and flagged are decoded from a status byte at construction and
 * re-encoded by getStatus. setFlags saves the owning list through AppData whenever either flag
 * changes. The image drawable is loaded from assets on demand and can be dropped again.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Question {

    /**
     * Completed 1 and flagged 2 combine to 3 for both; any other byte, such as 0 or 7, leaves both
     * flags false.
     */
    private enum QuestionStatus {
        Normal(0), Completed(1), Flagged(2), FlaggedAndCompleted(3);

        private final byte value;
        QuestionStatus(int value) { this.value = (byte)value; }
        public byte getValue() { return value; }
    }

    private int number = 0;
    private int order = 0;
    private String title = null;
    private String subtitle = null;
    private String pearls = null;
    private String links = null;
    private String imageName = null;
    private Drawable image = null;
    private ArrayList<QuestionSet> sections = null;
    private boolean simple = false;
    private boolean completed = false;
    private boolean flagged = false;

    /**
     * Simple form: no title, image or pearls, and exactly one section built from source.
     */
    public Question(QuestionAnswer source, int number, int order, String subtitle, byte status) {
        super();

        this.number = number;
        this.order = order;
        this.title = null;
        this.subtitle = subtitle;
        this.pearls = null;
        this.links = null;
        this.imageName = null;
        this.image = null;
        this.sections = new ArrayList<>();
        this.simple = true;
        this.completed = (status == QuestionStatus.Completed.getValue()) || (status == QuestionStatus.FlaggedAndCompleted.getValue());
        this.flagged = (status == QuestionStatus.Flagged.getValue()) || (status == QuestionStatus.FlaggedAndCompleted.getValue());

        sections.add(new QuestionSet(source));
    }

    public Question(XmlNode node, int number, int order, String title, String subtitle, byte status) {
        super();

        this.number = number;
        this.order = order;
        this.title = title;
        this.subtitle = subtitle;
        this.pearls = null;
        this.links = null;
        this.imageName = null;
        this.image = null;
        this.sections = new ArrayList<>();
        this.simple = false;
        this.completed = (status == QuestionStatus.Completed.getValue()) || (status == QuestionStatus.FlaggedAndCompleted.getValue());
        this.flagged = (status == QuestionStatus.Flagged.getValue()) || (status == QuestionStatus.FlaggedAndCompleted.getValue());

        // A null node leaves an item with no sections; absent Image, Pearls or Links children keep
        // those fields null.
        if (node != null) {
            XmlNode temp = node.getChild("Image");
            if (temp != null) imageName = temp.getText();

            temp = node.getChild("Pearls");
            if (temp != null) pearls = temp.getText();

            temp = node.getChild("Links");
            if (temp != null) links = temp.getText();

            final int nSections = node.countChildren("Section");
            if (nSections > 0) {

                // Sections keep the index order of the Section children; a null lookup is skipped
                // rather than stored.
                for (int i = 0; i < nSections; i++) {
                    XmlNode section = node.getChild("Section", i);
                    if (section != null) sections.add(new QuestionSet(section));
                }
            }
        }

    }

    /**
     * Returns null for any index outside 0 to count minus 1.
     */
    public QuestionSet getSection(int index) {
        if ((sections != null) && (index >= 0) && (index < sections.size())) {
            return sections.get(index);
        }

        return null;
    }

    /**
     * Loads at most once: a cached drawable is kept until clearImage, and items without an image
     * name never load.
     */
    public void loadImage(Context context) {
        if ((context != null) && (imageName != null) && (image == null)) {
            image = AppUtils.loadAssetDrawable(context, imageName);
        }
    }

    /**
     * Saves only on an actual change. The list to save follows the item's kind: simple items go to
     * rapid questions, any non-null image name (even an empty one) to quick-pix, and everything
     * else to the case list.
     */
    public void setFlags(boolean completed, boolean flagged) {
        if ((this.completed != completed) || (this.flagged != flagged)) {
            this.completed = completed;
            this.flagged = flagged;

            if (simple) {
                AppData.getInstance().saveRapidQuestions();
            }
            else if (imageName != null) {
                AppData.getInstance().saveQuickPix();
            }
            else {
                AppData.getInstance().saveCaseList();
            }
        }
    }

    public boolean isEditable() {
        return true;
    }

    public String getPearls() { return pearls; }
    public int getOrder() {
        return order;
    }
    public Drawable getImage() {return image; }
    public int getNumber() {
        return number;
    }
    public String getLinks() { return links; }
    public int getSectionCount() {
        return (sections != null) ? sections.size() : 0;
    }
    /**
     * Inverse of the constructor's decoding: completed and flagged give 3, completed alone 1,
     * flagged alone 2, neither 0.
     */
    public byte getStatus() {
        if (completed) {
            return ((flagged) ? QuestionStatus.FlaggedAndCompleted : QuestionStatus.Completed).getValue();
        }

        return ((flagged) ? QuestionStatus.Flagged : QuestionStatus.Normal).getValue();
    }
    public String getTitle() {
        return title;
    }
    public String getSubtitle() { return subtitle; }
    public boolean isCompleted() {
        return completed;
    }
    public boolean isFlagged() {
        return flagged;
    }
    public boolean hasImage() {
        return (imageName != null) && (imageName.length() > 0);
    }
    public boolean isSimple() {
        return simple;
    }

    /**
     * Flips flagged while keeping completed, so the change is persisted by setFlags.
     */
    public void toggleFlag() {
        if (isEditable()) {
            setFlags(completed, !flagged);
        }
    }

    public void clearImage() {
        image = null;
    }
}
