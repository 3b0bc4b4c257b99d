package cn.norlator.store;

import cn.norlator.core.ProductDefinition;

import java.nio.file.Path;

/** Opens an initialized database in a test's temporary folder. */
final class TestStore {
    private TestStore() {
    }

    static LocalDatabase open(Path folder) throws Exception {
        LocalDatabase database = new LocalDatabase(folder, new ProductDefinition("student.db"));
        if (!database.initialize().join().writable()) throw new IllegalStateException("database is not writable");
        return database;
    }
}
