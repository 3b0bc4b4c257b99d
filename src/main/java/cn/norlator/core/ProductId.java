package cn.norlator.core;

/** Products that share the local storage layer; the name is stored as the product column. */
public enum ProductId {
    /**
     * The name is stored as the product column, so renaming this changes stored values.
     */
    STUDENT
}
