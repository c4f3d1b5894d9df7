/*
 * Stand-in for the maker's TomcatPathsSelectionDialog (a module no registry serves): a folder
 * chooser that writes the chosen folder into the field.
 */
package com.alrito.upgrader.migrator;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class TomcatPathsSelectionDialog {

	public static void selectFolder(JTextField field, String title) {
		JFileChooser chooser = new JFileChooser(field.getText());
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(field)) == JFileChooser.APPROVE_OPTION) {
			field.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}
}
