package cn.norlator.core.budget;

import cn.norlator.core.ProductId;
import cn.norlator.core.provider.PricingUnit;
import cn.norlator.core.provider.ProviderRoute;

import java.math.BigDecimal;
import java.util.Map;

/** The estimated cost of one operation, recorded before it runs. */
public record UsageEstimate(String operationId, ProductId product, ProviderRoute route, String budgetBucket,
                            Map<PricingUnit, BigDecimal> quantities, long estimatedCostMinor, long manifestVersion,
                            boolean protectedOperation) {
}
