package cn.norlator.core;

/** Optional student features that the user can switch on or off. */
public record StudentFeaturePreferences(boolean translationEnabled, boolean mailEnabled) {
    public static StudentFeaturePreferences defaults() {
        // Both features start switched on until the user turns them off.
        return new StudentFeaturePreferences(true, true);
    }
}
