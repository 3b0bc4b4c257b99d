package cn.norlator.core.budget;

import cn.norlator.core.ProductId;
import cn.norlator.core.provider.ProviderId;

import java.util.Currency;

/** One stored usage ledger row; actualCostMinor is null until reconciled. */
public record UsageLedgerEntry(String operationId, ProductId product, ProviderId provider, String model,
                               long estimatedCostMinor, Long actualCostMinor, Currency currency, long manifestVersion,
                               boolean protectedOperation, String reconciliationStatus) {
}
