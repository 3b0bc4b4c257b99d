/*
 * Three ratings, AGAIN, then UNCERTAIN, then MASTERED, in declaration order.
 */
package cn.norlator.core.student;

public enum ReviewRating {
    AGAIN,
    UNCERTAIN,
    MASTERED
}
