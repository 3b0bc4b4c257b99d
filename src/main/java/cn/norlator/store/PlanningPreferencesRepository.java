/*
 * Keeps one product's planning preferences as app_metadata key/value rows under a product-specific
 * key prefix. load gathers every row under that prefix and rebuilds PlanningPreferences, taking
 * any missing key from a fallback. save upserts the three keys one after another through a single
 * prepared statement.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.student.PlanningPreferences;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Per-product planning preferences stored in app metadata. */
public final class PlanningPreferencesRepository {
    private final LocalDatabase database;
    private final String prefix;

    public PlanningPreferencesRepository(LocalDatabase database, ProductId productId) {
        this.database = database;
        // Produces keys like "planning-preferences.<product>.living-zone", with the enum name
        // lowercased using Locale.ROOT so it is the same in every locale.
        this.prefix = "planning-preferences." + productId.name().toLowerCase(Locale.ROOT) + '.';
    }

    public PlanningPreferences load(PlanningPreferences fallback) throws Exception {
        return database.read(connection -> {
            Map<String, String> values = new HashMap<>();
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT key, value FROM app_metadata WHERE key LIKE ?")) {
                // LIKE treats '_' and '%' in the prefix as wildcards, so the match can be wider
                // than the literal prefix.
                query.setString(1, prefix + "%");
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) values.put(rows.getString(1), rows.getString(2));
                }
            }
            // No stored rows means the fallback object is returned as is; a partial set is filled
            // in key by key from the fallback.
            if (values.isEmpty()) return fallback;
            try {
                return new PlanningPreferences(
                        ZoneId.of(values.getOrDefault(prefix + "living-zone", fallback.livingZone().getId())),
                        LocalTime.parse(values.getOrDefault(prefix + "awake-start", fallback.awakeStart().toString())),
                        LocalTime.parse(values.getOrDefault(prefix + "awake-end", fallback.awakeEnd().toString())));
            } catch (RuntimeException invalid) {
                // A bad stored zone id or time string makes the whole load fall back, not just
                // that field.
                return fallback;
            }
        });
    }

    public void save(PlanningPreferences preferences) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO app_metadata(key, value, updated_at)
                    VALUES (?, ?, CURRENT_TIMESTAMP)
                    ON CONFLICT(key) DO UPDATE SET value=excluded.value, updated_at=CURRENT_TIMESTAMP
                    """)) {
                write(statement, "living-zone", preferences.livingZone().getId());
                write(statement, "awake-start", preferences.awakeStart().toString());
                write(statement, "awake-end", preferences.awakeEnd().toString());
            }
            return null;
        }).join();
    }

    /**
     * Reuses the caller's statement: parameter 1 is the prefixed key and parameter 2 the value,
     * run as one upsert per call.
     */
    private void write(PreparedStatement statement, String key, String value) throws Exception {
        statement.setString(1, prefix + key);
        statement.setString(2, value);
        statement.executeUpdate();
    }
}
