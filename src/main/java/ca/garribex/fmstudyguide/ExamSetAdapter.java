/*
 * Turns a mini-exam into list rows grouped by item kind, each group headed by a title string. The
 * constructor runs buildRows once, filling a single list that mixes header Strings and ExamEntry
 * objects. getView looks at the type of each row to choose between a header layout with a
 * TitleContextMenu and an entry layout with a MiniExamContextMenu. It reuses a recycled view only
 * when that view already carries the matching menu.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * This class is the adapter used for showing the items of a mini-exam in a list, grouped by kind.
 */
public class ExamSetAdapter extends ContextMenuAdapter {

    //
    // ----------  Member Variables ----------
    //

    private Context context = null;
    private LayoutInflater inflater = null;
    /**
     * Raw list holding two types, String for group headers and ExamEntry for items; getView tells
     * them apart by class.
     */
    private ArrayList rows = null;

    //
    // ----------  Constructors ----------
    //

    public ExamSetAdapter(Context context, ExamSet examSet) {
        super();
        this.context = context;
        // context must be non-null here, since getSystemService is called on it before buildRows
        // runs.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rows = new ArrayList();
        this.buildRows(examSet);
    }

    //
    // ----------  Internal Helpers ----------
    //

    private void buildRows(ExamSet examSet) {
        // With no exam set or no entries, rows stays empty and the list shows nothing.
        if (examSet != null && this.context != null) {
            ArrayList<ExamEntry> entries = examSet.getEntries();
            if (entries != null) {
                ArrayList<ExamEntry> cases = new ArrayList<>();
                ArrayList<ExamEntry> quickPix = new ArrayList<>();
                ArrayList<ExamEntry> rapidQuestions = new ArrayList<>();

                // Entries are split into three buckets by kind, keeping their original order
                // within each bucket; null entries are skipped.
                for (ExamEntry entry : entries) {
                    if (entry != null) {
                        ExamEntry.ItemKind kind = entry.getKind();
                        switch (kind) {
                            case Case:
                                cases.add(entry);
                                break;

                            case QuickPix:
                                quickPix.add(entry);
                                break;

                            case RapidQuestion:
                                rapidQuestions.add(entry);
                                break;
                        }
                    }
                }

                // Groups are appended in a fixed order, cases then quick pix then rapid questions,
                // each preceded by its header and left out entirely when empty. For example
                // entries [QuickPix A, Case B, Case C] give rows [cases title, B, C, quick pix
                // title, A], a count of five.
                if (cases.size() > 0) {
                    this.rows.add(this.context.getResources().getString(R.string.mini_exam_title_cases));
                    for (ExamEntry caseEntry : cases) {
                        if (caseEntry != null) {
                            this.rows.add(caseEntry);
                        }
                    }
                }

                if (quickPix.size() > 0) {
                    this.rows.add(this.context.getResources().getString(R.string.mini_exam_title_quick_pix));
                    for (ExamEntry quickEntry : quickPix) {
                        if (quickEntry != null) {
                            this.rows.add(quickEntry);
                        }
                    }
                }

                if (rapidQuestions.size() > 0) {
                    this.rows.add(this.context.getResources().getString(R.string.mini_exam_title_questions));
                    for (ExamEntry rapidEntry : rapidQuestions) {
                        if (rapidEntry != null) {
                            this.rows.add(rapidEntry);
                        }
                    }
                }
            }   // If we have a set of entries.
        }   // If we have a mini-exam to build rows from
    }

    //
    // ----------  Getter Methods ----------
    //

    public int getCount() {
        return this.rows != null ? this.rows.size() : 0;
    }

    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return this.rows != null && position >=0 && position < this.rows.size() ? this.rows.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View retVal;
        if (position >= 0 || position < this.rows.size()) {
            if (String.class.isInstance(this.rows.get(position))) {
                // We have a title or subtitle.
                retVal = (convertView != null && AppUtils.castTo(convertView.getTag(), TitleContextMenu.class) != null) ? convertView : null;
                if (retVal == null && this.inflater != null) {
                    retVal = this.inflater.inflate(R.layout.list_element_mini_exam_groups, parent, false);
                    if (retVal != null) {
                        attachMenu(new TitleContextMenu(this.context, retVal), retVal);
                    }
                }
                // Bind whichever view we have to an adapter and the necessary data.
                if (retVal != null) {
                    Object holder = retVal.getTag();
                    TitleContextMenu cMenu = AppUtils.castTo(holder, TitleContextMenu.class);
                    if (cMenu != null) {
                        cMenu.setListener(this);
                        // Resets any menu left open on a recycled row before it shows new data.
                        cMenu.hideSlidingView();
                        String text = AppUtils.castTo(this.rows.get(position), String.class);
                        if (text != null) {
                            cMenu.setTitle(text);
                        }
                    }
                }
            } else {
                // We have an exam entry
                retVal = (convertView != null && AppUtils.castTo(convertView.getTag(), MiniExamContextMenu.class) != null) ? convertView : null;
                if (retVal == null && this.inflater != null) {
                    retVal = this.inflater.inflate(R.layout.list_element_mini_exam, parent, false);
                    if (retVal != null) {
                        attachMenu(new MiniExamContextMenu(this.context, retVal), retVal);
                    }
                }
                // Bind whichever view we have to an adapter and the necessary data.
                if (retVal != null) {
                    Object holder = retVal.getTag();
                    MiniExamContextMenu cMenu = AppUtils.castTo(holder, MiniExamContextMenu.class);
                    if (cMenu != null) {
                        cMenu.setListener(this);
                        cMenu.hideSlidingView();
                        ExamEntry entry = AppUtils.castTo(this.rows.get(position), ExamEntry.class);
                        if (entry != null) {
                            cMenu.bind(entry);
                        }
                    }
                }
            }
        } else {
            retVal = null;
        }

        return retVal;
    }
}
