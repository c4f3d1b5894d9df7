import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

/**
 * Deletes the backup files (.bak) older than a week below the folder given as the first argument.
 * clean-backups.bat runs it, as a single-file program, every hour.
 */
public class CleanBackupsFolders {
    private static final Duration KEEP = Duration.ofDays(7);

    public static void main(String[] args) throws IOException {
        // The cutoff is taken once, so every file is compared with the same instant. A file
        // exactly seven days old is kept.
        Instant oldest = Instant.now().minus(KEEP);
        List<Path> backups;
        // args[0] is required; with no argument, the program fails before touching any file.
        try (Stream<Path> files = Files.walk(Path.of(args[0]))) {
            // Collected into a list first, so deletions happen after the walk stream is closed.
            // The match ignores case, so .BAK files count too.
            backups = files.filter(file -> file.toString().toLowerCase().endsWith(".bak")).toList();
        }
        for (Path backup : backups) {
            if (Files.getLastModifiedTime(backup).toInstant().isBefore(oldest)) {
                Files.delete(backup);
                System.out.println("Deleted " + backup);
            }
        }
    }
}
