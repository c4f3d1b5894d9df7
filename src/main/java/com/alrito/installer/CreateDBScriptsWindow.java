/*
 * Swing window that turns the main installation dialog's settings into SQL Server scripts:
 * creating a database and setting its isolation options, creating a login and user with roles, and
 * full or differential backup scripts. It can also install an hourly backup-cleanup scheduled
 * task. Generating validates the inputs for one installation, or for each Tomcat instance found
 * under a parent folder. It then computes the backup folders into shared state and appends each
 * selected template, with its placeholders substituted, to one text area. Backup options also
 * create the folders and use icacls to grant the SQL Server service accounts, found through wmic,
 * full access to them. Checkbox and text field values are saved by reflection into a properties
 * store, loaded when the window opens and saved after each generated block.
 */
package com.alrito.installer;

import com.alrito.common.utilities.ObjectChecker;
import com.alrito.upgrader.ProcessesUtil;
import com.alrito.upgrader.migrator.TomcatExeArgsParser;
import com.alrito.upgrader.migrator.TomcatPathsSelectionDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.xml.sax.SAXException;

/**
 * Closing the window disposes only this frame, not the installation dialog that opened it.
 */
public class CreateDBScriptsWindow extends JFrame {
    private final JTextArea combinedScriptTextArea = new JTextArea();
    private final JCheckBox createDb = new JCheckBox("Create Database");
    private final JCheckBox createUser = new JCheckBox("Create User");
    private final JCheckBox randomUserPassword = new JCheckBox("Random User Password");
    private final JCheckBox createBackupScript = new JCheckBox("Full Backup Script");
    private final JCheckBox createDiffBackupScript = new JCheckBox("Differential Backup Script");
    /**
     * When selected, listMSSQLUsers returns an empty list, so backup folders are still created but
     * no icacls grant is run.
     */
    private final JCheckBox doNotGiveSQLServeAccessToBackupFolders =
            new JCheckBox("Skip Folder Permissions");

    private final JTextField backupsFolder = new JTextField();
    /**
     * When empty, scripts are generated for the main dialog's installation; otherwise for each
     * qualifying subfolder of this path.
     */
    private final JTextField multiTomcatFolder = new JTextField();
    /**
     * Optional: if it is blank while the differential option is on, calcBackupFolders derives both
     * folders from the main backup folder.
     */
    private final JTextField diffBackupsFolder = new JTextField();
    /**
     * Supplies the installation info for the single-instance case and the Tomcat path used to
     * locate java.exe for the cleanup task.
     */
    private final SwingInstallationInfoDialog mainDialog;
    /**
     * Holds the random-password checkbox, which saveState and loadState skip, so it is never
     * persisted and starts unchecked on every open.
     */
    private final List<Object> ignored = List.of(randomUserPassword);

    /**
     * Set by createQuery before any appendAndReplace call, which reads it; after a multi-instance
     * run it holds the last instance's folders.
     */
    private BackupFolders folders;

    /**
     * Template with DB_USER, DB_PASSWORD and DB_NAME placeholders: it creates a server login whose
     * default database is master, then in the target database drops any existing user of that
     * name, recreates it for the login and adds it to each role listed.
     */
    private static final String CREATE_USER = """
            CREATE LOGIN DB_USER
            WITH PASSWORD = 'DB_PASSWORD',
                 DEFAULT_DATABASE = master,
                 CHECK_EXPIRATION = OFF,
                 CHECK_POLICY = OFF;

            USE DB_NAME
            DROP USER IF EXISTS DB_USER
            GO
            CREATE USER DB_USER FOR LOGIN DB_USER
            go
            EXEC sp_addrolemember 'db_datareader', 'DB_USER'
            go
            EXEC sp_addrolemember 'db_accessadmin', 'DB_USER'
            go
            EXEC sp_addrolemember 'db_backupoperator', 'DB_USER'
            go
            EXEC sp_addrolemember 'db_datawriter', 'DB_USER'
            go
            EXEC sp_addrolemember 'db_ddladmin', 'DB_USER'
            go
            EXEC sp_addrolemember 'db_owner', 'DB_USER'
            go
            EXEC sp_addrolemember 'db_securityadmin', 'DB_USER'
            go

            """;

