package cn.norlator.core.student;

import java.time.Instant;

public final class AssignmentPlanningService {
    /**
     * Not instantiable; the class only holds OccupiedInterval.
     */
    private AssignmentPlanningService() {
    }

    /** Time already taken by a planned block. */
    public record OccupiedInterval(String blockId, Instant start, Instant end) {
    }
}
