/*
 * Opens a local database in the folder named by the first argument and prints its initialization
 * state. It then saves two courses and lists them. Last, it saves appearance preferences for the
 * student product and prints them as loaded back. Both repositories share the one database, and
 * everything runs inside the try-with-resources block, which closes the database at the end.
 */
import cn.norlator.core.ProductDefinition;
import cn.norlator.core.ProductId;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;
import cn.norlator.core.student.Course;
import cn.norlator.store.AppearancePreferencesRepository;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.StudentDataRepository;

import java.nio.file.Path;

/** Opens a store in the folder given on the command line, writes a little and reads it back. */
public final class StoreExample {
    public static void main(String[] args) throws Exception {
        // Needs at least one argument; with none, args[0] throws ArrayIndexOutOfBoundsException.
        Path folder = Path.of(args[0]);
        try (LocalDatabase database = new LocalDatabase(folder, new ProductDefinition("student.db"))) {
            // join waits for initialization to finish before any repository is created.
            System.out.println("state: " + database.initialize().join());
            StudentDataRepository student = new StudentDataRepository(database, folder);
            student.save(new Course("course-math", "uni-1", "MATH101", "Calculus I"));
            student.save(new Course("course-phys", "uni-1", "PHYS110", "Mechanics"));
            for (Course course : student.courses()) {
                System.out.println("course: " + course.courseCode() + " " + course.title());
            }
            AppearancePreferencesRepository appearance =
                    new AppearancePreferencesRepository(database, ProductId.STUDENT);
            appearance.save(new AppearancePreferences(ThemeMode.LIGHT, DensityMode.COMPACT, true));
            System.out.println("appearance: " + appearance.load(DensityMode.COMFORTABLE, false));
        }
    }
}
