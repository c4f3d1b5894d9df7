/*
 * Stand-in for the maker's UIUtils (a module no registry serves), written from its callers in this
 * project.
 */
package com.alrito.upgrader;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class UIUtils {

	/**
	 * On Windows an admin-only command ("net session") must succeed; elsewhere the user id must be
	 * 0.
	 */
	public static boolean isAdmin() {
		try {
			if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
				return new ProcessBuilder("net", "session").redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
			}
			return ProcessesUtil.runProcessAndGetOutput("id", "-u").getFirst().trim().equals("0");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Shows the message in a dialog, or prints it when there is no display.
	 */
	public static void msg(String message) {
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println(message);
		} else {
			JOptionPane.showMessageDialog(null, message);
		}
	}
}
