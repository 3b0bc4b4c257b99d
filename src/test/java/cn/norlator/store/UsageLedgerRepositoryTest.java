/*
 * Tests UsageLedgerRepository: recording cost estimates per operation id, reconciling them to
 * actual costs and summing spend per product and per monthly bucket. recordEstimate and reconcile
 * return futures that the tests join, so failures there arrive as CompletionException, while find,
 * monthlyUsage and a negative reconcile amount throw directly. A retried operation id with the
 * same route and cost returns the entry already stored, and a changed route or cost is refused.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.budget.UsageEstimate;
import cn.norlator.core.budget.UsageLedgerEntry;
import cn.norlator.core.provider.PricingUnit;
import cn.norlator.core.provider.ProviderId;
import cn.norlator.core.provider.ProviderRoute;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.Currency;
import java.util.Map;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsageLedgerRepositoryTest {
    /**
     * The one route most estimates use: the CLOUD provider, model "model-a", costs in CNY.
     */
    private static final ProviderRoute ROUTE =
            new ProviderRoute(ProviderId.CLOUD, "model-a", Currency.getInstance("CNY"));

    @TempDir
    Path folder;
    private LocalDatabase database;
    private UsageLedgerRepository ledger;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        ledger = new UsageLedgerRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Each estimate carries 1.5 units of input tokens and 2.5 audio minutes; cost is in minor
     * currency units.
     */
    private static UsageEstimate estimate(String id, ProviderRoute route, String bucket, long cost) {
        return new UsageEstimate(id, ProductId.STUDENT, route, bucket, Map.of(PricingUnit.INPUT_1K_TOKENS,
                new BigDecimal("1.5"), PricingUnit.AUDIO_MINUTE, new BigDecimal("2.5")), cost, 3, false);
    }

    @Test
    void estimatesAreRecordedReconciledAndSummedPerBucket() throws Exception {
        UsageLedgerEntry tutor = ledger.recordEstimate(estimate("op-1", ROUTE, "tutor", 1_200)).join();
        assertEquals(new UsageLedgerEntry("op-1", ProductId.STUDENT, ProviderId.CLOUD, "model-a", 1_200, null,
                Currency.getInstance("CNY"), 3, false, "ESTIMATED"), tutor);
        // A retry of op-1 under another bucket returns the stored entry, so op-1 stays in "tutor".
        assertEquals(tutor, ledger.recordEstimate(estimate("op-1", ROUTE, "other bucket", 1_200)).join());
        ledger.recordEstimate(estimate("op-2", ROUTE, "classroom", 15_000)).join();
        ledger.recordEstimate(estimate("op-3", ROUTE, "tutor", 500)).join();
        // 2.5 audio minutes are stored as 150 seconds, and the pricing units as one comma-joined
        // string; op-1 and op-3 make the two matching rows.
        assertEquals(2, TestStore.count(database, "SELECT count(*) FROM usage_ledger WHERE audio_seconds=150"
                + " AND input_quantity=1.5 AND pricing_unit='AUDIO_MINUTE,INPUT_1K_TOKENS' AND operation_id<>'op-2'"));

        UsageLedgerEntry reconciled = ledger.reconcile("op-2", 14_000).join();
        assertEquals(14_000L, reconciled.actualCostMinor());
        assertEquals("RECONCILED", ledger.find("op-2").reconciliationStatus());
        // 15,700 is 1,200 plus 500 estimated for tutor plus the 14,000 reconciled actual for op-2,
        // which replaces its 15,000 estimate.
        assertEquals(15_700, ledger.currentSpendMinor(ProductId.STUDENT));
        UsageLedgerRepository.MonthlyUsage month = ledger.monthlyUsage(ProductId.STUDENT,
                YearMonth.now(ZoneOffset.UTC));
        assertEquals(Map.of("classroom", 14_000L, "tutor", 1_700L), month.buckets());
        assertEquals(15_700, month.totalMinor());
        assertEquals(0, month.warningPercent());
        // A month with no recorded operations has no buckets.
        assertTrue(ledger.monthlyUsage(ProductId.STUDENT, YearMonth.of(2020, 1)).buckets().isEmpty());
    }

    @Test
    void conflictingRetriesAndUnknownOperationsAreRefused() throws Exception {
        ledger.recordEstimate(estimate("op-1", ROUTE, "tutor", 1_200)).join();
        // Reusing op-1 with a different model fails, and the wrapped cause is
        // IllegalStateException.
        CompletionException reused = assertThrows(CompletionException.class, () -> ledger.recordEstimate(
                estimate("op-1", new ProviderRoute(ProviderId.CLOUD, "model-b", ROUTE.currency()), "tutor", 1_200))
                .join());
        assertTrue(reused.getCause() instanceof IllegalStateException);
        // The same route with a different cost is refused as well.
        assertThrows(CompletionException.class, () -> ledger.recordEstimate(estimate("op-1", ROUTE, "tutor", 9))
                .join());
        // A negative actual cost fails before any future is made; an unknown operation fails
        // inside the returned future.
        assertThrows(IllegalArgumentException.class, () -> ledger.reconcile("op-1", -1));
        assertThrows(CompletionException.class, () -> ledger.reconcile("op-9", 10).join());
        assertThrows(IllegalArgumentException.class, () -> ledger.find("op-9"));
        assertThrows(IllegalArgumentException.class, () -> ledger.monthlyUsage(null, YearMonth.of(2026, 1)));
        // op-1 is still unreconciled, so its actual cost is null.
        assertNull(ledger.find("op-1").actualCostMinor());
        // Zero is accepted as an actual cost, the lowest allowed value.
        assertEquals(0, ledger.reconcile("op-1", 0).join().actualCostMinor());
    }
}
