/*
 * Provides the first SSL step: a panel where the user picks or downloads the WACS client folder
 * and enters a notification email. A status label re-checks for wacs.exe in the chosen folder
 * whenever the path text changes or a download finishes. When the helper runs it, the step checks
 * for the executable and an https GUI URL without a port. It then writes a batch file into the
 * WACS folder that restarts the Apache executable supplied by the helper, and ensures a
 * letsencrypt folder exists beside the Tomcat folder. Path and email persist under PATH_KEY and
 * EMAIL_KEY in the shared properties.
 */
package com.alrito.installer.ssl;

import com.alrito.common.utilities.ObjectChecker;
import com.alrito.common.utilities.StringUtils;
import com.alrito.installer.SwingDialogFileDownloader;
import com.alrito.upgrader.FileUtils;
import com.alrito.upgrader.migrator.TomcatPathsSelectionDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WacsInstallationStep extends JPanel implements SSLInstallationStep {
    /**
     * Property keys for the folder and email fields; renaming them leaves values saved under the
     * old keys unread.
     */
    public static final String PATH_KEY = "wacs-path";
    public static final String EMAIL_KEY = "wacs-email";
    private JLabel label;
    private JTextField path;
    private JTextField email;
    /**
     * Fixed download address; the Download button label is the text between the two archive-name
     * markers in it, and the saved archive is named after its last path segment.
     */
    private final String wacsURL = "https://github.com/win-acme/win-acme/releases/download/v2.2.9.1701/win-acme.v2.2.9.1701.x64.pluggable.zip";
    /**
     * Owning frame, used as dialog parent and to reach the installation info and the Apache step.
     */
    private SSLInstallationHelper frame;

    public WacsInstallationStep(SSLInstallationHelper frame) {
        this.frame = frame;
        setupPanel();
    }

    private void setupPanel() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(10, 10, 10, 10),
                BorderFactory.createEtchedBorder()));
        
        // One constraints object is reused for every cell, so each row resets gridx, gridwidth,
        // weightx, fill and anchor before adding its components.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(8, 8, 8, 8);
        
        // Title
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 4;
        gbc.weightx = 1.0;
        JLabel titleLabel = new JLabel("Step 1: WACS (Let's Encrypt Client)");
        titleLabel.setFont(new Font("Arial", Font.BOLD, 14));
        titleLabel.setForeground(new Color(33, 150, 243));
        add(titleLabel, gbc);
        
        // Status label
        gbc.gridy++;
        label = new JLabel("");
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        add(label, gbc);
        
        // Path row
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel("WACS Path:"), gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Any change to the path, including setText from loadState, fires the listener below and
        // re-checks for wacs.exe.
        path = new JTextField("C:\\wacs");
        path.setPreferredSize(new Dimension(200, 25));
        path.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changeLabelIfInstalled();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changeLabelIfInstalled();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changeLabelIfInstalled();
            }
        });
        add(path, gbc);
        
        gbc.gridx = 2;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> TomcatPathsSelectionDialog.selectFolder(path, "Select WACS folder"));
        add(browse, gbc);
        
        gbc.gridx = 3;
        JButton download = new JButton("Download v" + StringUtils.substringBetween(wacsURL, "win-acme.v", ".x64.pluggable.zip"));
        download.setBackground(new Color(33, 150, 243));
        download.setForeground(Color.BLACK);
        download.setFocusPainted(false);
        download.setFont(new Font("Arial", Font.BOLD, 11));
        download.setPreferredSize(new Dimension(120, 25));
        download.addActionListener(this::downloadAndUnzip);
        add(download, gbc);
        
        // Email row
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        add(new JLabel("Notification Email:"), gbc);
        
        gbc.gridx = 1;
        // Spanning three columns lines the email field up with the path field, browse button and
        // download button combined.
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        email = new JTextField("ssl@vendor.example");
        email.setPreferredSize(new Dimension(200, 25));
        add(email, gbc);
    }

    /**
     * Checks the disk on each call, so files added outside the program show up only on the next
     * path edit or finished download.
     */
    private void changeLabelIfInstalled() {
        if (doesWacsExeExist()) {
            label.setText("WACS is installed and ready");
            label.setForeground(new Color(76, 175, 80));
        } else {
            label.setText("WACS not found - please select folder or download");
            label.setForeground(new Color(255, 87, 34));
        }
    }

    /**
     * Asks before overwriting only when wacs.exe is already present; any answer other than Yes,
     * including closing the dialog, cancels the download.
     */
    private void downloadAndUnzip(ActionEvent e) {
        if (doesWacsExeExist()) {
            int doOverride = JOptionPane.showConfirmDialog(frame, "wacs is already installed in the path " + path.getText()
                    + ", if you click yes the installer will override existing files");
            if (doOverride != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The archive is saved under its own name relative to the working directory; the callback
        // unzips it into whatever folder the path field names at that moment, then refreshes the
        // status.
        SwingDialogFileDownloader.download(frame,
                new File(StringUtils.substringAfterLast(wacsURL, "/")), wacsURL, file -> {
                    FileUtils.unZipIt(file, new File(path.getText()));
                    changeLabelIfInstalled();
                });
    }

    private boolean doesWacsExeExist() {
        return wacsExe().exists();
    }

    @Override
    public void loadState(Properties properties) {
        // The stored value is offered first and the field's current default second; the label is
        // refreshed once more after both fields are set.
        path.setText(ObjectChecker.getFirstNotEmptyObj(properties.getProperty(PATH_KEY), path.getText()));
        email.setText(ObjectChecker.getFirstNotEmptyObj(properties.getProperty(EMAIL_KEY), email.getText()));
        changeLabelIfInstalled();
    }

    @Override
    public void saveState(Properties properties) {
        properties.setProperty(PATH_KEY, path.getText());
        properties.setProperty(EMAIL_KEY, email.getText());
    }

    /**
     * Missing wacs.exe or a bad GUI URL returns false before anything is written; only then are
     * the batch file and folder created, and the result reports whether the letsencrypt folder is
     * in place.
     */
    @Override
    public boolean doChecksAndPerformActions() {
        if (!doesWacsExeExist()) {
            System.out.println("The path " + path.getText() + " does not contain wacs.exe");
            return false;
        }
        if (!guiURLIsValid()) return false;
        createRestartApacheBatchFile();
        return createLetsEncryptFolderInApache();
    }

    private boolean guiURLIsValid() {
        if (ObjectChecker.isEmptyOrNull(frame.guiServerUrl())) {
            System.out.println("Please provide GUI Server URL");
            return false;
        }
        if (!frame.guiServerUrl().startsWith("https://")) {
            System.out.println("The GUI URL " + frame.guiServerUrl() + " must start with https://");
            return false;
        }
        String afterProtocol = frame.guiServerUrl().substring("https://".length());
        if (afterProtocol.contains(":")) {
            System.out.println("GUI Server URL " + frame.guiServerUrl() + " contains port, please use a url without port");
            return false;
        }
        return true;
    }

    /**
     * An existing folder counts as success; otherwise mkdirs also creates missing parents, and a
     * false result is printed and returned.
     */
    private boolean createLetsEncryptFolderInApache() {
        File folder = letsEncryptFolder();
        if (folder.exists()) return true;
        boolean mkdirs = folder.mkdirs();
        if (!mkdirs) {
            System.out.println("Could not create folder " + folder.getAbsolutePath());
        }
        return mkdirs;
    }

    /**
     * Placed beside the Tomcat folder: a Tomcat path of C:\srv\tomcat gives C:\srv\letsencrypt.
     */
    public File letsEncryptFolder() {
        return new File(new File(frame.tomcatPath()).getParent(), "letsencrypt");
    }

    /**
     * The file is written when absent, or when its content contains net stop, as one line running
     * the quoted httpd path with -k restart; other existing content is left untouched. An
     * IOException becomes a RuntimeException, which the helper reports as an error at this step.
     */
    private void createRestartApacheBatchFile() {
        try {
            File restartApacheFile = restartApacheFile();
            boolean shouldOverwrite = !restartApacheFile.exists();
            if (restartApacheFile.exists()) {
                var content = Files.readString(restartApacheFile.toPath());
                if (content.contains("net stop")) {
                    shouldOverwrite = true;
                }
            }
            if (shouldOverwrite) {
                Files.writeString(restartApacheFile.toPath(), "\"" + frame.httpdFile().getAbsolutePath() + "\" -k restart \n\r", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolved from the current path text on each call, so it follows edits immediately.
     */
    public File wacsExe() {
        return new File(path.getText(), "wacs.exe");
    }

    public File restartApacheFile() {
        return new File(path.getText(), "restart-apache.bat");
    }

    /**
     * Offers the field text first and the built-in default second, so an emptied field still
     * yields an address.
     */
    public String sslEmail() {
        return ObjectChecker.getFirstNotEmptyObj(email.getText(), "ssl@vendor.example");
    }
}
