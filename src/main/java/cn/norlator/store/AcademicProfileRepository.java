/*
 * Reads and writes a student's academic profile as key/value rows in the app_metadata table, with
 * every key under a prefix built from the product's lowercased name. load collects every row under
 * that prefix into a map and builds a profile from it. Keys that are absent take the caller's
 * fallback values, and the fallback is returned whole when nothing is stored or any value fails to
 * parse. save upserts all six fields through one reused prepared statement and waits for the write
 * to finish.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.student.AcademicProfile;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/// Loads and saves the student's academic profile, falling back to the given profile when nothing valid is stored.
public final class AcademicProfileRepository {
    private final LocalDatabase database;
    private final String prefix;

    public AcademicProfileRepository(LocalDatabase database, ProductId productId) {
        this.database = database;
        // Gives each product its own key namespace: a product named FOO yields keys such as
        // "academic-profile.foo.target-gpa".
        this.prefix = "academic-profile." + productId.name().toLowerCase(Locale.ROOT) + ".";
    }

    public AcademicProfile load(AcademicProfile fallback) throws Exception {
        return database.read(connection -> {
            Map<String, String> values = new HashMap<>();
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT key, value FROM app_metadata WHERE key LIKE ?")) {
                // The trailing % turns the prefix into a starts-with match, picking up every field
                // key in this namespace.
                query.setString(1, prefix + "%");
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        values.put(rows.getString(1), rows.getString(2));
                    }
                }
            }
            // No stored row at all means no profile was ever saved, so the caller's default is
            // returned unchanged.
            if (values.isEmpty()) {
                return fallback;
            }
            try {
                // Each absent key falls back on its own, so a partly stored profile mixes stored
                // and default values; Boolean.parseBoolean never throws and reads anything but
                // "true", ignoring case, as false.
                return new AcademicProfile(
                        values.getOrDefault(prefix + "institution-id", fallback.institutionId()),
                        values.getOrDefault(prefix + "institution-name", fallback.institutionName()),
                        values.getOrDefault(prefix + "program-name", fallback.programName()),
                        new BigDecimal(values.getOrDefault(prefix + "target-gpa", fallback.targetGpa().toPlainString())),
                        ZoneId.of(values.getOrDefault(prefix + "academic-zone", fallback.academicZone().getId())),
                        Boolean.parseBoolean(values.getOrDefault(prefix + "confirmed", Boolean.toString(fallback.confirmed())))
                );
            } catch (RuntimeException invalid) {
                // A malformed number or zone id, such as "abc" for the GPA, throws here, and the
                // whole stored profile is dropped for the fallback rather than just the bad field.
                return fallback;
            }
        });
    }

    public void save(AcademicProfile profile) {
        // join blocks until the write callback has run, so a load after save sees the new values.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO app_metadata(key, value, updated_at)
                VALUES (?, ?, CURRENT_TIMESTAMP)
                ON CONFLICT(key) DO UPDATE SET value=excluded.value, updated_at=CURRENT_TIMESTAMP
                """)) {
                write(statement, "institution-id", profile.institutionId());
                write(statement, "institution-name", profile.institutionName());
                write(statement, "program-name", profile.programName());
                write(statement, "target-gpa", profile.targetGpa().toPlainString());
                write(statement, "academic-zone", profile.academicZone().getId());
                write(statement, "confirmed", Boolean.toString(profile.confirmed()));
            }
            return null;
        }).join();
    }

    /**
     * Prepends the prefix, so callers pass only the field name, and each call runs its own
     * insert-or-update on the shared statement.
     */
    private void write(PreparedStatement statement, String key, String value) throws Exception {
        statement.setString(1, prefix + key);
        statement.setString(2, value);
        statement.executeUpdate();
    }
}
