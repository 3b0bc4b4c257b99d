/*
 * Two density modes an appearance preference can hold: comfortable, compact.
 */
package cn.norlator.core.appearance;

public enum DensityMode {
    COMFORTABLE,
    COMPACT
}
