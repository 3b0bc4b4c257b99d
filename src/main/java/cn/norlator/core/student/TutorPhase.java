/*
 * Seven tutoring phases, UNDERSTAND first and SOLUTION last, as declared.
 */
package cn.norlator.core.student;

public enum TutorPhase {
    UNDERSTAND,
    PREREQUISITE,
    EXPLAIN,
    EXAMPLE,
    ATTEMPT,
    FEEDBACK,
    SOLUTION
}
