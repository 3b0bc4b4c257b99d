package cn.norlator.core.student;

import java.math.BigDecimal;

/** A graded or ungraded part of a course rule version, with its weight. */
public record Assessment(String id, String ruleVersionId, String name, BigDecimal weight, boolean graded) {
}
