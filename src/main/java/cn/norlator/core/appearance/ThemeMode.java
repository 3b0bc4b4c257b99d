/*
 * Two theme modes, light and dark, held by appearance preferences.
 */
package cn.norlator.core.appearance;

public enum ThemeMode {
    LIGHT,
    DARK
}
