package cn.norlator.core.student;

/** How authoritative a source is; declared in search order. */
public enum SourceTier {
    COURSE_MATERIAL,
    INSTITUTION_OR_INSTRUCTOR_OFFICIAL,
    TRUSTED_EXTERNAL_OFFICIAL;

    /** 0 to 2; lower ranks first in search. */
    public int searchPriority() {
        // Follows declaration order, so reordering the constants changes search priority.
        return ordinal();
    }
}
