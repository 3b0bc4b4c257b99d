package cn.norlator.core.provider;

/** Units that a provider prices usage in. */
public enum PricingUnit {
    /**
     * Keys of UsageEstimate.quantities, each mapped to a BigDecimal amount.
     */
    INPUT_1K_TOKENS,
    OUTPUT_1K_TOKENS,
    AUDIO_MINUTE
}
