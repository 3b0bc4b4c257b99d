package cn.norlator.core.student;

public final class ClassroomExecutionPolicy {
    /**
     * Not instantiable; the class only holds the Engine choices.
     */
    private ClassroomExecutionPolicy() {
    }

    /** Where a classroom step runs. */
    public enum Engine {
        LOCAL,
        CLOUD,
        OFF
    }
}
