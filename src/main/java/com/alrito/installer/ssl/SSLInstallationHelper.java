/*
 * Builds and shows a window that walks through SSL certificate setup for the configured GUI server
 * URL, using a fixed, ordered list of SSLInstallationStep objects. The constructor validates the
 * installation info, lays out each step that is a JPanel, and fills every step's fields from the
 * shared installer properties. Pressing the install button saves state, then runs each step's
 * doChecksAndPerformActions in list order on a background worker. It stops at the first failure
 * and reports back on the event thread. Closing or cancelling also saves state, and steps reach
 * the installation info and each other through this frame's accessors and findStep.
 */
package com.alrito.installer.ssl;

import com.alrito.common.utilities.CollectionsUtility;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.installer.SwingInstallationInfoDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class SSLInstallationHelper extends JFrame {
	/**
	 * Source of the server address, GUI URL and Tomcat path, which steps read through this frame's
	 * accessors.
	 */
	private final SwingInstallationInfoDialog info;
	/**
	 * Steps in run order; list order also sets display order and the order in which state is
	 * loaded and saved.
	 */
	private final List<SSLInstallationStep> steps = new ArrayList<>();

    public SSLInstallationHelper(SwingInstallationInfoDialog info)
            throws HeadlessException {
        super("Nama ERP SSL Installation Helper");
        // Bad input is rejected before any window setup, so a thrown exception means no frame is
        // built or shown; the Tomcat path must also exist on disk.
        if (ObjectChecker.isEmptyOrNull(info.guiServerURL())) {
			throw new RuntimeException("GUI server URL is empty");
        }
        if (ObjectChecker.isEmptyOrNull(info.tomcatPath())) {
			throw new RuntimeException("Tomcat path is empty");
        }
        if (!(new File(info.tomcatPath()).exists())) {
			throw new RuntimeException("Tomcat path is incorrect");
        }
        this.info = info;
		setSize(950, 450);
        // Closing through the title bar persists field values just as Cancel does;
        // DISPOSE_ON_CLOSE then releases the frame.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
				saveState();
            }
        });
        
        // Main panel with BorderLayout
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        // Header panel
        JPanel headerPanel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("SSL Certificate Installation");
        titleLabel.setFont(new Font("Arial", Font.BOLD, 16));
        headerPanel.add(titleLabel, BorderLayout.NORTH);
        
        JLabel instructionLabel = new JLabel("Configure SSL certificate for: " + info.guiServerURL());
        instructionLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        instructionLabel.setForeground(Color.GRAY);
        headerPanel.add(instructionLabel, BorderLayout.CENTER);
        
        headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        mainPanel.add(headerPanel, BorderLayout.NORTH);
        
        // Steps panel
        JPanel stepsContainer = new JPanel();
        stepsContainer.setLayout(new BoxLayout(stepsContainer, BoxLayout.Y_AXIS));
        
        // Each step receives this frame so it can query the installation info and other steps; the
        // WACS step runs before the Apache one.
        steps.add(new WacsInstallationStep(this));
        steps.add(new Apache24InstallationStep(this));
        
        // Only steps that are panels are shown, with a 15-pixel gap between neighbours and none
        // after the last: two panel steps give panel, gap, panel, then glue.
        for (int i = 0; i < steps.size(); i++) {
            SSLInstallationStep step = steps.get(i);
			if (step instanceof JPanel) {
				stepsContainer.add((JPanel) step);
                if (i < steps.size() - 1) {
                    stepsContainer.add(Box.createVerticalStrut(15));
				}
			}
        }
        // Glue takes up extra height so the step panels stay at the top instead of being
        // stretched.
        stepsContainer.add(Box.createVerticalGlue());
        
        JScrollPane scrollPane = new JScrollPane(stepsContainer);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createTitledBorder("Installation Steps"));
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        
        // Bottom button panel
        JPanel bottomPanel = new JPanel(new BorderLayout());
        JSeparator separator = new JSeparator();
        bottomPanel.add(separator, BorderLayout.NORTH);
        
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 15));
		buttonsPanel.setPreferredSize(new Dimension(950, 60));
        
        JButton cancelButton = new JButton("Cancel");
		cancelButton.setPreferredSize(new Dimension(100, 35));
        cancelButton.addActionListener(e -> {
			saveState();
            dispose();
        });
        
        JButton performSteps = new JButton("Install SSL Certificate");
        performSteps.setBackground(new Color(46, 125, 50));
        performSteps.setForeground(Color.BLACK);
        performSteps.setFocusPainted(false);
        performSteps.setFont(new Font("Arial", Font.BOLD, 12));
		performSteps.setPreferredSize(new Dimension(200, 35));
        // Darkens the green while the pointer is over the button and restores the original shade
        // when it leaves.
        performSteps.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                performSteps.setBackground(new Color(35, 95, 38));
            }
            @Override
            public void mouseExited(MouseEvent evt) {
                performSteps.setBackground(new Color(46, 125, 50));
            }
        });
        performSteps.addActionListener(this::performSteps);
        
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(performSteps);
        bottomPanel.add(buttonsPanel, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// State is loaded only after every step exists, and each step fills its own fields from
		// this same properties object.
		Properties properties = SwingInstallationInfoDialog.loadProperties();
		for (SSLInstallationStep step : steps) {
			step.loadState(properties);
        }
        // pack sizes the window to its content, replacing the earlier setSize; the minimum size
        // then keeps it at least 950 by 450.
        pack();
        setMinimumSize(new Dimension(950, 450));
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Runs the task once on a SwingWorker background thread and returns at once; the boolean
     * result is never read, so callers report outcomes themselves, as performSteps does through
     * invokeLater.
     */
    public static void doInSwingWorker(Runnable task) {
        SwingWorker<Boolean, Boolean> swingWorker = new SwingWorker<>() {
            @Override
            protected Boolean doInBackground() {
                task.run();
                return true;
            }
        };
        swingWorker.execute();
    }

    /**
     * The button is disabled so a second click cannot start a parallel run while the worker is
     * busy; it is re-enabled on failure, while on success the frame is disposed instead.
     */
    private void performSteps(ActionEvent e) {
        JButton sourceButton = (JButton) e.getSource();
        sourceButton.setEnabled(false);
        sourceButton.setText("Installing...");
        
        doInSwingWorker(() -> {
			// Saving first persists the values used in this run even if a step then fails.
			saveState();
			for (SSLInstallationStep step : steps) {
				try {
					// A false result or an exception stops the loop at that step, so later steps
					// never run; the shown name is the class name minus the InstallationStep
					// suffix, e.g. WacsInstallationStep gives Wacs.
					if(!step.doChecksAndPerformActions()) {
						String stepName = step.getClass().getSimpleName().replace("InstallationStep", "");
						// Button changes and dialogs go through invokeLater because this code runs
						// on the worker thread.
						SwingUtilities.invokeLater(() -> {
							sourceButton.setEnabled(true);
							sourceButton.setText("Install SSL Certificate");
							JOptionPane.showMessageDialog(this,
								"Installation failed at step: " + stepName + "\nPlease check the configuration and try again.",
								"Installation Failed",
								JOptionPane.ERROR_MESSAGE);
						});
						return;
					}
				} catch (Exception ex) {
					// The stack trace goes to standard error and only the exception message
					// reaches the dialog.
					ex.printStackTrace();
					String stepName = step.getClass().getSimpleName().replace("InstallationStep", "");
					SwingUtilities.invokeLater(() -> {
						sourceButton.setEnabled(true);
						sourceButton.setText("Install SSL Certificate");
						JOptionPane.showMessageDialog(this,
								"An error occurred at step: " + stepName + "\n" + ex.getMessage(),
								"Installation Error",
								JOptionPane.ERROR_MESSAGE);
					});
					return;
				}
			}
			
			// Success
			SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(this,
						"SSL certificate has been successfully installed for:\n" + info.guiServerURL(),
						"Installation Complete",
						JOptionPane.INFORMATION_MESSAGE);
				System.out.println("SSL installed for host " + info.guiServerURL());
				dispose();
			});
        });
    }

    /**
     * Reads the current properties first and overlays each step's keys before writing back, so
     * keys belonging to other parts of the installer are kept.
     */
    private void saveState() {
		Properties properties = SwingInstallationInfoDialog.loadProperties();
		for (SSLInstallationStep step : steps) {
			step.saveState(properties);
        }
		SwingInstallationInfoDialog.saveProperties(properties);
    }

	public String serverAddress() {
		return info.serverAddress();
	}

    public String guiServerUrl() {
		return info.guiServerURL();
    }

    public String tomcatPath() {
		return info.tomcatPath();
	}

	
    /**
     * Returns the first step that is an instance of klass, so subclasses match too, or null if
     * none does.
     */
    public <T extends SSLInstallationStep> T findStep(Class<T> klass) {
        return steps.stream().filter(klass::isInstance).map(CollectionsUtility.cast(klass)).findFirst()
                .orElse(null);
    }

    /**
     * Delegates to the Apache24InstallationStep held in the step list.
     */
    public File httpdFile() {
        return findStep(Apache24InstallationStep.class).httpdFile();
    }
}
