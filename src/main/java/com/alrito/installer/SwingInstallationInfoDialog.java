/*
 * Builds the installer's main window as a grid of labelled fields, a read-only message area and a
 * row of buttons, and answers every InstallationInfoProvider question by reading those fields at
 * the moment of the call. Install passes the Tomcat folder to InstallationChecker, whose callback
 * receives the checks still failing; the installer runs, on a new thread and with this window as
 * its source of answers, only when none of them is fatal. The installer reports progress through
 * info, which appends to the message area by way of SwingUtilities.invokeLater, so the worker
 * thread never touches Swing directly. loadProperties and saveProperties read and rewrite one
 * properties file in the user's home folder.
 */
package com.alrito.installer;

import com.alrito.installer.ssl.SSLInstallationHelper;
import com.alrito.upgrader.migrator.TomcatPathsSelectionDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The GUI installer's main window: a field for each answer, Install, which runs the installation
 * checks and then the installation, and buttons that open the helper windows. The helper windows
 * keep their state in one properties file in the user's home folder.
 */
public class SwingInstallationInfoDialog extends JFrame implements InstallationInfoProvider {
    /**
     * Receives this window in install(this), so it reads its answers through the provider methods
     * below.
     */
    private final Installer installer;
    private final JTextField key = new JTextField();
    /**
     * The first item is the one selected at start, so the default port 1433 and user "sa" below
     * fit sqlserver; choosing another type changes none of the other fields.
     */
    private final JComboBox<String> databaseType = new JComboBox<>(new String[]{"sqlserver", "mysql", "oracle"});
    private final JTextField databaseServer = new JTextField("localhost");
    private final JTextField databasePort = new JTextField("1433");
    private final JTextField databaseName = new JTextField("namaerp");
    private final JTextField databaseUserName = new JTextField("sa");
    /**
     * setDatabasePassword overwrites this field, so a password generated by another window shows
     * up here and is what databasePassword() returns.
     */
    private final JTextField databasePassword = new JTextField();
    /**
     * erpWarsPath() returns this path.
     */
    private final JTextField extrasFile = new JTextField();
    private final JTextField tomcatFolder = new JTextField();
    private final JTextField serverAddress = new JTextField("http://localhost:8080/");
    private final JTextField guiServerURL = new JTextField();
    private final JTextField subRelease = new JTextField();
    /**
     * Read by shouldStartUpgrader(); ticked by default.
     */
    private final JCheckBox downloadLatestRelease = new JCheckBox("Download latest release", true);
    /**
     * Filled only by info(); 8 rows by 60 columns set its preferred size before pack().
     */
    private final JTextArea messages = new JTextArea(8, 60);

