/*
 * Pairs one mini-exam item with its kind and a flag the user can toggle, saving the mini-exam
 * through the shared AppData instance whenever the flag changes. ItemKind maps each kind to a
 * small numeric code and back.
 */
package ca.garribex.fmstudyguide;

/**
 * This class contains a small amount of data about a particular item within a mini-exam.
 */
public class ExamEntry {

    //
    // ----------  Inner Classes and Enums ----------
    //

    public enum ItemKind {
        Case(0),
        QuickPix(1),
        RapidQuestion(2);

        private final byte code;

        ItemKind(int code) {
            this.code = (byte) code;
        }

        public int getCode() { return this.code; }

        /**
         * Any code that matches no kind, for example 7, falls back to Case instead of failing.
         */
        public static ItemKind fromCode(byte code) {
            ItemKind retVal = ItemKind.Case;
            for (ItemKind kind : ItemKind.values()) {
                if (kind.getCode() == code) {
                    retVal = kind;
                    break;
                }
            }
            return retVal;
        }
    }

    //
    // ----------  Member Variables ----------
    //

    private ItemKind kind = ItemKind.Case;
    private Question item = null;
    private boolean flagged = false;

    //
    // ----------  Initializers ----------
    //

    public ExamEntry(ItemKind kind, Question item, boolean isFlagged) {
        super();
        this.kind = kind;
        this.item = item;
        this.flagged = isFlagged;
    }

    //
    // ----------  Getter Methods ----------
    //

    public Question getItem() { return this.item; }

    public ItemKind getKind() { return this.kind; }

    public boolean isFlagged() { return this.flagged; }

    //
    // ----------  Toggle Methods ----------
    //

    public void toggleFlag() {
        // The save runs on every toggle, so each change is persisted at once rather than batched.
        this.flagged = !this.flagged;
        AppData.getInstance().saveMiniExam();
    }
}
