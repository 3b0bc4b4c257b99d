/*
 * Three modes a tutoring session records: learn, verify and project.
 */
package cn.norlator.core.student;

public enum HomeworkTutorMode {
    LEARN,
    VERIFY,
    PROJECT
}