    /**
     * The window is shown before the constructor returns, and closing it ends the JVM because of
     * EXIT_ON_CLOSE.
     */
    public SwingInstallationInfoDialog(Installer installer) {
        super("Nama ERP Installer");
        this.installer = installer;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel fieldsPanel = new JPanel(new GridBagLayout());
        // One constraints object is shared by every addLine call; its gridy starts at
        // GridBagConstraints.RELATIVE (-1), so the first addLine increment puts the Key row at
        // gridy 0.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 5, 3, 5);
        addLine(fieldsPanel, gbc, "Key:", key, null);
        addLine(fieldsPanel, gbc, "Database Type:", databaseType, null);
        addLine(fieldsPanel, gbc, "Database Server:", databaseServer, null);
        addLine(fieldsPanel, gbc, "Database Port:", databasePort, null);
        addLine(fieldsPanel, gbc, "Database Name:", databaseName, null);
        addLine(fieldsPanel, gbc, "Database User:", databaseUserName, null);
        addLine(fieldsPanel, gbc, "Database Password:", databasePassword, null);
        JButton browseExtras = new JButton("Browse");
        browseExtras.addActionListener(e -> selectExtrasFile());
        addLine(fieldsPanel, gbc, "Extras File:", extrasFile, browseExtras);
        JButton browseTomcat = new JButton("Browse");
        // The chosen folder is written straight into tomcatFolder, which tomcatPath() and the
        // checks read.
        browseTomcat.addActionListener(e -> TomcatPathsSelectionDialog.selectFolder(tomcatFolder, "Select Tomcat folder"));
        addLine(fieldsPanel, gbc, "Tomcat Folder:", tomcatFolder, browseTomcat);
        addLine(fieldsPanel, gbc, "Server Address:", serverAddress, null);
        addLine(fieldsPanel, gbc, "GUI Server URL:", guiServerURL, null);
        addLine(fieldsPanel, gbc, "Sub Release:", subRelease, null);
        // An empty label keeps the checkbox in column 1, aligned with the fields above it.
        addLine(fieldsPanel, gbc, "", downloadLatestRelease, null);

        messages.setEditable(false);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        JButton dbScripts = new JButton("Database Scripts");
        // The scripts window gets this frame so it can work with the main window's database
        // fields.
        dbScripts.addActionListener(e -> new CreateDBScriptsWindow(this));
        JButton ssl = new JButton("SSL");
        ssl.addActionListener(e -> openSSLHelper());
        JButton install = new JButton("Install");
        install.addActionListener(e -> checkAndInstall());
        buttonsPanel.add(dbScripts);
        buttonsPanel.add(ssl);
        buttonsPanel.add(install);

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(fieldsPanel, BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(messages), BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        // pack() sizes the frame from the components' preferred sizes, so it must come after
        // everything is added; setLocationRelativeTo(null) then centres it on the screen.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Each call moves one row down and places the label in column 0 with no stretch, the component
     * in column 1 with weightx 1 so it takes all extra width, and the optional button in column 2.
     * weightx is set on every placement because the shared constraints still hold the value from
     * the previous component.
     */
    private void addLine(JPanel panel, GridBagConstraints gbc, String label, JComponent component, JButton button) {
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        panel.add(new JLabel(label), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(component, gbc);
        if (button != null) {
            gbc.gridx = 2;
            gbc.weightx = 0;
            panel.add(button, gbc);
        }
    }

    private void selectExtrasFile() {
        // The chooser opens at whatever the field already holds.
        JFileChooser chooser = new JFileChooser(extrasFile.getText());
        chooser.setDialogTitle("Select extras file");
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            extrasFile.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Errors thrown while constructing the SSL helper are shown as a message instead of reaching
     * the event thread.
     */
    private void openSSLHelper() {
        try {
            new SSLInstallationHelper(this);
        } catch (RuntimeException e) {
            error(e.getMessage());
        }
    }

    /**
     * Installs, off the event thread, once the checks are done and no critical one is left.
     */
    private void checkAndInstall() {
        try {
            // The callback is given the failed checks remaining once the checker's dialog is done
            // with them.
            InstallationChecker.performCheckAndShowDialog(tomcatPath(), this, failedChecks -> {
                if (failedChecks.stream().anyMatch(InstallationChecker.FailedCheck::fatal)) {
                    error("Critical installation checks are left, please fix them and press Install again");
                } else {
                    // A separate thread keeps the event thread free while installing; the
                    // installer's progress comes back through info(), which hands its work back to
                    // the event thread.
                    new Thread(() -> installer.install(this)).start();
                }
            });
        } catch (Exception e) {
            // Catches only what is thrown while starting the check, not anything thrown later
            // inside the callback.
            error("Could not check the installation: " + e.getMessage());
        }
    }

    /**
     * A missing file gives an empty Properties; if a read fails partway, the trace is printed and
     * whatever keys were already read are returned.
     */
    public static Properties loadProperties() {
        Properties properties = new Properties();
        File file = propertiesFile();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * Rewrites the whole file with every key of the given Properties, so callers should pass what
     * loadProperties returned plus their changes; a write failure is only printed.
     */
    public static void saveProperties(Properties properties) {
        try (FileOutputStream out = new FileOutputStream(propertiesFile())) {
            properties.store(out, "Nama ERP installer windows");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built from user.home at each call, so changing that property, as the tests do, moves the
     * file.
     */
    private static File propertiesFile() {
        return new File(System.getProperty("user.home"), ".nama-installer.properties");
    }

    @Override
    public String pwd() {
        return key.getText();
    }

    @Override
    public String dataBaseType() {
        return (String) databaseType.getSelectedItem();
    }

    @Override
    public String dataBaseServer() {
        return databaseServer.getText();
    }

    @Override
    public String databasePort() {
        return databasePort.getText();
    }

    @Override
    public String databaseName() {
        return databaseName.getText();
    }

    @Override
    public String databaseUserName() {
        return databaseUserName.getText();
    }

    /**
     * Returns the extras file chosen in the window.
     */
    @Override
    public String erpWarsPath() {
        return extrasFile.getText();
    }

    @Override
    public String tomcatPath() {
        return tomcatFolder.getText();
    }

    @Override
    public String databasePassword() {
        return databasePassword.getText();
    }

    @Override
    public void ok() {
        JOptionPane.showMessageDialog(this, "The installation is complete", "Installer", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void error(String msg) {
        // Delegates the display of errors to InstallationInfoUtil.
        InstallationInfoUtil.error(msg);
    }

    @Override
    public void info(String msg) {
        SwingUtilities.invokeLater(() -> messages.append(msg + "\n"));
    }

    @Override
    public String serverAddress() {
        return serverAddress.getText();
    }

    @Override
    public String guiServerURL() {
        return guiServerURL.getText();
    }

    @Override
    public boolean shouldStartUpgrader() {
        return downloadLatestRelease.isSelected();
    }

    @Override
    public String subRelease() {
        return subRelease.getText();
    }

    @Override
    public boolean updateServerAddress(String server) {
        serverAddress.setText(server);
        return true;
    }

    @Override
    public boolean shouldValidateDBVersion() {
        return true;
    }

    @Override
    public void setDatabasePassword(String password) {
        databasePassword.setText(password);
    }
}
