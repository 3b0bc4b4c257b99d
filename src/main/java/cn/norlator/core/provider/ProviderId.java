package cn.norlator.core.provider;

/** Model providers whose usage is metered; stored by name in the usage ledger. */
public enum ProviderId {
    /**
     * Stored by name in the ledger, so renaming changes stored values.
     */
    CLOUD
}
