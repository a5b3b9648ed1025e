/*
 * Builds a list of exam entries, either added one by one or drawn at random without repeats from
 * AppData's case, quick-pix and rapid-question pools. Each drawn item's kind is decided from the
 * item itself, not from the pool it came from.
 */
package ca.garribex.fmstudyguide;

import java.util.ArrayList;

public class ExamSet {

    private ArrayList<ExamEntry> entries = null;

    public ExamSet() {

        entries = new ArrayList<>();
    }

    public ExamSet(int nCases, int nQuickPix, int nRapidQuestions) {

        entries = new ArrayList<>();

        AppData appData = AppData.getInstance();

        addRandomEntries(appData.getCaseItemsAll(), nCases);
        addRandomEntries(appData.getQuickPixItemsAll(), nQuickPix);
        addRandomEntries(appData.getRapidQuestions(), nRapidQuestions);
    }

    /**
     * Null or simple items are rapid questions; otherwise a non-empty image name makes a quick-pix
     * entry and its absence makes a case.
     */
    private ExamEntry.ItemKind kindFor(Question item) {

        if ((item == null) || item.isSimple()) return ExamEntry.ItemKind.RapidQuestion;
        if (!item.hasImage()) return ExamEntry.ItemKind.Case;
        return ExamEntry.ItemKind.QuickPix;
    }

    public ArrayList<ExamEntry> getEntries() {

        return entries;
    }

    public void addEntry(ExamEntry entry) {

        entries.add(entry);
    }

    public void addRandomEntries(ArrayList<Question> pool, int count) {

        if ((pool != null) && (pool.size() > 0) && (count > 0)) {

            ArrayList<Integer> indices = new ArrayList<>();

            for (int i = 0; i < pool.size(); i++)
                indices.add(i);

            for (int i = 0; i < count; i++) {

                // Removing the drawn index prevents repeats, so count must not exceed pool.size();
                // a null item still spends a draw, leaving fewer than count entries.
                int index = indices.remove(AppUtils.getRandom().nextInt(indices.size()));

                Question item = pool.get(index);
                if (item != null) {

                    ExamEntry.ItemKind kind = kindFor(item);

                    ExamEntry entry = new ExamEntry(kind, item, false);
                    entries.add(entry);
                }
            }
        }
    }
}
