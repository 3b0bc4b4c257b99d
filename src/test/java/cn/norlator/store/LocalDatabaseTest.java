package cn.norlator.store;

import cn.norlator.core.ProductDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalDatabaseTest {
    @TempDir
    Path folder;

    @Test
    void freshFolderReachesReadWriteAtTheLatestSchemaWithFts5() throws Exception {
        try (LocalDatabase database = new LocalDatabase(folder, new ProductDefinition("student.db"))) {
            DatabaseState state = database.initialize().join();
            assertEquals(DatabaseMode.READ_WRITE, state.mode());
            assertEquals(LocalDatabase.SCHEMA_VERSION, state.schemaVersion());
            assertEquals(20, state.schemaVersion());
            assertTrue(state.fts5Available());
        }
    }
}
