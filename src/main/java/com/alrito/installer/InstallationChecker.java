/*
 * Inspects a Tomcat 10 directory and what surrounds it (Windows service settings, JVM arguments,
 * server.xml, war files and the SQL Server database) and gathers the problems it finds as
 * FailedCheck entries, some of which carry a Fixer that repairs them. performCheckAndShowDialog
 * runs checkTomcatInstallation on a SwingWorker. With no problems it hands the empty list straight
 * to the receiver; otherwise it opens a Swing window that lists each check with its own Fix button
 * and a Fix All button. Each fix runs on its own background worker, and a successful fix strikes
 * the item out and removes it from the shared list. That same list reaches the receiver at most
 * once, when the window closes or its last check is fixed. Installation details come from an
 * InstallationInfoProvider, which is built from conf/context.xml and lib/nama.properties when the
 * caller passes none.
 */
package com.alrito.installer;

import com.alrito.common.Pair;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.common.utilities.StringUtils;
import com.alrito.common.utils.DBType;
import com.alrito.upgrader.ProcessesUtil;
import com.alrito.upgrader.UIUtils;
import com.alrito.upgrader.Upgrader;
import com.alrito.upgrader.migrator.Tomcat10Migrator;
import com.alrito.upgrader.migrator.TomcatExeArgsParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static and there are no fields; each dialog's state lives in local variables
 * captured by its lambdas and listeners, so several dialogs do not share anything.
 */
public class InstallationChecker {
    public static final String SERVER = "Server";
    public static final String CONNECTOR = "Connector";
    /**
     * Tomcat Connector attribute that the checks expect to be set to "false" on every Connector in
     * server.xml.
     */
    public static final String BIND_ON_INIT = "bindOnInit";
    /**
     * Resolved against the Tomcat directory with new File(tomcatPath, ...); the server.xml check
     * and both bindOnInit fixers use it.
     */
    public static final String CONF_SERVER_XML = "conf/server.xml";

    /**
     * Repairs one failed check and runs on a SwingWorker thread, so any Swing work inside it must
     * move to the event thread. Returning true marks the item fixed and removes it from the
     * dialog's list. Returning false, or throwing, leaves the item in place and re-enables its
     * button so it can be tried again.
     */
    public interface Fixer {
        boolean fix() throws Exception;
    }

    /**
     * Lets a receiver tell kinds of checks apart. Only the server-address check uses
     * InvalidServerAddress; every factory that takes no CheckType sets NotSpecified.
     */
    public enum CheckType {
        InvalidServerAddress, NotSpecified

    }

    /**
     * fatal and fixer are independent of each other. A fatal check may still carry a fixer, as the
     * memory, java agent and server address checks do, and its row then shows the red cross
     * together with a working Fix button. A null fixer means the user must fix the item by hand.
     */
    public record FailedCheck(String description, Fixer fixer, boolean fatal, CheckType checkType) {

        /**
         * Non-fatal and repairable; the row gets the warning icon and a Fix button.
         */
        public static FailedCheck fixable(String description, Fixer fixer) {
            return new FailedCheck(description, fixer, false, CheckType.NotSpecified);
        }

        /**
         * Fatal and not repairable here; its button reads Critical and stays disabled.
         */
        public static FailedCheck fatal(String description) {
            return new FailedCheck(description, null, true, CheckType.NotSpecified);
        }

        /**
         * Fatal but repairable; the row shows the red cross with an active Fix button.
         */
        public static FailedCheck fatal(String description, Fixer fixer) {
            return new FailedCheck(description, fixer, true, CheckType.NotSpecified);
        }

        /**
         * The only factory that sets a CheckType other than NotSpecified.
         */
        public static FailedCheck fatal(String description, Fixer fixer, CheckType checkType) {
            return new FailedCheck(description, fixer, true, checkType);
        }
    }

    /**
     * Returns at once; the results reach failedChecksReceiver later. When nothing fails, the
     * receiver gets the empty list right away, on the worker thread, and no window is opened. An
     * exception thrown by a check surfaces in done() and never reaches the caller of this method.
     */
    public static void performCheckAndShowDialog(String tomcatPath, InstallationInfoProvider info, Consumer<List<FailedCheck>> failedChecksReceiver) throws Exception {
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                List<FailedCheck> failedChecks = checkTomcatInstallation(tomcatPath, info);
                if (failedChecks.isEmpty()) {
                    // A fresh Pair is enough here, because no window exists that could call
                    // onFixComplete a second time.
                    onFixComplete(failedChecks, failedChecksReceiver, new Pair<>(false, false));
                    return null;
                }
                // showChecksDialog only queues the window onto the event thread, so doInBackground
                // finishes before the window appears.
                showChecksDialog(failedChecks, failedChecksReceiver);
                return null;
            }