    /**
     * Loaded once from the classpath; if the resource is missing or unreadable, the fallback
     * message text becomes the script and is appended as-is.
     */
    private static final String BACKUP_SCRIPT;
    private static final String DIFF_BACKUP_SCRIPT;

    static {
        // Temporaries are needed because a static final field may be assigned only once, and
        // assigning in both the try body and the catch would break definite assignment.
        String tempBackupScript;
        String tempDiffBackupScript;

        try (InputStream backupsScriptResource = CreateDBScriptsWindow.class.getClassLoader()
                .getResourceAsStream("full-backup.sql");
             InputStream diffBackupsScriptResource =
                     CreateDBScriptsWindow.class.getClassLoader().getResourceAsStream("diff-backup.sql")) {
            // getResourceAsStream returns null for a missing resource rather than throwing, so
            // each stream is checked separately and one missing file does not hide the other.
            if (backupsScriptResource != null) {
                tempBackupScript = IOUtils.toString(backupsScriptResource, StandardCharsets.UTF_8);
            } else {
                tempBackupScript = "No SQL backup script found";
            }

            if (diffBackupsScriptResource != null) {
                tempDiffBackupScript =
                        IOUtils.toString(diffBackupsScriptResource, StandardCharsets.UTF_8);
            } else {
                tempDiffBackupScript = "No Diff SQL backup script found";
            }
        } catch (IOException e) {
            // A read failure on either stream replaces both scripts, even one that had already
            // been read.
            tempBackupScript = "No SQL backup script found";
            tempDiffBackupScript = "No SQL backup script found";
        }

        BACKUP_SCRIPT = tempBackupScript;
        DIFF_BACKUP_SCRIPT = tempDiffBackupScript;
    }

