/*
 * Declares no methods; its nested enum lists seven kinds of connector.
 */
package cn.norlator.core.student;

public interface ConnectorPort {
    enum Kind {
        LOCAL_MAIL,
        GRAPH,
        GMAIL,
        IMAP,
        BLACKBOARD,
        GOOGLE_CALENDAR,
        SLACK
    }
}
