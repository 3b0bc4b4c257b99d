package cn.norlator.core.student;

import java.time.LocalTime;
import java.time.ZoneId;

/** When and where the student lives, for planning study time. */
public record PlanningPreferences(ZoneId livingZone, LocalTime awakeStart, LocalTime awakeEnd) {
}
