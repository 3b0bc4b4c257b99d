/*
 * SUMMARY is the single constant, so the only learning artifact type.
 */
package cn.norlator.core.student;

public enum LearningArtifactType {
    SUMMARY
}
