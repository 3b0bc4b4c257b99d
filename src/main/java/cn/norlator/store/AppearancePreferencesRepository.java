/*
 * Stores the theme, the density and whether the density choice was made, as prefixed key/value
 * rows in app_metadata with one namespace per product. load reads every row under the prefix and
 * decodes each field on its own. A missing or unreadable value resets only that field: theme to
 * DARK, density and the choice flag to the caller's defaults. save upserts all three keys through
 * one statement and blocks until the write completes.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AppearancePreferencesRepository {
    private final LocalDatabase database;
    private final String prefix;

    public AppearancePreferencesRepository(LocalDatabase database, ProductId productId) {
        this.database = database;
        // A product named FOO yields keys such as "appearance.foo.theme".
        this.prefix = "appearance." + productId.name().toLowerCase(Locale.ROOT) + ".";
    }

    public AppearancePreferences load(
            DensityMode defaultDensity,
            boolean defaultChoiceCompleted
    ) throws Exception {
        return database.read(connection -> {
            Map<String, String> values = new HashMap<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT key, value FROM app_metadata WHERE key LIKE ?"
            )) {
                statement.setString(1, prefix + "%");
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        values.put(rows.getString("key"), rows.getString("value"));
                    }
                }
            }
            // No empty-map check is needed here, since every field has its own default when its
            // key is absent.
            return new AppearancePreferences(
                    enumValue(values.get(prefix + "theme"), ThemeMode.class, ThemeMode.DARK),
                    enumValue(values.get(prefix + "density"), DensityMode.class, defaultDensity),
                    Boolean.parseBoolean(values.getOrDefault(
                            prefix + "density-choice-completed",
                            Boolean.toString(defaultChoiceCompleted)
                    ))
            );
        });
    }

    public void save(AppearancePreferences preferences) {
        // join makes save wait for the write to finish before returning.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO app_metadata(key, value, updated_at)
                    VALUES (?, ?, CURRENT_TIMESTAMP)
                    ON CONFLICT(key) DO UPDATE SET value = excluded.value, updated_at = CURRENT_TIMESTAMP
                    """)) {
                // Enum constants are stored by name() so that enumValue can read them back with
                // Enum.valueOf.
                write(statement, prefix + "theme", preferences.themeMode().name());
                write(statement, prefix + "density", preferences.densityMode().name());
                write(
                        statement,
                        prefix + "density-choice-completed",
                        Boolean.toString(preferences.densityChoiceCompleted())
                );
            }
            // The write callback must return a value, so null stands for no result.
            return null;
        }).join();
    }

    /**
     * Takes the full, already prefixed key, so each caller builds the key itself.
     */
    private static void write(
            PreparedStatement statement,
            String key,
            String value
    ) throws Exception {
        statement.setString(1, key);
        statement.setString(2, value);
        statement.executeUpdate();
    }

    /**
     * Turns a stored name into its constant, matching case exactly: null (key absent) or a name
     * with no matching constant, such as "dark" for DARK, returns the fallback.
     */
    private static <T extends Enum<T>> T enumValue(
            String value,
            Class<T> type,
            T fallback
    ) {
        if (value == null) return fallback;
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException _) {
            return fallback;
        }
    }
}
