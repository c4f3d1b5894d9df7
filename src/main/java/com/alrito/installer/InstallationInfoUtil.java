/*
 * Chooses the front end by session type: a headless JVM reads settings as text and prints errors
 * to the console, otherwise Swing dialogs are used.
 */
package com.alrito.installer;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class InstallationInfoUtil {

	public static void prompt(Installer installer) {
		if (GraphicsEnvironment.isHeadless())
			installer.install(new TextModeInstallationInfoProvider());
		else
			new SwingInstallationInfoDialog(installer);
	}

	public static void error(String message) {
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println(message);
		} else {
			JOptionPane.showMessageDialog(null, message, "Installer error", JOptionPane.ERROR_MESSAGE);
		}
	}

}
