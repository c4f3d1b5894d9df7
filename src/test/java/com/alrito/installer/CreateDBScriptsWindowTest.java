/*
 * Drives CreateDBScriptsWindow through a real main window whose database fields the tests set,
 * then checks the generated script text, the folders created, the icacls records and the cleanup
 * task left in the STATE folder, and the choices restored from the saved properties. open() tracks
 * each window so it is disposed after the test, and generate() presses Generate Scripts and
 * returns the text area, which holds either the script or the validation errors.
 */
package com.alrito.installer;

import static com.alrito.installer.SwingTestSupport.button;
import static com.alrito.installer.SwingTestSupport.components;
import static com.alrito.installer.SwingTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateDBScriptsWindowTest {
    /**
     * The tests read icacls.log and tasks/ from this folder; it is wiped before each test so
     * records from one test cannot appear in another.
     */
    private static final File STATE = new File(System.getenv("WINDOWS_STUB_STATE"));

    @TempDir
    Path dir;
    private SwingInstallationInfoDialog mainWindow;
    private final List<CreateDBScriptsWindow> windows = new ArrayList<>();

    @BeforeEach
    void mainWindow() throws Exception {
        // Pointing user.home at the temp folder gives each test its own empty installer properties
        // file, which the windows save to and reopen from.
        System.setProperty("user.home", dir.toString());
        FileUtils.deleteDirectory(STATE);
        mainWindow = new SwingInstallationInfoDialog(new Installer());
        // The field is looked up by the label text shown next to it.
        field(mainWindow, "Database Name:").setText("erp");
        field(mainWindow, "Database User:").setText("erpuser");
        field(mainWindow, "Database Password:").setText("secret");
    }

    @AfterEach
    void close() {
        windows.forEach(CreateDBScriptsWindow::dispose);
        mainWindow.dispose();
    }

    /**
     * Options are ticked by their checkbox label; every window is recorded so close() can dispose
     * it.
     */
    private CreateDBScriptsWindow open(String... selected) {
        CreateDBScriptsWindow window = new CreateDBScriptsWindow(mainWindow);
        windows.add(window);
        for (String option : selected) {
            button(window, JCheckBox.class, option).setSelected(true);
        }
        return window;
    }

    private static String generate(CreateDBScriptsWindow window) {
        button(window, JButton.class, "Generate Scripts").doClick();
        // The first text area found is the output area.
        return components(window).filter(JTextArea.class::isInstance).map(c -> ((JTextArea) c).getText()).findFirst().orElseThrow();
    }

    @Test
    void generateScriptsFillsEachSectionAndPreparesTheFolders() throws Exception {
        // Registers the MSSQLSERVER service with the log-on account NT Service\MSSQLSERVER, which
        // the icacls grants below are expected to name.
        new ProcessBuilder("sc", "create", "MSSQLSERVER", "obj=", "NT Service\\MSSQLSERVER").start().waitFor();
        String backups = dir.resolve("backups").toString();
        CreateDBScriptsWindow window = open("Create Database", "Create User", "Random User Password", "Full Backup Script",
                "Differential Backup Script");
        field(window, "Backup Folder:").setText(backups);

        String script = generate(window);

        String password = field(mainWindow, "Database Password:").getText();
        // Random User Password replaced the main window's "secret" with 15 to 19 letters and
        // digits.
        assertTrue(password.matches("[A-Za-z0-9]{15,19}"), password);
        // With only a main backup folder, per-database folders are derived from it, e.g.
        // backups\erp\full and backups\erp\diff.
        String full = backups + "\\erp\\full";
        String diff = backups + "\\erp\\diff";
        for (String expected : List.of("-- Database: erp", "create database erp;", "ALTER DATABASE erp SET READ_COMMITTED_SNAPSHOT ON;",
                "CREATE LOGIN erpuser\nWITH PASSWORD = '" + password + "'", "EXEC sp_addrolemember 'db_owner', 'erpuser'",
                "DECLARE @database sysname = N'erp';", "DECLARE @folder nvarchar(400) = N'" + full + "';",
                "DECLARE @folder nvarchar(400) = N'" + diff + "';", "WITH DIFFERENTIAL",
                "@active_start_date = " + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE))) {
            assertTrue(script.contains(expected), expected + " not in " + script);
        }
        // Every placeholder must have been replaced.
        assertFalse(script.matches("(?s).*(DB_NAME|DB_USER|DB_PASSWORD|BACKUP_FOLDER|TODAY_DATE).*"), script);
        assertTrue(new File(full).isDirectory() && new File(diff).isDirectory());
        // One icacls record per folder, each granting full access (:F) to the service account.
        assertEquals(List.of(full + " NT Service\\MSSQLSERVER:F", diff + " NT Service\\MSSQLSERVER:F"),
                Files.readAllLines(new File(STATE, "icacls.log").toPath()));

        // A new window restores the backup folder and checked options from the properties file,
        // but not Random User Password.
        CreateDBScriptsWindow reopened = open();
        assertEquals(backups, field(reopened, "Backup Folder:").getText());
        assertTrue(button(reopened, JCheckBox.class, "Differential Backup Script").isSelected());
        assertFalse(button(reopened, JCheckBox.class, "Random User Password").isSelected());
    }

    @Test
    void validationAndBackupFolderRules() throws Exception {
        // With an empty name, user sa and no folders, all four errors are listed in this order in
        // one output.
        field(mainWindow, "Database Name:").setText("");
        field(mainWindow, "Database User:").setText("sa");
        String errors = generate(open("Create User", "Full Backup Script", "Differential Backup Script"));
        assertEquals("""
                -- VALIDATION ERRORS --

                • Please input database name in main installation window
                • Cannot create user 'sa' - it's a system account
                • Please select a backup folder
                • Please select a differential backup folder (or a main backup folder)
                """, errors);

        field(mainWindow, "Database Name:").setText("erp");
        // With separate folders given, each is used as is, with no database subfolder; Skip Folder
        // Permissions means no icacls record is written.
        CreateDBScriptsWindow window = open("Full Backup Script", "Differential Backup Script", "Skip Folder Permissions");
        field(window, "Backup Folder:").setText(dir.resolve("full").toString());
        field(window, "Diff Backup Folder:").setText(dir.resolve("diff").toString());
        String script = generate(window);
        assertTrue(script.contains("N'" + dir.resolve("full") + "';"), script);
        assertTrue(script.contains("N'" + dir.resolve("diff") + "';"), script);
        assertTrue(Files.isDirectory(dir.resolve("diff")));
        assertFalse(new File(STATE, "icacls.log").exists());

        Path instances = Files.createDirectories(dir.resolve("instances"));
        for (String name : List.of("a", "b", "c")) {
            Files.createDirectories(instances.resolve(name + "/conf"));
            Files.writeString(Files.createDirectories(instances.resolve(name + "/lib")).resolve("nama.properties"), "");
        }
        // in the order the window lists them, the second instance has no database name
        File[] listed = instances.toFile().listFiles();
        for (int i = 0; i < listed.length; i++) {
            Files.writeString(listed[i].toPath().resolve("conf/context.xml"),
                    Installer.createContextFile("db", "1433", i == 1 ? "" : "erp" + i, "erpuser", "pw", "sqlserver"));
        }
        CreateDBScriptsWindow multi = open("Create Database");
        field(multi, "Multi-Tomcat Folder:").setText(instances.toString());
        script = generate(multi);
        // The instance with no name is reported while the other two still get create statements.
        assertTrue(script.contains("• Please input database name in main installation window"), script);
        assertTrue(script.contains("create database erp0;") && script.contains("create database erp2;"), script);
    }

    @Test
    void cleanupTaskDeletesOnlyOldBackups() throws Exception {
        // The fixture puts its JDK under dir/jdk, which is why java.exe is expected there.
        Path tomcat = TomcatFixture.create(dir, System.getProperty("java.home"), 8080);
        field(mainWindow, "Tomcat Folder:").setText(tomcat.toString());
        Path backups = dir.resolve("backups");
        // Only the old .bak must go: the recent .bak is too new, and notes.txt is old but not a
        // .bak file.
        Path old = Files.createDirectories(backups.resolve("erp/full")).resolve("erp_full_old.bak");
        Path recent = backups.resolve("erp/full/erp_full_new.bak");
        Path notBackup = backups.resolve("erp/notes.txt");
        for (Path file : List.of(old, recent, notBackup)) {
            Files.writeString(file, "backup");
        }
        FileTime eightDaysAgo = FileTime.from(Instant.now().minus(Duration.ofDays(8)));
        Files.setLastModifiedTime(old, eightDaysAgo);
        Files.setLastModifiedTime(notBackup, eightDaysAgo);
        CreateDBScriptsWindow window = open();
        field(window, "Backup Folder:").setText(backups.toString());

        // The click runs off the test thread because it blocks on a message dialog, which
        // closeMessageDialog closes before join() waits for the click to finish.
        Thread setup = new Thread(() -> button(window, JButton.class, "Setup Cleanup Task").doClick());
        setup.start();
        assertTrue(SwingTestSupport.closeMessageDialog().startsWith("Backup cleanup task has been successfully set up!"));
        setup.join();

        String java = dir.resolve("jdk/bin/java.exe").toString();
        List<String> batch = Files.readAllLines(backups.resolve("clean-backups.bat"));
        // The batch file's last line runs the copied CleanBackupsFolders.java source with the
        // backup folder as its argument.
        String command = "\"" + java + "\" \"" + backups + "\\CleanBackupsFolders.java\" \"" + backups + "\"";
        assertEquals(command, batch.getLast());
        try (InputStream program = getClass().getClassLoader().getResourceAsStream("CleanBackupsFolders.java")) {
            assertEquals(new String(program.readAllBytes()), Files.readString(backups.resolve("CleanBackupsFolders.java")));
        }
        // The task is named after the backup folder's name and runs the batch file hourly.
        List<String> task = Files.readAllLines(new File(STATE, "tasks/NamaBackupCleanup_backups").toPath());
        assertTrue(task.contains("\"" + backups.resolve("clean-backups.bat") + "\"") && task.contains("hourly"), task.toString());

        // Runs the same command through sh with the backslashes turned into slashes, so the copied
        // program really deletes files.
        Process clean = new ProcessBuilder("sh", "-c", command.replace('\\', '/')).inheritIO().start();
        assertEquals(0, clean.waitFor());
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent) && Files.exists(notBackup));
    }
}
