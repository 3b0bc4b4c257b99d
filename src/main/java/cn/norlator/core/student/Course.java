package cn.norlator.core.student;

/** A course the student takes. */
public record Course(String id, String institutionId, String courseCode, String title) {
}