            @Override
            protected void done() {
                // A check that throws ends the run; its exception is shown as a single fatal entry,
                // so the receiver is still notified when the dialog ends.
                try {
                    get();
                } catch (Exception e) {
                    // get() wraps the check's exception in an ExecutionException, so getCause()
                    // supplies the original exception for the message text.
                    showChecksDialog(new ArrayList<>(List.of(FailedCheck.fatal("Could not check the installation: " + e.getCause()))), failedChecksReceiver);
                }
            }
        };
        worker.execute();
    }

    /**
     * Builds and shows the checks window on the event thread. failedChecks is the live list:
     * successful fixes remove items from it, and this same instance is what the receiver finally
     * gets, so by then it holds only the checks still open.
     */
    private static void showChecksDialog(List<FailedCheck> failedChecks, Consumer<List<FailedCheck>> failedChecksReceiver) {
        // Per-window flag shared by the window-closing handler, the Close button and the last
        // successful fix. onFixComplete sets its X, so whichever of these fires first notifies the
        // receiver and the others skip.
        Pair<Boolean, Boolean> fixComplete = new Pair<>(false, false);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Installation Checks");
            // DO_NOTHING_ON_CLOSE hands closing to the listener below, which notifies the receiver
            // before hiding and disposing the frame.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    onFixComplete(failedChecks, failedChecksReceiver, fixComplete);
                    frame.setVisible(false);
                    frame.dispose();
                }
            });
            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout(10, 10));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            mainPanel.setBackground(Color.WHITE);
            // Header panel with summary
            JPanel headerPanel = new JPanel(new BorderLayout());
            headerPanel.setBackground(Color.WHITE);
            JLabel titleLabel = new JLabel("System Configuration Issues");
            titleLabel.setFont(new Font("Serif", Font.BOLD, 16));
            titleLabel.setForeground(new Color(51, 51, 51));
            // The two counts overlap, because a fatal check with a fixer counts as both critical
            // and fixable. For example, a single such check produces "Found 1 issue(s): 1
            // critical, 1 fixable".
            int fatalCount = (int) failedChecks.stream().filter(c -> c.fatal).count();
            int fixableCount = (int) failedChecks.stream().filter(c -> c.fixer != null).count();
            JLabel summaryLabel = new JLabel(String.format("Found %d issue(s): %d critical, %d fixable",
                    failedChecks.size(), fatalCount, fixableCount));
            summaryLabel.setFont(new Font("Serif", Font.PLAIN, 11));
            summaryLabel.setForeground(new Color(102, 102, 102));
            headerPanel.add(titleLabel, BorderLayout.NORTH);
            headerPanel.add(summaryLabel, BorderLayout.SOUTH);
            mainPanel.add(headerPanel, BorderLayout.NORTH);
            // Checks panel with scroll
            JPanel checksPanel = new JPanel();
            checksPanel.setLayout(new GridBagLayout());
            checksPanel.setBackground(Color.WHITE);
            JScrollPane scrollPane = new JScrollPane(checksPanel);
            scrollPane.setBorder(BorderFactory.createLineBorder(new Color(230, 230, 230)));
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.getViewport().setBackground(Color.WHITE);
            // Collects the Fix listener of every row that has a fixer, in list order, so that
            // fixAll can replay them.
            List<ActionListener> fixers = new ArrayList<>();
            JButton fixAllButton = new JButton("Fix All Issues");
            GridBagConstraints gbc = new GridBagConstraints();
            // Each row goes into column 0 at its own gridy; gridy is incremented after each add,
            // so the rows stack downward.
            gbc.gridy = 0;
            gbc.insets = new java.awt.Insets(2, 5, 2, 5);
            for (FailedCheck failedCheck : failedChecks) {
                JPanel itemPanel = createCheckItemPanel(failedCheck, fixers, fixAllButton, frame, failedChecks, failedChecksReceiver, fixComplete);
                gbc.gridx = 0;
                gbc.weightx = 1.0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                checksPanel.add(itemPanel, gbc);
                gbc.gridy++;
            }
            // Add filler
            gbc.weighty = 1.0;
            // Together with weighty set above, this makes the glue in the row after the last item
            // take all spare height, so a short list stays at the top instead of spreading out.
            gbc.fill = GridBagConstraints.BOTH;
            checksPanel.add(Box.createVerticalGlue(), gbc);
            mainPanel.add(scrollPane, BorderLayout.CENTER);
            // Button panel
            JPanel buttonsPanel = new JPanel();
            buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            buttonsPanel.setBackground(Color.WHITE);
            buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            fixAllButton.setFont(new Font("Serif", Font.PLAIN, 11));
            fixAllButton.setPreferredSize(new Dimension(110, 28));
            fixAllButton.setFocusPainted(false);
            fixAllButton.setForeground(Color.BLACK);
            // Disabling the button stops a second Fix All while fixes are running. After each
            // successful fix, updateFixAllButton re-enables it if a check with a fixer is still
            // left.
            fixAllButton.addActionListener(e -> {
                fixAllButton.setEnabled(false);
                fixAll(fixers);
            });
            // Enabled exactly when some check has a fixer. This is the same condition as
            // fixableCount > 0, which decides below whether the button is added at all.
            updateFixAllButton(fixAllButton, failedChecks);
            JButton closeButton = new JButton("Close");
            closeButton.setFont(new Font("Serif", Font.PLAIN, 11));
            closeButton.setPreferredSize(new Dimension(90, 28));
            closeButton.setFocusPainted(false);
            closeButton.setForeground(Color.BLACK);
            closeButton.addActionListener(e -> {
                frame.setVisible(false);
                frame.dispose();
                // Here the frame is disposed before the receiver is notified, the reverse of
                // windowClosing; in either order, the flag makes sure only the first of them
                // notifies.
                onFixComplete(failedChecks, failedChecksReceiver, fixComplete);
            });
            if (fixableCount > 0) {
                buttonsPanel.add(fixAllButton);
            }
            buttonsPanel.add(closeButton);
            mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
            frame.setContentPane(mainPanel);
            frame.setMinimumSize(new Dimension(700, 400));
            // The height grows by 50 pixels per check on a 150 base and is capped at 600. For
            // example, 3 checks ask for 300 and the 400 minimum wins, 9 checks ask for exactly
            // 600, and 20 checks are capped at 600 and scroll.
            frame.setPreferredSize(new Dimension(850, Math.min(600, 150 + failedChecks.size() * 50)));
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * Shared colour for the icon and text of a fixed row; each call returns a new Color.
     */
    public static Color green() {
        return new Color(46, 160, 67);
    }

    /**
     * Builds one row, with the icon and description on the left and a status or Fix button on the
     * right. The icon is chosen by fatal first, then by fixer, then falls back to info. The button
     * depends only on whether a fixer exists, so a fatal check with a fixer gets a red cross and a
     * working Fix button. When there is a fixer, its listener is also added to fixers for Fix All.
     */
    private static JPanel createCheckItemPanel(FailedCheck failedCheck, List<ActionListener> fixers, JButton fixAllButton, JFrame frame, List<FailedCheck> failedChecks, Consumer<List<FailedCheck>> failedChecksReceiver, Pair<Boolean, Boolean> fixComplete) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(8, 2));
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(240, 240, 240)),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)));
        // Icon and description
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(5, 0));
        leftPanel.setBackground(Color.WHITE);
        JLabel iconLabel = new JLabel();
        if (failedCheck.fatal) {
            iconLabel.setText("❌");
            iconLabel.setForeground(new Color(220, 53, 69));
        } else if (failedCheck.fixer != null) {
            iconLabel.setText("⚠");
            iconLabel.setForeground(new Color(255, 193, 7));
        } else {
            iconLabel.setText("ℹ");
            iconLabel.setForeground(new Color(108, 117, 125));
        }
        iconLabel.setFont(new Font("Serif", Font.PLAIN, 14));
        // The HTML body with a fixed width makes the JLabel wrap long descriptions instead of
        // widening the window.
        JLabel descLabel = new JLabel("<html><body style='width: 450px'>" + failedCheck.description + "</body></html>");
        descLabel.setFont(new Font("Serif", Font.PLAIN, 12));
        if (failedCheck.fatal) {
            descLabel.setForeground(new Color(220, 53, 69));
        } else if (failedCheck.fixer == null) {
            descLabel.setForeground(new Color(108, 117, 125));
        } else {
            descLabel.setForeground(new Color(51, 51, 51));
        }
        leftPanel.add(iconLabel, BorderLayout.WEST);
        leftPanel.add(descLabel, BorderLayout.CENTER);
        // Fix button
        JButton fixButton = new JButton();
        fixButton.setFont(new Font("Serif", Font.PLAIN, 11));
        fixButton.setFocusPainted(false);
        fixButton.setPreferredSize(new Dimension(90, 24));
        if (failedCheck.fixer != null) {
            fixButton.setText("Fix");
            fixButton.setBackground(new Color(40, 167, 69));
            fixButton.setForeground(Color.BLACK);
            fixButton.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
            fixButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            ActionListener fixer = e -> {
                // This guard lets Fix All replay every listener safely: a row whose button is
                // disabled, because it is fixing or already fixed, does nothing. Fix All passes a
                // null event, and this listener never reads it.
                if (!fixButton.isEnabled()) {
                    return;
                }
                fixButton.setText("Fixing...");
                fixButton.setEnabled(false);
                // The fixer runs on a SwingWorker; the block below runs on the event thread, and
                // only after fix() returned true.
                callFixInBackground(failedCheck, frame, fixButton, () -> {
                    // Removing the item from the shared list drives both the auto-close when the
                    // list empties and what the receiver finally gets. The button is left
                    // disabled, which keeps the guard above from running this fix again.
                    failedChecks.remove(failedCheck);
                    iconLabel.setText("✔");
                    iconLabel.setForeground(green());
                    descLabel.setForeground(green());
                    descLabel.setText("<html><body style='width: 450px'><s>" + failedCheck.description + "</s></body></html>");
                    fixButton.setText("Fixed");
                    fixButton.setBackground(new Color(230, 230, 230));
                    fixButton.setForeground(new Color(108, 117, 125));
                    panel.setBackground(new Color(240, 255, 240));
                    leftPanel.setBackground(new Color(240, 255, 240));
                    frame.revalidate();
                    frame.repaint();
                    // The last open check was fixed, so the window closes and notifies the
                    // receiver. Only rows with a fixer can ever be removed, so a dialog that holds
                    // a check without a fixer never closes by itself.
                    if (failedChecks.isEmpty()) {
                        frame.setVisible(false);
                        frame.dispose();
                        onFixComplete(failedChecks, failedChecksReceiver, fixComplete);
                    }
                    // The Fix All button follows whether any fixable check is left.
                    updateFixAllButton(fixAllButton, failedChecks);
                });
            };
            fixers.add(fixer);
            fixButton.addActionListener(fixer);
        } else {
            if (failedCheck.fatal) {
                fixButton.setText("Critical");
                fixButton.setBackground(new Color(220, 53, 69));
                fixButton.setForeground(Color.BLACK);
            } else {
                fixButton.setText("Manual Fix");
                fixButton.setBackground(new Color(230, 230, 230));
                fixButton.setForeground(new Color(108, 117, 125));
            }
            // These buttons only show status; rows without a fixer register no listener and are
            // not part of Fix All.
            fixButton.setEnabled(false);
            fixButton.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
        }
        panel.add(leftPanel, BorderLayout.CENTER);
        panel.add(fixButton, BorderLayout.EAST);
        return panel;
    }

    /**
     * Runs the check's fixer on a SwingWorker thread and moves every UI change back to the event
     * thread with invokeLater. A false result shows Fix Failed; an exception shows Error plus a
     * message dialog. Both cases re-enable the button, so the row's listener will run again on the
     * next click or Fix All. afterFix is queued only when fix() returned true.
     */
    private static void callFixInBackground(FailedCheck failedCheck, JFrame frame, JButton applyButton, Runnable afterFix) {
        SwingWorker<Boolean, Boolean> worker = new SwingWorker<Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground() {
                try {
                    System.out.println("Trying to fix " + failedCheck.description);
                    if (!failedCheck.fixer.fix()) {
                        SwingUtilities.invokeLater(() -> {
                            applyButton.setText("Fix Failed");
                            applyButton.setBackground(new Color(220, 53, 69));
                            applyButton.setEnabled(true);
                        });
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SwingUtilities.invokeLater(() -> {
                        applyButton.setText("Error");
                        applyButton.setBackground(new Color(220, 53, 69));
                        applyButton.setEnabled(true);
                        JOptionPane.showMessageDialog(frame,
                                "Failed to fix: " + ex.getMessage(),
                                "Fix Error", JOptionPane.ERROR_MESSAGE);
                    });
                    return false;
                }
                System.out.println(failedCheck.description + " was fixed");
                SwingUtilities.invokeLater(afterFix);
                return true;
            }
        };
        worker.execute();
    }

    /**
     * Enabled while any remaining check has a fixer. It is called once when the window is built
     * and again after each successful fix.
     */
    private static void updateFixAllButton(JButton fixAll, List<FailedCheck> failedChecks) {
        fixAll.setEnabled(failedChecks.stream().anyMatch(c -> c.fixer != null));
    }

    /**
     * Invokes each row's Fix listener in list order. Rows that are already fixing or fixed skip
     * themselves through their isEnabled guard. Every other row starts its own SwingWorker, so
     * several fixers, including ones that write the same server.xml, may run at the same time.
     */
    private static void fixAll(List<ActionListener> fixers) {
        for (ActionListener fixer : fixers) {
            fixer.actionPerformed(null);
        }
    }

    /**
     * Notifies the receiver at most once per flag: the first caller sets X and later callers skip.
     * With a null receiver, nothing is recorded and nothing is sent.
     */
    private static void onFixComplete(List<FailedCheck> failedChecks, Consumer<List<FailedCheck>> failedChecksReceiver, Pair<Boolean, Boolean> fixComplete) {
        if (!fixComplete.getX() && failedChecksReceiver != null) {
            fixComplete.setX(true);
            fixComplete.setY(true);
            failedChecksReceiver.accept(failedChecks);
        }
    }

    /**
     * Runs the checks in a fixed order, appending to one list. A missing Tomcat directory returns
     * a single fatal entry without running the rest. When info is null, the provider is built from
     * the installation's own files. A check that throws, such as the service query, the
     * version.bat run or argument parsing, aborts the whole run. SQLExceptions and any server.xml
     * problem are instead caught and turned into fatal entries.
     */
    public static List<FailedCheck> checkTomcatInstallation(String tomcat10Path, InstallationInfoProvider info) throws Exception {
        List<FailedCheck> failedChecks = new ArrayList<>();
        if (!new File(tomcat10Path).exists()) {
            failedChecks.add(FailedCheck.fatal("Can not find tomcat 10 path: " + tomcat10Path));
            return failedChecks;
        }
        if (info == null) {
            info = createInfoFromPath(tomcat10Path);
        }
        System.out.println("checkJdbcConnectionAndSqlServerEdition");
        checkJdbcConnectionAndSqlServerEdition(failedChecks, info);
        System.out.println("checkServiceStartupTypeAndUser");
        checkServiceStartupTypeAndUser(failedChecks, info);
        System.out.println("checkIndexHTMLRedirectExists");
        checkIndexHTMLRedirectExists(failedChecks, tomcat10Path);
        System.out.println("fetchAndParseArguments");
        // The parsed service arguments are read once and shared by the version, memory, JVM, java
        // agent and option checks below.
        var tomcatArgs = TomcatExeArgsParser.fetchAndParse(tomcat10Path);
        System.out.println("checkTomcatVersion");
        checkTomcatVersion(failedChecks, tomcatArgs, tomcat10Path);
        System.out.println("checkMemory");
        checkMemory(failedChecks, tomcat10Path, tomcatArgs, info);
        System.out.println("checkJavaVersion");
        checkJavaVersion(failedChecks, tomcatArgs);
        System.out.println("checkJavaAgent");
        checkJavaAgent(failedChecks, tomcatArgs, tomcat10Path);
        System.out.println("checkJavaOptions");
        checkJavaOptions(failedChecks, tomcatArgs, tomcat10Path);
        System.out.println("checkSystemNotInstalled");
        checkSystemNotInstalled(failedChecks, tomcat10Path);
        System.out.println("checkBinOnInitAndServerAddress");
        // checkPorts is true here, so each port's listening process is compared with this Tomcat
        // directory.
        checkBinOnInitAndServerAddress(failedChecks, tomcat10Path, info, true);
        System.out.println("checkWarSizesIfFound");
        checkWarSizesIfFound(failedChecks, tomcat10Path, info);
        System.out.println("Found " + failedChecks.size() + " failed checks, showing them now");
        return failedChecks;
    }

    /**
     * 104857600 bytes is 100 × 1024 × 1024, the 100 MB named in the messages. A missing war
     * passes; only a war that exists and is smaller than this is reported, and each war is
     * reported separately.
     */
    private static void checkWarSizesIfFound(List<FailedCheck> failedChecks, String tomcat10Path, InstallationInfoProvider info) {
        File erp = new File(tomcat10Path, "webapps/erp.war");
        if (erp.exists() && erp.length() < 104857600L) {
            failedChecks.add(FailedCheck.fatal("erp.war file size is less than 100 MB. It might be corrupted, please upgrade release"));
        }
        File basicServices = new File(tomcat10Path, "webapps/basic-services.war");
        if (basicServices.exists() && basicServices.length() < 104857600L) {
            failedChecks.add(FailedCheck.fatal("basic-services.war file size is less than 100 MB. It might be corrupted, please upgrade release"));
        }
    }

    /**
     * Reported only when ROOT/index.html is absent; an existing file is never inspected or
     * overwritten. The fixer writes a page that sends the browser to /erp both by meta refresh and
     * by script. Files.writeString does not create the ROOT folder, so if that folder is missing
     * the fixer throws and the row shows Error.
     */
    private static void checkIndexHTMLRedirectExists(List<FailedCheck> failedChecks, String tomcat10Path) {
        File indexHtml = new File(tomcat10Path, "webapps/ROOT/index.html");
        if (!indexHtml.exists()) {
            failedChecks.add(FailedCheck.fixable("index.html for redirection does not exist (allows opening the system without /erp at the end)", () -> {
                Files.writeString(indexHtml.toPath(), """
                        <!DOCTYPE HTML>
                        <html lang="en-US">
                            <head>
                                <meta charset="UTF-8">
                                <meta http-equiv="refresh" content="0; url=/erp">
                                <script type="text/javascript">
                                    window.location.href = "/erp"
                                </script>
                                <title>Example ERP Page Redirection</title>
                            </head>
                            <body>
                              If you are not redirected automatically, follow this <a href='/erp'>link to Example ERP</a>.
                            </body>
                        </html>""",
                        StandardCharsets.UTF_8);
                return true;
            }));
        }
    }

    /**
     * Reads conf/server.xml and checks each Connector for bindOnInit, for its port appearing in
     * the server address, and for a foreign listener on that port; it then checks each Server's
     * shutdown port. With checkPorts false, or when listing the ports fails, the port list stays
     * empty and the listener test reports nothing. Any exception while loading or walking the file
     * ends the walk and adds one fatal load entry, keeping the entries already added. Such
     * exceptions include a Connector without a port attribute and a non-numeric port.
     */
    public static void checkBinOnInitAndServerAddress(List<FailedCheck> failedChecks, String tomcat10Path, InstallationInfoProvider info, boolean checkPorts) {
        List<PortListenerFinder.ProcessPortInfo> portsInfo = List.of();
        try {
            if (checkPorts) {
                portsInfo = new PortListenerFinder().getListeningProcesses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Document doc = Upgrader.loadXmlFile(new File(tomcat10Path, CONF_SERVER_XML));
            NodeList connectors = doc.getElementsByTagName(CONNECTOR);
            boolean bindOnInitAbsenceReported = false;
            for (int i = 0; i < connectors.getLength(); i++) {
                Node item = connectors.item(i);
                // This check fires when the attribute is absent, once for all such Connectors: its
                // fixer inserts bindOnInit="false" into every '<Connector port=' occurrence by text
                // replacement, so the file's layout and comments survive.
                if (item.getAttributes().getNamedItem(BIND_ON_INIT) == null) {
                    if (!bindOnInitAbsenceReported) {
                        failedChecks.add(FailedCheck.fixable("bindOnInit is enabled, this helps minimize system startup time if you have many users logged-in",
                                createBindOnInitFixerUsingStringReplacementToKeepFormatting(tomcat10Path)));
                    }
                    bindOnInitAbsenceReported = true;
                } else {
                    // An explicit value other than "false" adds one entry per Connector, each with
                    // the DOM fixer. That fixer rewrites every Connector, so once the first such
                    // entry is fixed, the others only save the same result again.
                    if (ObjectChecker.areNotEqual(item.getAttributes().getNamedItem(BIND_ON_INIT).getNodeValue(), "false")) {
                        failedChecks.add(FailedCheck.fixable("bindOnInit is set to true, Please set it to false, this helps minimize system startup time if you have many users logged-in",
                                createBindOnInitFixerUsingXmlParser(tomcat10Path)));
                    }
                }
                String port = item.getAttributes().getNamedItem("port").getNodeValue();
                String serverAddress = ObjectChecker.getFirstNotEmptyObj(info.serverAddress(), "http://localhost:8080");
                if (!serverAddress.contains(":" + port)) {
                    failedChecks.add(FailedCheck.fatal("Server address (" + info.serverAddress() + ") does not contain tomcat port " + port + ", please configure it correctly or press on Fix",
                            () -> info.updateServerAddress("http://localhost:" + port + "/"),
                            CheckType.InvalidServerAddress));
                }
                ensurePortNotUsedOrTomcatUsesIt(port, portsInfo, tomcat10Path, failedChecks);
            }
            // Server elements carry Tomcat's shutdown port. A Server without a port attribute is
            // skipped, an empty value or -1 is fatal, and any other value goes through the same
            // listener test as the Connectors.
            NodeList servers = doc.getElementsByTagName(SERVER);
            for (int i = 0; i < servers.getLength(); i++) {
                Node item = servers.item(i);
                Node port = item.getAttributes().getNamedItem("port");
                if (port != null) {
                    String shutdownPort = port.getNodeValue();
                    if (ObjectChecker.isEmptyOrNull(shutdownPort)) {
                        failedChecks.add(FailedCheck.fatal("The server does not have a shutdown port defined"));
                    } else {
                        if (shutdownPort.equals("-1")) {
                            failedChecks.add(FailedCheck.fatal("The server does not have a shutdown port defined (-1)"));
                        } else {
                            ensurePortNotUsedOrTomcatUsesIt(shutdownPort, portsInfo, tomcat10Path, failedChecks);
                        }
                    }
                }
            }

        } catch (Exception e) {
            failedChecks.add(FailedCheck.fatal("Could not load " + CONF_SERVER_XML + " file"));
        }
    }

    /**
     * Reports a port only when a listening process was found on it and that process's executable
     * lies outside the Tomcat directory, so Tomcat itself holding the port is accepted. Only the
     * first listener found on the port is examined. Path.startsWith compares whole name elements,
     * so C:\tomcat10-old\bin\x.exe does not count as inside C:\tomcat10.
     */
    private static void ensurePortNotUsedOrTomcatUsesIt(String portStr, List<PortListenerFinder.ProcessPortInfo> portsInfo, String tomcat10Path, List<FailedCheck> failedChecks) {
        int port = Integer.parseInt(portStr);
        var process = portsInfo.stream().filter(i -> i.port() == port).findFirst().orElse(null);
        if (process == null) {
            return;
        }
        Path processPath = Paths.get(process.processPath()).toAbsolutePath().normalize();
        Path tomcat = Paths.get(tomcat10Path).toAbsolutePath().normalize();
        if (!processPath.startsWith(tomcat)) {
            failedChecks.add(FailedCheck.fatal("There is a process " + process.processName() + " (" + process.processPath() + ") outside of tomcat folder using the port " + portStr));
        }
    }

    /**
     * Text-level fixer for Connectors that lack bindOnInit. The search text is the text block's
     * content, <Connector port=. Every exact occurrence gets bindOnInit="false" inserted,
     * including occurrences inside XML comments. A Connector written with other spacing or another
     * first attribute is not matched. If no occurrence exists at all, the fixer writes nothing and
     * returns false.
     */
    private static Fixer createBindOnInitFixerUsingStringReplacementToKeepFormatting(String tomcat10Path) {
        return () -> {
            File file = new File(tomcat10Path, CONF_SERVER_XML);
            String xml = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            var toReplace = """
                    <Connector port=""";
            if (xml.contains(toReplace)) {
                xml = xml.replace(toReplace, """
                        <Connector bindOnInit="false" port=""");
                Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
                return true;
            } else {
                System.out.println("*****Could not find " + toReplace + " in context.xml " + xml);
            }
            return false;
        };
    }

    private static Fixer createBindOnInitFixerUsingXmlParser(String tomcat10Path) {
        return () -> {
            File file = new File(tomcat10Path, CONF_SERVER_XML);
            // Sets bindOnInit="false" on every Connector and writes server.xml back; false when the
            // file could not be read or written.
            try {
                Document doc = Upgrader.loadXmlFile(file);
                NodeList connectors = doc.getElementsByTagName(CONNECTOR);
                for (int i = 0; i < connectors.getLength(); i++) {
                    ((Element) connectors.item(i)).setAttribute(BIND_ON_INIT, "false");
                }
                // The default Transformer serializes the whole DOM back over the file, so the
                // result's layout follows the Transformer's output rather than the original text.
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        };
    }

    /**
     * Either of these lib files marks an existing installation, which is fatal. When info was
     * null, createInfoFromPath has already tried to read lib/nama.properties, so an installation
     * that supplies that file is reported here.
     */
    private static void checkSystemNotInstalled(List<FailedCheck> failedChecks, String tomcat10Path) {
        if (new File(tomcat10Path, "lib/nama.properties").exists() || new File(tomcat10Path, "lib/nc.jar").exists()) {
            failedChecks.add(FailedCheck.fatal("System is already installed, can not install again"));
        }
    }

    private static void checkTomcatVersion(List<FailedCheck> failedChecks, TomcatExeArgsParser args, String tomcat10Path) throws IOException, InterruptedException {
        String jvm = args.getJvm();
        if (ObjectChecker.isEmptyOrNull(jvm)) {
            failedChecks.add(FailedCheck.fatal("Java Virtual Machine Path Is empty (did you click on use default?). You must specify a valid JVM Path"));
            return;
        }
        File file = new File(jvm);
        if (!file.exists() || !file.getParentFile().exists() || !file.getParentFile().getParentFile().exists()) {
            failedChecks.add(FailedCheck.fatal("Java Virtual Machine Path (" + file.getAbsolutePath() + ") does not exist or is not a valid jvm path"));
            return;
        }
        var JAVA_HOME = file.getParentFile().getParentFile().getParentFile().getAbsolutePath();
        System.out.println("JAVA_HOME for version.bat will be " + JAVA_HOME);
        var output = ProcessesUtil.runProcessAndGetOutput(new File(tomcat10Path), pb -> pb.environment().put("JAVA_HOME", JAVA_HOME), new File(tomcat10Path, "bin/version.bat").getAbsolutePath());
        String version = output.stream().map(String::trim).filter(l -> l.startsWith("Server number")).map(l -> StringUtils.substringAfter(l, ":").trim()).findFirst().orElse("");
        var major = ObjectChecker.tryParseInt(StringUtils.substringBefore(version, "."));
        if (major == null) {
            output.forEach(System.out::println);
        }
        if (major == null || major < 10) {
            failedChecks.add(FailedCheck.fatal("Tomcat version must be 10 or later, the selected tomcat version is " + version));
        }
    }

    /**
     * Runs java.exe -version from the directory two levels above the JVM file, which is bin for
     * X/bin/server/jvm.dll. It takes the quoted text of the first output line, so java version
     * "21.0.2" gives 21.0.2 and major 21, which passes. A major version below 21, or one that
     * cannot be parsed, is fatal.
     */
    private static void checkJavaVersion(List<FailedCheck> failedChecks, TomcatExeArgsParser tomcatArgs) throws IOException, InterruptedException {
        String jvmPath = tomcatArgs.getJvm();
        if (ObjectChecker.isEmptyOrNull(jvmPath)) {
            failedChecks.add(FailedCheck.fatal("JVM not specified in tomcat (please note that Use Default is not supported anymore)"));
        } else {
            File jvm = new File(jvmPath);
            File bin = jvm.getParentFile().getParentFile();
            String version = ProcessesUtil.runProcessAndGetOutput(new File(bin, "java.exe").getAbsolutePath(), "-version").getFirst().trim();
            version = StringUtils.getInnerString(version, "\"", "\"");
            var major = ObjectChecker.tryParseInt(StringUtils.substringBefore(version, "."));
            if (major == null || major < 21) {
                failedChecks.add(FailedCheck.fatal("Selected java (" + jvmPath + ") version is " + version + " it must be java 21 or newer"));
            }
        }
    }

    /**
     * Only tests whether "-javaagent" appears anywhere in the Java 9 options string. The fixer
     * first obtains the instrument jar through Tomcat10Migrator, then adds it as an agent; an exit
     * code of 0 counts as fixed.
     */
    private static void checkJavaAgent(List<FailedCheck> failedChecks, TomcatExeArgsParser tomcatArgs, String tomcatPath) {
        String jvmOptions9 = tomcatArgs.getJvmOptions9();
        if (!jvmOptions9.contains("-javaagent")) {
            failedChecks.add(FailedCheck.fatal("Instrumentation jar (javaagent) is not added tom Tomcat Java9 Options", () -> {
                        var instrumentJar = Tomcat10Migrator.downloadSpringInstrumentIfNeeded(new File(tomcatPath));
                        return Tomcat10Migrator.addJavaAgentToTomcat(tomcatPath, instrumentJar) == 0;
                    }
            ));
        }
    }

    /**
     * Two independent substring tests on the JVM options, each with its own fixer that counts exit
     * code 0 as success. For example, options containing -Duser.language=fr pass the second test
     * whatever the language is.
     */
    private static void checkJavaOptions(List<FailedCheck> failedChecks, TomcatExeArgsParser tomcatArgs, String tomcatPath) {
        String jvmOptions = tomcatArgs.getJvmOptions();
        if (!jvmOptions.contains("-XX:-OmitStackTraceInFastThrow")) {
            failedChecks.add(FailedCheck.fixable("-XX:-OmitStackTraceInFastThrow is not enabled, this helps developers easily find NPE stack traces in logs.", () -> Tomcat10Migrator.addXXOmitStackTraceInFastThrow(tomcatPath) == 0));
        }
        if (!jvmOptions.contains("-Duser.language")) {
            failedChecks.add(FailedCheck.fixable("user.language not specified in JVM args, it makes a problem for dates format",
                    () -> Tomcat10Migrator.addUserLanguageUS(tomcatPath) == 0));
        }
    }

    /**
     * Passes only above 10000 MB, so exactly 10000 is still reported. The fixer asks the provider
     * for a value and uses 20000 when the answer is blank. It gives up without changing anything
     * when the value is not an integer.
     */
    private static void checkMemory(List<FailedCheck> failedChecks, String tomcatPath, TomcatExeArgsParser tomcatArgs, InstallationInfoProvider info) {
        int maxMemory = tomcatArgs.getMaxMemoryInMB();
        if (maxMemory > 10000) {
            return;
        }
        failedChecks.add(FailedCheck.fatal("Max Memory is " + maxMemory + " MB, Click Fix to set memory (at least 10000)",
                () -> {
                    String selectedMaxMemory = info.promptForMaxMemory();
                    if (ObjectChecker.isEmptyOrNull(selectedMaxMemory)) {
                        selectedMaxMemory = "20000";
                    }
                    if (ObjectChecker.tryParseInt(selectedMaxMemory) != null) {
                        return updateMaxMemory(tomcatPath, selectedMaxMemory) == 0;
                    }
                    return false;
                }));
    }

    /**
     * Updates the installed Tomcat service through its executable: in Commons Daemon procrun, //US
     * updates the service's parameters and --JvmMx sets the maximum heap in MB. The tool's exit
     * code is returned, and callers treat 0 as success.
     */
    public static int updateMaxMemory(String tomcatPath, String selectedMaxMemory) throws IOException, InterruptedException {
        return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US", "--JvmMx", selectedMaxMemory);
    }

    /**
     * Queries the service configuration once with the Windows sc qc command, and both checks parse
     * the same output lines.
     */
    private static void checkServiceStartupTypeAndUser(List<FailedCheck> failedChecks, InstallationInfoProvider info) throws IOException, InterruptedException {
        String tomcatServiceName = info.tomcatServiceName();
        List<String> output = ProcessesUtil.runProcessAndGetOutput("sc", "qc", tomcatServiceName);
        checkStartupType(failedChecks, output, tomcatServiceName);
        checkLogOnAs(failedChecks, output, tomcatServiceName);
    }

    /**
     * Looks for the SERVICE_START_NAME line, for example "SERVICE_START_NAME : LocalSystem". Any
     * account text that does not contain LocalSystem is reported, and the fixer switches the
     * service account with sc config.
     */
    private static void checkLogOnAs(List<FailedCheck> failedChecks, List<String> output, String tomcatServiceName) {
        String serviceStartNameLine = output.stream().filter(line -> line.trim().startsWith("SERVICE_START_NAME")).findFirst().orElse(null);
        String serviceStartName = StringUtils.substringAfter(serviceStartNameLine, ":").trim();
        if (!serviceStartName.contains("LocalSystem")) {
            failedChecks.add(FailedCheck.fixable("Log on as  for service " + tomcatServiceName + " is not Local System. This is important if you want to install updates from utils.html",
                    () -> ProcessesUtil.runProcessToConsole("sc", "config", tomcatServiceName, "obj=LocalSystem") == 0));
        }
    }

    /**
     * Passes when the START_TYPE text contains "delayed" in any case, as in "START_TYPE : 2
     * AUTO_START (DELAYED)". Plain automatic or manual start is reported, and the fixer sets
     * start=delayed-auto with sc config.
     */
    private static void checkStartupType(List<FailedCheck> failedChecks, List<String> output, String tomcatServiceName) {
        String startTypeLine = output.stream().filter(line -> line.trim().startsWith("START_TYPE")).findFirst().orElse(null);
        String startType = StringUtils.substringAfter(startTypeLine, ":").trim();
        if (!startType.toLowerCase().contains("delayed")) {
            failedChecks.add(FailedCheck.fixable("Startup type for service " + tomcatServiceName + " is not Automatic (Delayed Start)",
                    () -> ProcessesUtil.runProcessToConsole("sc", "config", tomcatServiceName, "start=delayed-auto") == 0));
        }
    }

    /**
     * Opens one connection from the provider's URL and credentials and runs both queries before
     * either result is examined. Any SQLException, whether from connecting or from a query,
     * becomes a single fatal "Could not connect" entry, and in that case neither the version nor
     * the isolation level is reported.
     */
    private static void checkJdbcConnectionAndSqlServerEdition(List<FailedCheck> failedChecks, InstallationInfoProvider info) {
        try (Connection connection = DriverManager.getConnection(info.dbConnectionString(), info.databaseUserName(), info.databasePassword())) {
            String versionQuery = "SELECT SERVERPROPERTY('productversion') v, SERVERPROPERTY('edition')  e";
            try (
                    PreparedStatement versionStatement = connection.prepareStatement(versionQuery);
                    ResultSet versionResultSet = versionStatement.executeQuery()
            ) {
                // Maps the session's isolation code to a name. Code 2 is split by the database's
                // is_read_committed_snapshot_on flag, so the wanted READ COMMITTED SNAPSHOT
                // appears only when the current database has that option on. The CROSS JOIN is
                // filtered to the current session and the current database, which yields one row.
                String isolationLevelQuery = """
                        SELECT CASE
                                  WHEN transaction_isolation_level = 1
                                     THEN 'READ UNCOMMITTED'
                                  WHEN transaction_isolation_level = 2
                                       AND is_read_committed_snapshot_on = 1
                                     THEN 'READ COMMITTED SNAPSHOT'
                                  WHEN transaction_isolation_level = 2
                                       AND is_read_committed_snapshot_on = 0 THEN 'READ COMMITTED'
                                  WHEN transaction_isolation_level = 3
                                     THEN 'REPEATABLE READ'
                                  WHEN transaction_isolation_level = 4
                                     THEN 'SERIALIZABLE'
                                  WHEN transaction_isolation_level = 5
                                     THEN 'SNAPSHOT'
                                  ELSE NULL
                               END AS TRANSACTION_ISOLATION_LEVEL
                        FROM   sys.dm_exec_sessions AS s
                               CROSS JOIN sys.databases AS d
                        WHERE  session_id = @@SPID
                          AND  d.database_id = DB_ID();""";
                try (
                        PreparedStatement isolationLevelStatement = connection.prepareStatement(isolationLevelQuery);
                        ResultSet isolationLevelResultSet = isolationLevelStatement.executeQuery()
                ) {
                    checkDatabaseVersion(failedChecks, versionResultSet, info);
                    checkForIsolationLevel(failedChecks, info, isolationLevelResultSet);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            failedChecks.add(FailedCheck.fatal("Could not connect to database, reason: " + e.getMessage()));
        }
    }

    /**
     * A null level, meaning a code outside 1 to 5, also differs from the wanted value and is
     * reported. The fixer does not touch the database: it puts the database name into a script and
     * shows it for the user to run. The script kills the database's sessions first because these
     * ALTER DATABASE options need exclusive access. The fixer returns true, so the row is marked
     * fixed once the copy dialog is closed.
     */
    private static void checkForIsolationLevel(List<FailedCheck> failedChecks, InstallationInfoProvider info, ResultSet isolationLevelResultSet) throws SQLException {
        if (!isolationLevelResultSet.next()) {
            failedChecks.add(FailedCheck.fatal("Could not check for sql server version, empty result set"));
        } else {
            var level = isolationLevelResultSet.getString(1);
            if (ObjectChecker.areNotEqual(level, "READ COMMITTED SNAPSHOT")) {
                failedChecks.add(FailedCheck.fixable("Transaction Isolation Level is " + level + ", it needs to be READ COMMITED SNAPSHOT", () -> {
                    var query = """
                            USE [master];
                            DECLARE @kill varchar(8000) = '';
                            SELECT @kill = @kill + 'kill ' + CONVERT(varchar(5), session_id) + ';'
                            FROM sys.dm_exec_sessions
                            WHERE database_id  = db_id('DB_NAME')
                            EXEC(@kill);
                            ALTER DATABASE DB_NAME SET READ_COMMITTED_SNAPSHOT ON;
                            ALTER DATABASE DB_NAME SET ALLOW_SNAPSHOT_ISOLATION ON;
                            ALTER DATABASE DB_NAME SET MEMORY_OPTIMIZED_ELEVATE_TO_SNAPSHOT ON;
                            """.replace("DB_NAME", info.databaseName());
                    SwingUtilities.invokeAndWait(() -> showCopyTextDialog("Please run the following query inside sql server management studio", query));
                    return true;
                }));
            }
        }
    }

    /**
     * productversion has the form "13.0.x.y", and the text before the first dot, 13, is the major
     * version. A version below 13, or one that cannot be parsed, is fatal only when the provider
     * asks for validation. An Express edition is fatal in every case.
     */
    private static void checkDatabaseVersion(List<FailedCheck> failedChecks, ResultSet versionResultSet, InstallationInfoProvider info) throws SQLException {
        if (!versionResultSet.next()) {
            failedChecks.add(FailedCheck.fatal("Could not check for sql server version, empty result set"));
        } else {
            var versionStr = versionResultSet.getString(1);
            var majorVersion = ObjectChecker.tryParseInt(StringUtils.substringBefore(versionStr, "."));
            boolean invalidMajorVersion = majorVersion == null || majorVersion < 13;
            if (invalidMajorVersion && info.shouldValidateDBVersion()) {
                failedChecks.add(FailedCheck.fatal("SQL Server version is " + versionStr + ", it should be at least 13 (SQL Server 2016)  "));
            }

            String edition = versionResultSet.getString(2);
            if (edition.toLowerCase().contains("express")) {
                failedChecks.add(FailedCheck.fatal("SQL Server Edition is " + edition + ", ERP System can not use express edition, please use developer or enterprise edition  "));
            }

        }
    }

    private static void showCopyTextDialog(String title, String content) {
        // The dialog is modal with no owner, so this call blocks its caller until the dialog is
        // closed. A fixer calls it on the event thread and waits, so its background worker stays
        // blocked until then.
        JDialog dialog = new JDialog((Frame) null, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        mainPanel.setBackground(Color.WHITE);
        JLabel instructionLabel = new JLabel(title);
        instructionLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));
        mainPanel.add(instructionLabel, BorderLayout.NORTH);
        JTextArea textArea = new JTextArea(content);
        textArea.setFont(new Font("Consolas", Font.PLAIN, 12));
        textArea.setEditable(false);
        textArea.setBackground(new Color(248, 248, 248));
        textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));
        scrollPane.setPreferredSize(new Dimension(500, 200));
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonPanel.setBackground(Color.WHITE);
        JButton copyButton = new JButton("Copy to Clipboard");
        copyButton.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        copyButton.setFocusPainted(false);
        copyButton.addActionListener(e -> {
            // Copies the text area's content, which is the content passed in, because the area is
            // read-only.
            StringSelection selection = new StringSelection(textArea.getText());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);

            // Visual feedback
            copyButton.setText("Copied!");
            // A one-shot Swing Timer restores the label after 2000 ms; it fires on the event
            // thread, so calling setText there is correct.
            Timer timer = new Timer(2000, evt -> copyButton.setText("Copy to Clipboard"));
            timer.setRepeats(false);
            timer.start();
        });
        JButton closeButton = new JButton("Close");
        closeButton.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        closeButton.setFocusPainted(false);
        closeButton.addActionListener(e -> dialog.dispose());
        buttonPanel.add(copyButton);
        buttonPanel.add(closeButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        dialog.setContentPane(mainPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * Connection details parsed from the jdbc/nama Resource in conf/context.xml; every field is an
     * empty string when no such Resource exists.
     */
    private record DBInfo(String dbServer, String dbPort, String dbUser, String dbPassword, String dbName,
                          String connectionURL) {
    }


    /**
     * Builds a provider from the installation's own files when the caller supplied none. Database
     * values come from context.xml through calcDBInfo, and the rest come from lib/nama.properties.
     * If that properties file cannot be read, the error is printed and every property lookup
     * returns its default or null.
     */
    public static InstallationInfoProvider createInfoFromPath(String tomcat10Path) throws ParserConfigurationException, IOException, SAXException {
        DBInfo info = calcDBInfo(tomcat10Path);
        Properties properties = new Properties();
        try (var in = new FileInputStream(new File(tomcat10Path, "lib/nama.properties"))) {
            properties.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new InstallationInfoProvider() {
            @Override
            public String pwd() {
                return "";
            }

            @Override
            public String dataBaseType() {
                // Falls back to SQLSERVER, the dialect that the queries in this class are written
                // for.
                return properties.getProperty("dbtype", DBType.SQLSERVER.name());
            }

            @Override
            public String dataBaseServer() {
                return info.dbServer;
            }

            @Override
            public String databasePort() {
                return info.dbPort;
            }

            @Override
            public String databaseName() {
                return info.dbName;
            }

            @Override
            public String databaseUserName() {
                return info.dbUser;
            }

            @Override
            public String erpWarsPath() {
                return "";
            }

            @Override
            public String tomcatPath() {
                return tomcat10Path;
            }

            @Override
            public String databasePassword() {
                return info.dbPassword;
            }

            @Override
            public void ok() {
            }

            @Override
            public void error(String string) {
                UIUtils.msg(string);
            }

            @Override
            public void info(String msg) {
                UIUtils.msg(msg);
            }

            @Override
            public String serverAddress() {
                // The default uses port 8080, so without this property the server-address check
                // passes only for Connectors whose port text appears in ":8080".
                return properties.getProperty("server", "http://localhost:8080/");
            }

            @Override
            public String guiServerURL() {
                return properties.getProperty("guiserver");
            }

            @Override
            public boolean shouldStartUpgrader() {
                return false;
            }

            @Override
            public String subRelease() {
                return properties.getProperty("sub-release", "");
            }

            @Override
            public String dbConnectionString() {
                return info.connectionURL;
            }

            @Override
            public boolean shouldValidateDBVersion() {
                // Whether the SQL Server version floor applies is decided from the accept-any-sql
                // property by ObjectChecker.isFalse_OrNull.
                return ObjectChecker.isFalse_OrNull(properties.getProperty("accept-any-sql"));
            }
        };
    }

    /**
     * Returns details of the first Resource named jdbc/nama. The server is the URL text between
     * "//" and ":", and the database is the text between ";database=" and the next ";". The port
     * is the text between the server plus ":" and the next ";", so the port lookup depends on the
     * server having been found first. A Resource that lacks a name, url, username or password
     * attribute throws.
     */
    private static DBInfo calcDBInfo(String tomcat10Path) throws ParserConfigurationException, SAXException, IOException {
        Document doc = Upgrader.loadXmlFile(new File(tomcat10Path, "conf/context.xml"));
        NodeList resources = doc.getElementsByTagName("Resource");
        for (int i = 0; i < resources.getLength(); i++) {
            Node item = resources.item(i);
            if ("jdbc/nama".equals(item.getAttributes().getNamedItem("name").getNodeValue())) {
                String url = item.getAttributes().getNamedItem("url").getNodeValue();
                String dbServer = StringUtils.substringBetween(url, "//", ":");
                String dbName = StringUtils.substringBetween(url, ";database=", ";");
                String dbPort = StringUtils.substringBetween(url, dbServer + ":", ";");
                String dbUser = item.getAttributes().getNamedItem("username").getNodeValue();
                String dbPassword = item.getAttributes().getNamedItem("password").getNodeValue();
                return new DBInfo(dbServer, dbPort, dbUser, dbPassword, dbName, url);
            }
        }
        // With no matching Resource, the fields are empty strings rather than null, so in this
        // case the provider's database getters return empty strings.
        return new DBInfo("", "", "", "", "", "");
    }
}
