/*
 * Records estimated usage costs in a usage_ledger table, reconciles them with actual costs, and
 * sums spend per product. Every method works through LocalDatabase write or read callbacks.
 * recordEstimate inserts a row keyed by operation id and reads it back to catch an id reused with
 * different metadata. reconcile sets the actual cost and returns the refreshed row. The spend
 * queries count a row's actual cost when it has one and its estimate otherwise, and MonthlyUsage
 * turns the monthly bucket totals into warning levels.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.budget.UsageEstimate;
import cn.norlator.core.budget.UsageLedgerEntry;
import cn.norlator.core.provider.PricingUnit;
import cn.norlator.core.provider.ProviderId;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.YearMonth;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class UsageLedgerRepository {
    private final LocalDatabase database;

    public UsageLedgerRepository(LocalDatabase database) {
        this.database = database;
    }

    /**
     * Calling this again with the same operation id inserts nothing and returns the existing row,
     * as long as product, provider, model and estimated cost match. Only those four fields are
     * compared, so other differing fields pass without an error.
     */
    public CompletableFuture<UsageLedgerEntry> recordEstimate(UsageEstimate estimate) {
        return database.write(connection -> {
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO usage_ledger(
                        operation_id, product, provider, model, budget_bucket, pricing_unit,
                        input_quantity, output_quantity, audio_seconds, estimated_cost_minor,
                        currency, manifest_version, protected_operation, reconciliation_status
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'ESTIMATED')
                    ON CONFLICT(operation_id) DO NOTHING
                    """)) {
                insert.setString(1, estimate.operationId());
                insert.setString(2, estimate.product().name());
                insert.setString(3, estimate.route().provider().name());
                insert.setString(4, estimate.route().model());
                insert.setString(5, estimate.budgetBucket());
                // Sorted unit names are joined with commas, so a map holding OUTPUT_1K_TOKENS and
                // INPUT_1K_TOKENS gives "INPUT_1K_TOKENS,OUTPUT_1K_TOKENS". An empty map gives
                // "NONE".
                insert.setString(6, encodedUnits(estimate.quantities()));
                insert.setDouble(7, quantity(estimate.quantities(), PricingUnit.INPUT_1K_TOKENS));
                insert.setDouble(8, quantity(estimate.quantities(), PricingUnit.OUTPUT_1K_TOKENS));
                // Audio is priced per minute but stored in seconds, so 2.5 minutes becomes 150.0.
                insert.setDouble(9, quantity(estimate.quantities(), PricingUnit.AUDIO_MINUTE) * 60.0d);
                insert.setLong(10, estimate.estimatedCostMinor());
                insert.setString(11, estimate.route().currency().getCurrencyCode());
                insert.setLong(12, estimate.manifestVersion());
                insert.setInt(13, estimate.protectedOperation() ? 1 : 0);
                insert.executeUpdate();
            }

            // The row is read back instead of built from the estimate, because ON CONFLICT DO
            // NOTHING may have kept an earlier row with this id.
            UsageLedgerEntry stored = find(connection, estimate.operationId());
            if (stored.product() != estimate.product()
                    || stored.provider() != estimate.route().provider()
                    || !stored.model().equals(estimate.route().model())
                    || stored.estimatedCostMinor() != estimate.estimatedCostMinor()) {
                throw new IllegalStateException("operation id was reused with different usage metadata");
            }
            return stored;
        });
    }

    public CompletableFuture<UsageLedgerEntry> reconcile(String operationId, long actualCostMinor) {
        // This check runs before database.write is called, so a negative cost throws straight from
        // the call instead of through the returned future.
        if (actualCostMinor < 0) {
            throw new IllegalArgumentException("actual cost must not be negative");
        }
        return database.write(connection -> {
            try (PreparedStatement update = connection.prepareStatement("""
                    UPDATE usage_ledger
                    SET actual_cost_minor = ?, reconciliation_status = 'RECONCILED', reconciled_at = CURRENT_TIMESTAMP
                    WHERE operation_id = ?
                    """)) {
                update.setLong(1, actualCostMinor);
                update.setString(2, operationId);
                // A count of zero means the id was never recorded. The WHERE clause does not
                // filter on status, so reconciling a second time overwrites the actual cost and
                // reconciled_at.
                if (update.executeUpdate() != 1) {
                    throw new IllegalArgumentException("unknown usage operation id");
                }
            }
            return find(connection, operationId);
        });
    }

    public long currentSpendMinor(ProductId product) throws Exception {
        return database.read(connection -> {
            // The inner COALESCE picks the actual cost per row, falling back to the estimate. The
            // outer COALESCE turns the NULL sum of a product with no rows into 0, and an aggregate
            // without GROUP BY always returns one row, so rows.next() is not checked.
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT COALESCE(SUM(COALESCE(actual_cost_minor, estimated_cost_minor)), 0)
                    FROM usage_ledger WHERE product = ?
                    """)) {
                query.setString(1, product.name());
                try (ResultSet rows = query.executeQuery()) {
                    rows.next();
                    return rows.getLong(1);
                }
            }
        });
    }

    public MonthlyUsage monthlyUsage(ProductId product, YearMonth month) throws Exception {
        if (product == null || month == null) {
            throw new IllegalArgumentException("product and month are required");
        }
        return database.read(connection -> {
            LinkedHashMap<String, Long> buckets = new LinkedHashMap<>();
            // Months are matched by the first seven characters of created_at against
            // YearMonth.toString(), which has the yyyy-MM form. This works only while created_at
            // text starts with the year and month in that form.
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT budget_bucket, COALESCE(SUM(COALESCE(actual_cost_minor, estimated_cost_minor)), 0)
                    FROM usage_ledger
                    WHERE product=? AND substr(created_at, 1, 7)=?
                    GROUP BY budget_bucket ORDER BY budget_bucket
                    """)) {
                query.setString(1, product.name());
                query.setString(2, month.toString());
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        buckets.put(rows.getString(1), rows.getLong(2));
                    }
                }
            }
            // The total is the sum of the bucket values, so it equals what the query returned with
            // no second query. A month without rows gives 0 and an empty map.
            return new MonthlyUsage(month, buckets.values().stream().mapToLong(Long::longValue).sum(), buckets);
        });
    }

    /** Monthly spend per budget bucket with warning thresholds. */
    public record MonthlyUsage(YearMonth month, long totalMinor, Map<String, Long> buckets) {
        public MonthlyUsage {
            // The unmodifiable linked copy keeps the buckets in the order the query sorted them.
            buckets = Collections.unmodifiableMap(new LinkedHashMap<>(buckets));
        }

        /**
         * Warning thresholds are measured against a fixed line of 20,000 minor units.
         */
        public int warningPercent() {
            long limit = 20_000L;
            // Integer division truncates before the thresholds are checked. For example, 15,999
            // gives 79 and maps to 0, 16,000 gives 80, 19,000 gives 95, and 25,000 gives 125,
            // which is capped at 100.
            long percent = totalMinor * 100L / limit;
            if (percent >= 100) {
                return 100;
            }
            if (percent >= 95) {
                return 95;
            }
            if (percent >= 80) {
                return 80;
            }
            return 0;
        }

        /**
         * Monthly spend never blocks continuation.
         */
        public boolean mayContinue() {
            return true;
        }
    }

    public UsageLedgerEntry find(String operationId) throws Exception {
        // The read callback delegates to the connection-taking overload, which the write paths
        // also call on their own connection.
        return database.read(connection -> find(connection, operationId));
    }

    /**
     * Write methods use this overload so the re-read goes through the connection that just made
     * the insert or update. An id with no row throws IllegalArgumentException.
     */
    private static UsageLedgerEntry find(Connection connection, String operationId) throws Exception {
        try (PreparedStatement query = connection.prepareStatement("""
                SELECT operation_id, product, provider, model, estimated_cost_minor, actual_cost_minor,
                       currency, manifest_version, protected_operation, reconciliation_status
                FROM usage_ledger WHERE operation_id = ?
                """)) {
            query.setString(1, operationId);
            try (ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    throw new IllegalArgumentException("unknown usage operation id");
                }
                // getLong returns 0 for SQL NULL, so getObject is checked first to keep an
                // unreconciled row's actual cost as null rather than 0.
                Long actual = row.getObject("actual_cost_minor") == null ? null : row.getLong("actual_cost_minor");
                return new UsageLedgerEntry(
                        row.getString("operation_id"),
                        ProductId.valueOf(row.getString("product")),
                        ProviderId.valueOf(row.getString("provider")),
                        row.getString("model"),
                        row.getLong("estimated_cost_minor"),
                        actual,
                        Currency.getInstance(row.getString("currency")),
                        row.getLong("manifest_version"),
                        row.getInt("protected_operation") == 1,
                        row.getString("reconciliation_status"));
            }
        }
    }

    private static double quantity(Map<PricingUnit, BigDecimal> quantities, PricingUnit unit) {
        // A unit missing from the map counts as zero. The BigDecimal is narrowed to a double for
        // setDouble, so it can lose digits beyond double precision.
        return quantities.getOrDefault(unit, BigDecimal.ZERO).doubleValue();
    }

    private static String encodedUnits(Map<PricingUnit, BigDecimal> quantities) {
        return quantities.keySet().stream()
                .map(PricingUnit::name)
                .sorted()
                .reduce((left, right) -> left + "," + right)
                .orElse("NONE");
    }
}