    /**
     * Field initializers have already built every checkbox and text field before this body runs,
     * which loadState relies on when it reads them by reflection.
     */
    public CreateDBScriptsWindow(SwingInstallationInfoDialog info) {
        this.mainDialog = info;
        setTitle("Database Scripts Generator");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(850, 700);
        setLocationRelativeTo(info);

        // Main panel with border layout
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // Top panel for options and folders
        JPanel topPanel = new JPanel(new BorderLayout(10, 10));

        // Options panel
        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), " Script Options "));

        // Three rows of two, filled left to right in add order: Create Database beside Full
        // Backup, Create User beside Differential Backup, Random Password beside Skip Folder
        // Permissions.
        JPanel checkboxPanel = new JPanel(new GridLayout(3, 2, 10, 5));
        checkboxPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        checkboxPanel.add(createDb);
        checkboxPanel.add(createBackupScript);
        checkboxPanel.add(createUser);
        checkboxPanel.add(createDiffBackupScript);
        checkboxPanel.add(randomUserPassword);
        checkboxPanel.add(doNotGiveSQLServeAccessToBackupFolders);

        optionsPanel.add(checkboxPanel, BorderLayout.CENTER);

        // Folder configuration panel
        JPanel foldersPanel = new JPanel(new GridBagLayout());
        foldersPanel.setBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), " Folder Configuration "));

        // Shared by the three addFolderLine calls, which advance its gridy; the layout copies the
        // constraints on each add, so mutating the same object afterwards does not move earlier
        // components.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 10, 5, 5);

        // Multi-Tomcat folder
        addFolderLine(
                foldersPanel,
                gbc,
                "Multi-Tomcat Folder:",
                multiTomcatFolder,
                "Select folder containing multiple Tomcat instances");

        // Backup folder
        addFolderLine(
                foldersPanel, gbc, "Backup Folder:", backupsFolder, "Select main backup folder");

        // Diff backup folder
        addFolderLine(
                foldersPanel,
                gbc,
                "Diff Backup Folder:",
                diffBackupsFolder,
                "Select differential backup folder (optional)");

        topPanel.add(optionsPanel, BorderLayout.NORTH);
        topPanel.add(foldersPanel, BorderLayout.CENTER);

        // Script display panel
        JPanel scriptPanel = new JPanel(new BorderLayout(5, 5));
        scriptPanel.setBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), " Generated SQL Script "));

        combinedScriptTextArea.setFont(new Font("Consolas", Font.PLAIN, 12));
        // The copy button recognises this exact placeholder text and refuses to copy it, and Clear
        // restores it.
        combinedScriptTextArea.setText("-- SQL scripts will appear here after generation --");
        combinedScriptTextArea.setTabSize(4);
        JScrollPane scrollPane = new JScrollPane(combinedScriptTextArea);
        scrollPane.setPreferredSize(new Dimension(800, 300));

        scriptPanel.add(scrollPane, BorderLayout.CENTER);

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));

        JButton generateButton = new JButton("Generate Scripts");
        generateButton.setPreferredSize(new Dimension(140, 30));
        // Any exception from generation, including a missing multi-Tomcat folder or a failed
        // process, is reported in a dialog instead of escaping the event thread.
        generateButton.addActionListener(
                e -> {
                    try {
                        createQueries();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(
                                this,
                                "Error generating scripts: " + ex.getMessage(),
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                        ex.printStackTrace();
                    }
                });

        JButton copyButton = new JButton("Copy to Clipboard");
        copyButton.setPreferredSize(new Dimension(140, 30));
        copyButton.addActionListener(
                e -> {
                    String textToCopy = combinedScriptTextArea.getText();
                    // Validation errors are written into the text area, so they can still be
                    // copied; only blank text and the placeholder are rejected.
                    if (textToCopy != null
                            && !textToCopy.trim().isEmpty()
                            && !textToCopy.contains(
                                    "-- SQL scripts will appear here")) {
                        StringSelection selection = new StringSelection(textToCopy);
                        Toolkit.getDefaultToolkit()
                                .getSystemClipboard()
                                .setContents(selection, null);
                        JOptionPane.showMessageDialog(
                                this,
                                "Script copied to clipboard!",
                                "Success",
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(
                                this,
                                "No script to copy. Generate scripts first.",
                                "Warning",
                                JOptionPane.WARNING_MESSAGE);
                    }
                });

        JButton clearButton = new JButton("Clear");
        clearButton.setPreferredSize(new Dimension(80, 30));
        clearButton.addActionListener(
                e ->
                        combinedScriptTextArea.setText(
                                "-- SQL scripts will appear here after generation --"));

        JButton setupCleanupButton = new JButton("Setup Cleanup Task");
        setupCleanupButton.setPreferredSize(new Dimension(140, 30));
        setupCleanupButton.addActionListener(
                e -> {
                    try {
                        setupBackupCleanupTask();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(
                                this,
                                "Error setting up cleanup task: " + ex.getMessage(),
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                        ex.printStackTrace();
                    }
                });

        buttonPanel.add(generateButton);
        buttonPanel.add(copyButton);
        buttonPanel.add(clearButton);
        buttonPanel.add(setupCleanupButton);

        scriptPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Add all panels to main panel
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(scriptPanel, BorderLayout.CENTER);

        // Restores saved checkbox and folder values before the frame is shown, so the first paint
        // already reflects them.
        loadState();
        add(mainPanel);
        setVisible(true);
    }

    /**
     * Adds one row of label, text field and Browse button; the column weights 0.2, 0.7 and 0.1
     * give the text field most of the extra width.
     */
    private void addFolderLine(
            JPanel panel,
            GridBagConstraints gbc,
            String label,
            JTextField textField,
            String tooltip) {
        // gridy starts at GridBagConstraints.RELATIVE, which is -1, so the three calls place their
        // rows at 0, 1 and 2.
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0.2;
        JLabel jLabel = new JLabel(label);
        jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(jLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0.7;
        textField.setToolTipText(tooltip);
        panel.add(textField, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.1;
        JButton browseButton = new JButton("Browse");
        browseButton.setPreferredSize(new Dimension(80, 25));
        // The dialog title is built from the label without its colon, for example "Select Backup
        // Folder".
        browseButton.addActionListener(
                e ->
                        TomcatPathsSelectionDialog.selectFolder(
                                textField, "Select " + label.replace(":", "")));
        panel.add(browseButton, gbc);
    }

    /**
     * Clears the output once, then appends one block per installation, so a multi-instance run
     * yields a single combined script.
     */
    private void createQueries()
            throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        combinedScriptTextArea.setText("");
        if (ObjectChecker.isEmptyOrNull(multiTomcatFolder.getText())) {
            createQuery(mainDialog);
        } else {
            File tomcatParent = new File(multiTomcatFolder.getText());
            // listFiles returns null when the path is not a readable directory; requireNonNull
            // turns that into an exception that the Generate button reports.
            for (File tomcat : Objects.requireNonNull(tomcatParent.listFiles())) {
                // Only subdirectories that contain the lib properties file checked here are
                // treated as installations; their info is built from that folder.
                if (!tomcat.isFile() && new File(tomcat, "lib/nama.properties").exists()) {
                    createQuery(InstallationChecker.createInfoFromPath(tomcat.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Order matters: validation, then folders, then the optional random password, all before any
     * template is substituted, because appendAndReplace reads both folders and the info's
     * password.
     */
    private void createQuery(InstallationInfoProvider info)
            throws IOException, InterruptedException {
        if (!inputsAreValid(info)) {
            return;
        }

        // Recomputed per installation, so the derived subfolders include each instance's own
        // database name.
        folders = calcBackupFolders(info);

        if (randomUserPassword.isSelected() && createUser.isSelected()) {
            SecureRandom secureRandom = new SecureRandom();
            // Length is 15 plus nextInt(5), so 15 to 19 characters, drawn from letters and digits
            // with the secure generator; it is stored on the info so the CREATE_USER password
            // placeholder picks it up.
            info.setDatabasePassword(RandomStringUtils.random(15 + secureRandom.nextInt(5), 0, 0, true, true, null,
                    secureRandom));
        }

        combinedScriptTextArea.append("-- ============================================\n");
        combinedScriptTextArea.append("-- Database: " + info.databaseName() + "\n");
        combinedScriptTextArea.append("-- Generated: " + LocalDate.now() + "\n");
        combinedScriptTextArea.append("-- ============================================\n\n");

        // The kill script collects the session id of each connection to the new database and kills
        // them, so the ALTER DATABASE statements that follow, including READ_COMMITTED_SNAPSHOT,
        // are not blocked by open connections.
        if (createDb.isSelected()) {
            appendAndReplace(info, "create database DB_NAME;\nGO", "Create Database");
            appendAndReplace(
                    info,
                    """
                            USE [master];
                            DECLARE @kill varchar(8000) = '';
                            SELECT @kill = @kill + 'kill ' + CONVERT(varchar(5), session_id) + ';'
                            FROM sys.dm_exec_sessions
                            WHERE database_id  = db_id('DB_NAME')
                            EXEC(@kill);
                            ALTER DATABASE DB_NAME SET READ_COMMITTED_SNAPSHOT ON;
                            ALTER DATABASE DB_NAME SET ALLOW_SNAPSHOT_ISOLATION ON;
                            ALTER DATABASE DB_NAME SET MEMORY_OPTIMIZED_ELEVATE_TO_SNAPSHOT ON;
                            """,
                    "Set Isolation Level");
        }
        if (createUser.isSelected()) {
            appendAndReplace(info, CREATE_USER, "Create User and Permissions");
        }
        // Runs wmic even when neither backup option is selected, unless folder permissions are
        // skipped.
        List<String> users = listMSSQLUsers();
        if (!doNotGiveSQLServeAccessToBackupFolders.isSelected()) {
            System.out.println("Found the following SQL Server users: " + users);
        }
        if (createBackupScript.isSelected()) {
            appendAndReplace(info, BACKUP_SCRIPT, "Full Backup Script");
            // The folder is created and granted right after its script is appended, so a grant
            // failure leaves that script already in the text area.
            makeDirsAndGiveFullAccessToMSSQL(folders.fullFolder(), users);
        }
        if (createDiffBackupScript.isSelected()) {
            appendAndReplace(info, DIFF_BACKUP_SCRIPT, "Differential Backup Script");
            makeDirsAndGiveFullAccessToMSSQL(folders.diffFolder(), users);
        }

        combinedScriptTextArea.append("\n-- ============================================\n\n");

        // Saved only after a valid block has been generated; an installation that fails validation
        // returns earlier and saves nothing.
        saveState();
    }

    /**
     * mkdirs creates any missing parents and leaves an existing folder unchanged; each service
     * account then gets one icacls call granting full control (F), with /t applying it to existing
     * contents and /c continuing past errors on individual files.
     */
    private void makeDirsAndGiveFullAccessToMSSQL(String folderPath, List<String> users)
            throws IOException, InterruptedException {
        new File(folderPath).mkdirs();
        for (String user : users) {
            ProcessesUtil.runProcessToConsole(
                    "cmd.exe",
                    "/c",
                    "icacls",
                    folderPath,
                    "/grant",
                    user + ":F",
                    "/t",
                    "/c"); // grant that account full access
        }
    }

    /**
     * Returns the distinct service logon accounts of every service whose name starts with MSSQL,
     * such as a default and a named instance sharing one account collapsing to one entry.
     */
    private List<String> listMSSQLUsers() throws IOException, InterruptedException {
        if (doNotGiveSQLServeAccessToBackupFolders.isSelected()) return List.of();
        // The first output line is the StartName column header, and wmic output carries padding
        // and blank lines, hence the trimming and empty-line filter.
        List<String> out =
                ProcessesUtil.runProcessAndGetOutput("wmic", "service", "where", "name like 'MSSQL%'", "get", "StartName");
        // skip the first line and trim each line to get user names
        return out.subList(1, out.size()).stream()
                .map(String::trim)
                .filter(ObjectChecker::isNotEmptyOrNull)
                .distinct()
                .toList();
    }

    /**
     * Checks every rule before returning, so all problems are listed together under one heading in
     * the output instead of one per attempt.
     */
    private boolean inputsAreValid(InstallationInfoProvider info) {
        boolean valid = true;
        StringBuilder errors = new StringBuilder();

        if (info.databaseName().isEmpty()) {
            valid = false;
            errors.append("• Please input database name in main installation window\n");
        }

        // Refuses only when creating a user named exactly "sa"; with Create User off, that account
        // can still be used in the other scripts.
        if (createUser.isSelected() && ObjectChecker.areEqual(info.databaseUserName(), "sa")) {
            errors.append("• Cannot create user 'sa' - it's a system account\n");
            valid = false;
        }

        if (createBackupScript.isSelected() && ObjectChecker.isEmptyOrNull(backupsFolder.getText())) {
            valid = false;
            errors.append("• Please select a backup folder\n");
        }

        // A differential script needs either its own folder or the main backup folder, because
        // calcBackupFolders can derive a diff subfolder from the latter.
        if (createDiffBackupScript.isSelected()
                && ObjectChecker.areAllEmptyOrNull(backupsFolder.getText(), diffBackupsFolder.getText())) {
            valid = false;
            errors.append("• Please select a differential backup folder (or a main backup folder)\n");
        }

        if (!valid) {
            combinedScriptTextArea.append("-- VALIDATION ERRORS --\n\n" + errors.toString());
        }

        return valid;
    }

    /**
     * Starts from the stored properties so keys written elsewhere are kept; each checkbox is
     * stored as "true" or "false" and each text field as its text, keyed by field name, for
     * example createDb=true.
     */
    private void saveState() {
        Properties properties = SwingInstallationInfoDialog.loadProperties();
        // getDeclaredFields also returns the static script strings, the ignored list and the
        // folders record; only the JCheckBox and JTextField values pass the type checks.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            Object value;
            try {
                // Reading private fields of this class from its own code needs no setAccessible
                // call.
                value = field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                continue;
            }
            if (ignored.contains(value)) continue;
            if (value instanceof JCheckBox cb) {
                properties.setProperty(field.getName(), String.valueOf(cb.isSelected()));
            } else if (value instanceof JTextField textField) {
                properties.setProperty(field.getName(), textField.getText());
            }
        }
        SwingInstallationInfoDialog.saveProperties(properties);
    }

    /**
     * Mirrors saveState with the same field-name keys; a missing key leaves a checkbox unchecked
     * and a text field empty rather than keeping its current value.
     */
    private void loadState() {
        Properties properties = SwingInstallationInfoDialog.loadProperties();
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                continue;
            }
            // folders is still null when this runs from the constructor, so it is skipped here.
            if (value == null) continue;
            if (ignored.contains(value)) continue;
            if (value instanceof JCheckBox cb) {
                cb.setSelected(ObjectChecker.isTrue(properties.getProperty(field.getName())));
            } else if (value instanceof JTextField textField) {
                textField.setText(ObjectChecker.toStringOrEmpty(properties.getProperty(field.getName())));
            }
        }
    }

    /**
     * Appends a title, a dash underline of the same length (27 dashes for "Create User and
     * Permissions") and the template with every placeholder replaced from the info, the current
     * folders and today's date.
     */
    private void appendAndReplace(InstallationInfoProvider info, String query, String title) {
        combinedScriptTextArea.append("-- " + title + "\n");
        combinedScriptTextArea.append("-- " + "-".repeat(title.length()) + "\n");

        // Eight digits in year-month-day order, substituted for TODAY_DATE in the backup
        // templates.
        String todayDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        combinedScriptTextArea.append(
                query
                        .replace("DB_NAME", info.databaseName())
                        .replace("DB_USER", info.databaseUserName())
                        .replace("DB_PASSWORD", info.databasePassword())
                        .replace("FULL_BACKUP_FOLDER", folders.fullFolder)
                        .replace("DIFF_BACKUP_FOLDER", folders.diffFolder)
                        .replace("TODAY_DATE", todayDate));
        combinedScriptTextArea.append("\n\n");
    }

    /**
     * With the differential option on and no diff folder, both folders are nested under the backup
     * folder per database: backup D:\bk and database Sales give D:\bk\Sales\full and
     * D:\bk\Sales\diff.
     */
    private BackupFolders calcBackupFolders(InstallationInfoProvider info) {
        String fullFolder = new File(backupsFolder.getText()).getAbsolutePath();
        String diffFolder = "";
        // Otherwise the full folder is the backup folder itself and the diff folder is whatever
        // the diff field resolves to as an absolute path.
        if (createDiffBackupScript.isSelected()
                && ObjectChecker.isEmptyOrNull(diffBackupsFolder.getText())) { // use subfolders
            diffFolder = fullFolder + "\\" + info.databaseName() + "\\diff";
            fullFolder = fullFolder + "\\" + info.databaseName() + "\\full";
        } else diffFolder = new File(diffBackupsFolder.getText()).getAbsolutePath();
        return new BackupFolders(fullFolder, diffFolder);
    }

    /**
     * Absolute full and differential backup folder paths for the current installation, substituted
     * into the backup templates and created by makeDirsAndGiveFullAccessToMSSQL.
     */
    private record BackupFolders(String fullFolder, String diffFolder) {
    }

    /**
     * Steps run in order and any exception stops the rest: the scheduled task is created last
     * because it points at the batch file written first.
     */
    private void setupBackupCleanupTask() throws IOException, InterruptedException {
        if (ObjectChecker.isEmptyOrNull(backupsFolder.getText())) {
            JOptionPane.showMessageDialog(this, "Please select a backup folder first", "Validation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Uses the backup folder exactly as entered, without the per-database subfolders that
        // script generation may derive.
        File backupDir = new File(backupsFolder.getText());
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        // Copy and modify the batch file
        copyAndModifyBatchFile(backupDir);

        // Copy the Java file
        copyJavaFile(backupDir);

        // Create scheduled task
        createScheduledTask(backupDir);

        JOptionPane.showMessageDialog(this,
                "Backup cleanup task has been successfully set up!\n" +
                        "The task will run hourly to clean old backup files.",
                "Success", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Fills the bundled batch template with the java.exe path and the backup folder, then writes
     * it into the backup folder, replacing any earlier copy.
     */
    private void copyAndModifyBatchFile(File backupDir) throws IOException {
        try (InputStream batchStream = getClass().getClassLoader().getResourceAsStream("clean-backups.bat")) {
            if (batchStream == null) {
                throw new IOException("clean-backups.bat resource not found");
            }

            String batchContent = IOUtils.toString(batchStream, StandardCharsets.UTF_8);

            // Get Java path from Tomcat configuration
            String javaPath = javaExePath();
            batchContent = batchContent.replace("JAVA_EXE_PATH", javaPath);

            // Replace placeholders with actual paths
            batchContent = batchContent.replace("BACKUPS_FOLDER\\CleanCloudFolders.java",
                    backupDir.getAbsolutePath() + "\\CleanBackupsFolders.java");

            // Must run after the more specific replacement above, otherwise this general replace
            // would consume its BACKUPS_FOLDER prefix and that pattern would no longer match.
            batchContent = batchContent.replace("BACKUPS_FOLDER", backupDir.getAbsolutePath());

            // Write modified batch file
            File targetBatchFile = new File(backupDir, "clean-backups.bat");
            Files.writeString(targetBatchFile.toPath(), batchContent);
        }
    }

    /**
     * Reads the JVM path from the Tomcat service configuration of the main dialog's installation;
     * a missing JVM setting or a failed lookup becomes a RuntimeException that the cleanup button
     * reports.
     */
    private String javaExePath() {
        TomcatExeArgsParser tomcatArgs;
        try {
            tomcatArgs =
                    TomcatExeArgsParser.fetchAndParse(mainDialog.tomcatPath());
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        String jvmPath = tomcatArgs.getJvm();
        if (ObjectChecker.isEmptyOrNull(jvmPath)) {
            throw new RuntimeException(
                    "JVM not specified in tomcat (please note that Use Default is not supported anymore)");
        }
        File jvm = new File(jvmPath);
        // Two levels up from the JVM library, for example C:\jdk\bin\server\jvm.dll gives
        // C:\jdk\bin.
        File bin = jvm.getParentFile().getParentFile();

        // Yields the java.exe beside the server folder, for example C:\jdk\bin\java.exe.
        return new File(bin, "java.exe").getAbsolutePath();
    }

    /**
     * Copies the bundled source file unchanged into the backup folder, where the batch file's
     * substituted path expects it.
     */
    private void copyJavaFile(File backupDir) throws IOException {
        try (InputStream javaStream = getClass().getClassLoader().getResourceAsStream("CleanBackupsFolders.java")) {
            if (javaStream == null) {
                throw new IOException("CleanBackupsFolders.java resource not found");
            }

            String javaContent = IOUtils.toString(javaStream, StandardCharsets.UTF_8);

            File targetJavaFile = new File(backupDir, "CleanBackupsFolders.java");
            Files.writeString(targetJavaFile.toPath(), javaContent);
        }
    }

    /**
     * Registers the batch file to run every hour as SYSTEM with highest privileges; the task name
     * ends with the backup folder's name, so each folder gets its own task and rerunning replaces
     * it.
     */
    private void createScheduledTask(File backupDir) throws IOException, InterruptedException {
        String taskName = "NamaBackupCleanup_" + backupDir.getName();
        // The path is wrapped in quotes for /tr so a folder containing spaces still names a single
        // program.
        String batchFilePath = new File(backupDir, "clean-backups.bat").getAbsolutePath();

        // First, delete existing task if it exists
        ProcessesUtil.runProcessToConsole("schtasks", "/delete", "/tn", taskName, "/f");

        // Create the scheduled task
        List<String> command =
                Arrays.asList(
                        "schtasks",
                        "/create",
                        "/tn", taskName,
                        "/tr", "\"" + batchFilePath + "\"",
                        "/sc", "hourly",
                        "/mo", "1",
                        "/ru", "SYSTEM",
                        "/rl", "HIGHEST",
                        "/f");

        ProcessBuilder processBuilder =
                new ProcessBuilder(command).redirectErrorStream(true);

        Process process = processBuilder.start();
        // The output is read to its end and closed whether or not schtasks succeeds. Because of
        // redirectErrorStream, it holds both stdout and stderr from schtasks.
        String output;
        try (InputStream processOutput = process.getInputStream()) {
            output = IOUtils.toString(processOutput, StandardCharsets.UTF_8);
        }
        // Waiting only after the output has been fully read prevents schtasks from blocking on a
        // full output pipe.
        int exitCode = process.waitFor();

        // A non-zero exit from schtasks becomes an IOException carrying its combined output, which
        // the cleanup button shows in its error dialog.
        if (exitCode != 0) {
            throw new IOException("Failed to create scheduled task. Exit code: " + exitCode + "\nOutput: " + output);
        }
    }
}
