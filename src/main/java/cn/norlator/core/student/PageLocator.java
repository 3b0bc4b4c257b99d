package cn.norlator.core.student;

/** Locates a page of an asset; canonical form p3 for page 3. */
public record PageLocator(int page) implements AssetLocator {
    @Override
    public String canonical() {
        // No range check: page 0 gives p0, page -1 gives p-1.
        return "p" + page;
    }
}
