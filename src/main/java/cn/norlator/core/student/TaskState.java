/*
 * Four task states; StudentTask holds one, with PENDING declared first.
 */
package cn.norlator.core.student;

public enum TaskState {
    PENDING,
    CONFIRMED,
    POSTPONED,
    COMPLETED
}
