package cn.norlator.core.student;

/** What backs a sentence: a source, or none for an AI inference. */
public record Citation(SourceRef source, Label label, String quoteSpan, boolean stale) {
    /**
     * AI_INFERENCE goes with no source, per the record's own rule.
     */
    public enum Label {
        COURSE_REQUIREMENT,
        EXTERNAL_SUPPLEMENT,
        AI_INFERENCE
    }
}
