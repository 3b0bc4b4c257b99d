package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

/** A grade risk estimate from the known scores and the missing assessments. */
public record RiskScenario(String id, String courseId, String ruleVersionId, BigDecimal knownWeightedScore,
                           BigDecimal knownWeight, BigDecimal estimatedMinimum, BigDecimal estimatedMaximum,
                           List<String> missingAssessments, List<String> assumptions, String formula,
                           String riskMessage, Instant createdAt) {
}
