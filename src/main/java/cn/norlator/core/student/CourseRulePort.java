/*
 * An empty interface: it declares no methods, fields or nested types.
 */
package cn.norlator.core.student;

public interface CourseRulePort {
}
