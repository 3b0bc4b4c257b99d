package cn.norlator.core.student;

import java.time.Instant;

/** An action the agent proposes and the student confirms or rejects. */
public record AgentProposal(String id, Action action, String title, String payload, String status, Instant createdAt,
                            Instant decidedAt) {
    /**
     * CREATE_TASK is the only action the agent can propose.
     */
    public enum Action {
        CREATE_TASK
    }
}
