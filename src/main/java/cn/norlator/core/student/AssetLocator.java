package cn.norlator.core.student;

/** A place inside an asset; canonical() is the stored form, the simple class name its kind. */
public interface AssetLocator {
    /**
     * Stored form of the place; PageLocator gives p3 for page 3.
     */
    String canonical();
}
