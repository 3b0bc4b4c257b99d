package cn.norlator.core.student;

import java.time.Instant;

/** A file that belongs to an assignment, such as a prompt or a draft. */
public record AssignmentArtifact(String id, String assignmentId, String assetId, String role, int version,
                                 String parentArtifactId, Instant createdAt, boolean immutableSnapshot) {
}
