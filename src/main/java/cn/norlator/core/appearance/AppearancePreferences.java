/*
 * Theme, density and a flag marking the density choice as completed.
 */
package cn.norlator.core.appearance;

public record AppearancePreferences(ThemeMode themeMode, DensityMode densityMode, boolean densityChoiceCompleted) {
}
