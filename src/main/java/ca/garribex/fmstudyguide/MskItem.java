/*
 * Holds one quiz case: the sections read from its XML node as QuizQuestion objects, a PointsRecord
 * for the final diagnosis, a summary text and an optional findings video Uri. Case number, body
 * site, acuity, age group and best score come from the caller rather than from the XML. The nested
 * enums convert to and from single bytes, and getMaxScore adds up the scores of the sections that
 * are present. setBestScore writes through AppData.
 */
package ca.garribex.fmstudyguide;

import android.net.Uri;

import java.util.ArrayList;

public class MskItem
{
    /**
     * Byte values are ordinals, so reordering or inserting constants changes stored values and
     * SECTION_COUNT.
     */
    public enum SectionType
    {
        CaseHistoryPrompt,
        CaseHistoryResult,

        DiagnosisPrompt,

        FindingsPrompt,
        FindingsResult,

        InvestigationsPrompt,
        InvestigationsResult,

        FinalDiagnosisPrompt,
        FinalDiagnosisResult,

        ManagementPrompt,
        ManagementResult,

        Summary;

        /**
         * Cached once because values() returns a new array on every call.
         */
        private final static SectionType[] values = values();

        /**
         * Any byte with no matching section falls back to CaseHistoryPrompt.
         */
        public static SectionType fromValue(final byte value)
        {
            for (SectionType type : values)
            {
                if (type.getValue() == value)
                    return type;
            }
            return CaseHistoryPrompt;
        }

        public byte getValue()
        {
            return (byte) ordinal();
        }
    }

    /**
     * Values are set explicitly, and Unknown (-1) is also what fromValue returns for an unmatched
     * byte.
     */
    public enum BodySite
    {
        Unknown(-1),
        Knee(0);

        private final static BodySite[] values = values();

        private final byte value;

        BodySite(final int value)
        {
            this.value = (byte) value;
        }

        public static BodySite fromValue(final byte value)
        {
            for (BodySite type : values)
            {
                if (type.getValue() == value)
                    return type;
            }
            return Unknown;
        }

        public byte getValue()
        {
            return value;
        }
    }

    /**
     * Same scheme as BodySite: explicit byte values, with Unknown as the fallback.
     */
    public enum Acuity
    {
        Unknown(-1),
        Acute(0),
        Chronic(1);

        private final static Acuity[] values = values();

        private final byte value;

        Acuity(final int value)
        {
            this.value = (byte) value;
        }

        public static Acuity fromValue(final byte value)
        {
            for (Acuity type : values)
            {
                if (type.getValue() == value)
                    return type;
            }
            return Unknown;
        }

        public byte getValue()
        {
            return value;
        }
    }

    /**
     * Same scheme again, with four values from -1 to 2.
     */
    public enum AgeGroup
    {
        Unknown(-1),
        Paediatric(0),
        Adult(1),
        Geriatric(2);

        private final static AgeGroup[] values = values();

        private final byte value;

        AgeGroup(final int value)
        {
            this.value = (byte) value;
        }

        public static AgeGroup fromValue(final byte value)
        {
            for (AgeGroup type : values)
            {
                if (type.getValue() == value)
                    return type;
            }
            return Unknown;
        }

        public byte getValue()
        {
            return value;
        }
    }

    /**
     * Summary has ordinal 11, so this is 12; it relies on Summary staying the last constant.
     */
    public static final int SECTION_COUNT = SectionType.Summary.getValue() + 1;

    private QuizQuestion caseHistory = null;
    private QuizQuestion diagnosis = null;
    private QuizQuestion findings = null;
    private QuizQuestion investigations = null;
    private PointsRecord finalDiagnosis = null;
    private QuizQuestion management = null;
    private String summary = null;
    private Uri findingsVideo = null;

    private int caseNumber = 0;
    private BodySite site = BodySite.Unknown;
    private Acuity acuity = Acuity.Unknown;
    private AgeGroup ageGroup = AgeGroup.Unknown;
    private int bestScore = 0;

    /**
     * Metadata is stored even when the node is null, and any section whose child is absent stays
     * null.
     */
    public MskItem(XmlNode node, final int iCaseNumber, BodySite bodySite, Acuity iAcuity, AgeGroup iAgeGroup, final int iBestScore)
    {
        caseNumber = iCaseNumber;
        site = bodySite;
        acuity = iAcuity;
        ageGroup = iAgeGroup;
        bestScore = iBestScore;

        if (node != null)
        {
            XmlNode child = null;

            child = node.getChild("Case");
            if (child != null)
                caseHistory = new QuizQuestion(child);

            child = node.getChild("Diagnosis");
            if (child != null)
                diagnosis = new QuizQuestion(child);

            child = node.getChild("Findings");
            if (child != null)
                findings = new QuizQuestion(child);

            child = node.getChild("Investigations");
            if (child != null)
                investigations = new QuizQuestion(child);

            // Must come after Diagnosis is parsed, because the record receives the diagnosis
            // options, or null when there is no Diagnosis child.
            child = node.getChild("FinalDiagnosis");
            if (child != null)
                finalDiagnosis = new PointsRecord(child, (diagnosis != null ? diagnosis.getOptions() : null));

            child = node.getChild("Management");
            if (child != null)
                management = new QuizQuestion(child);

            child = node.getChild("Summary");
            if (child != null)
                summary = child.getText();

            child = node.getChild("Pearls");
            if (child != null)
            {
                String pearls = child.getText();
            }

            child = node.getChild("Links");
            if (child != null)
            {
                String links = child.getText();
            }

            //Optional video link showing the findings.
            child = node.getChild("FindingsVideo");
            // The video is set only when the child has text; otherwise getFindingsVideo returns
            // null.
            if ( (child != null) && (child.getText() != null))
                findingsVideo = Uri.parse(child.getText());
        }
    }

    public AgeGroup getAgeGroup() { return ageGroup; }

    /**
     * Every call triggers saveMskCases, so changing many best scores saves once per call.
     */
    public void setBestScore(final int val)
    {
        // The field is set before the save call, so the save happens after the new value is in
        // place.
        bestScore = val;
        AppData.getInstance().saveMskCases();
    }

    public QuizQuestion getCaseHistory() { return caseHistory; }
    public QuizQuestion getDiagnosis() { return diagnosis; }
    public PointsRecord getFinalDiagnosis() { return finalDiagnosis; }
    public QuizQuestion getFindings() { return findings; }
    public Uri getFindingsVideo() { return findingsVideo; }
    public int getCaseNumber() { return caseNumber; }
    public QuizQuestion getInvestigations() { return investigations; }
    public BodySite getSite() { return site; }
    public QuizQuestion getManagement() { return management; }

    /**
     * Adds getScore of each section present, including the final diagnosis record; absent sections
     * add nothing, and a case with no sections returns 0.
     */
    public int getMaxScore()
    {
        int result = 0;

        if (caseHistory != null)
        {
            result += caseHistory.getScore();
        }

        if (diagnosis != null)
        {
            result += diagnosis.getScore();
        }

        if (findings != null)
        {
            result += findings.getScore();
        }

        if (investigations != null)
        {
            result += investigations.getScore();
        }

        if (finalDiagnosis != null)
        {
            result += finalDiagnosis.getScore();
        }

        if (management != null)
        {
            result += management.getScore();
        }

        return result;
    }

    public int getBestScore() { return bestScore; }
    public String getSummary() { return summary; }
    public Acuity getAcuity() { return acuity; }
}
