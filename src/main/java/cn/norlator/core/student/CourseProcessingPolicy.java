package cn.norlator.core.student;

/** How a course's data may be processed. */
public record CourseProcessingPolicy(String courseId, CloudPolicy cloudPolicy, boolean trustedTaskRules,
                                     boolean recordingAuthorized, String recordingAuthorizationBasis) {
    /** The schema's defaults: local only, untrusted rules, no recording authorization. */
    public static CourseProcessingPolicy defaults(String courseId) {
        // Only courseId varies. Cloud use starts LOCAL_ONLY, and the authorization basis is null
        // because recording starts unauthorized.
        return new CourseProcessingPolicy(courseId, CloudPolicy.LOCAL_ONLY, false, false, null);
    }

    public enum CloudPolicy {
        LOCAL_ONLY,
        CLOUD_ALLOWED,
        ASK_EACH_TIME
    }
}
