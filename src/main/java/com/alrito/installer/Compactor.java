/*
 * Moves the library jars out of war files and puts them back, either from the command line or from
 * a small Swing window. compress finds the .war files in a folder and copies each one's
 * WEB-INF/lib entries into the folder's own WEB-INF/lib. It also writes two scripts:
 * compressAll.sh, with a zip -d line per war, and extractAll.bat, with a jar -uf line listing that
 * war's library entries. decompress reads extractAll.bat and copies the listed files from the
 * folder back into each war. It therefore needs compress to have run on the same folder first.
 */
package com.alrito.installer;

import com.alrito.common.utilities.ObjectChecker;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Compactor extends JFrame {

	private JPanel contentPane;
	private JTextField txtFolder;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// With an argument, compress runs on that path without any window; otherwise the frame is
		// built on the event thread.
		if (args.length > 0) {
			compress(args[0]);
		} else {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						Compactor frame = new Compactor();
						frame.setVisible(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Create the frame.
	 */
	public Compactor() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 503, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With no layout manager, every component's place and size come only from its setBounds
		// call.
		contentPane.setLayout(null);
		
		JLabel lblNewLabel = new JLabel("Wars Folder Or File");
		lblNewLabel.setBounds(12, 27, 152, 19);
		contentPane.add(lblNewLabel);
		
		txtFolder = new JTextField();
		txtFolder.setBounds(196, 27, 293, 19);
		contentPane.add(txtFolder);
		txtFolder.setColumns(10);
		
		JButton btnCompress = new JButton("Compress");
		btnCompress.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				compress(txtFolder.getText());
			}
		});
		btnCompress.setBounds(26, 96, 118, 25);
		contentPane.add(btnCompress);
		
		JButton btnDeCompress = new JButton("Decompress");
		btnDeCompress.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				decompress(txtFolder.getText());
			}
		});
		btnDeCompress.setBounds(210, 96, 152, 25);
		contentPane.add(btnDeCompress);
	}

	private static void compress(String folder) {
		try {
			File file = new File(folder);
			List<File> wars = new ArrayList<File>();
			// The filter is used for its side effect of collecting the wars, and the returned name
			// array is ignored; if the path is not a directory, list returns null and wars stays
			// empty.
			file.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					boolean isWar = ObjectChecker.areEqual(FilenameUtils.getExtension(name), "war");
					if (isWar) {
						wars.add(new File(dir, name));
					}
					return isWar;
				}
			});
			File webInfLib = new File(file, "WEB-INF/lib");
			// Emptying the folder first keeps jars from earlier runs from lingering beside this
			// run's copies.
			FileUtils.deleteQuietly(webInfLib);
			webInfLib.mkdirs();
			StringBuilder extractAll = new StringBuilder();
			StringBuilder compressAll = new StringBuilder();
			for (File war : wars) {
				// The war and each library file are closed however the copying ends.
				try (ZipFile warFile = new ZipFile(war)) {
					Enumeration<? extends ZipEntry> entries = warFile.entries();
					StringBuilder extract = new StringBuilder();
					extract.append("jar -uf " + war.getName() + " ");
					while (entries.hasMoreElements()) {
						ZipEntry nextElement = entries.nextElement();
						// Both separators are accepted, and a match anywhere in the name counts.
						// Directory entries are skipped because they have no content to copy.
						if (nextElement.getName().contains("WEB-INF/lib") || nextElement.getName().contains("WEB-INF\\lib")) {
							if (nextElement.isDirectory())
								continue;
							// Each entry name is quoted so that a name with spaces stays one
							// argument; decompress later finds the names by the text between quote
							// pairs.
							extract.append(" \"" + nextElement.getName() +"\" ");
							// getName drops the directories, so "WEB-INF/lib/a.jar" is written as
							// a.jar directly inside the folder's WEB-INF/lib.
							try (FileOutputStream libStream = new FileOutputStream(new File(webInfLib, FilenameUtils.getName(nextElement.getName())))) {
								IOUtils.copy(warFile.getInputStream(nextElement), libStream);
							}
						}
					}
					compressAll.append("zip -d " + war.getName() + " WEB-INF/lib/*" + "\n");
					extractAll.append(extract + "\n");
				}
			}
			// The batch script ends by calling extras.bat and pauses only when it is run without
			// an argument.
			extractAll.append("\n" + "call extras.bat\n" + "if \"%1\"==\"\" pause" + "\n");
			FileOutputStream compressStream = new FileOutputStream(new File(folder, "compressAll.sh"));
			IOUtils.write(compressAll, compressStream);
			compressStream.close();
			FileOutputStream extractStream = new FileOutputStream(new File(folder, "extractAll.bat"));
			IOUtils.write(extractAll, extractStream);
			extractStream.close();
		} catch (Exception e) {
			// The dialog is shown only where a display exists, so a headless command-line run just
			// prints the stack trace.
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog(null, "Could not compress");
			}
			e.printStackTrace();
		}
	}

	/**
	 * Does what the "jar -uf" lines of extractAll.bat do: puts back into each war the library
	 * entries listed for it, read from the folder's WEB-INF/lib.
	 */
	private static void decompress(String folder) {
		try {
			for (String line : Files.readAllLines(new File(folder, "extractAll.bat").toPath())) {
				String[] entries = StringUtils.substringsBetween(line, "\"", "\"");
				// Lines such as "call extras.bat" are skipped; substringsBetween gives null when a
				// line has no quoted text.
				if (!line.startsWith("jar -uf ") || entries == null) {
					continue;
				}
				// The war name is the text between the prefix and the next space, matching how
				// compress wrote the line.
				File war = new File(folder, StringUtils.substringBetween(line, "jar -uf ", " "));
				// The zip file system opens the war itself, and closing it at the end of the block
				// writes the added entries into the war.
				try (FileSystem warFileSystem = FileSystems.newFileSystem(war.toPath())) {
					for (String entry : entries) {
						Path target = warFileSystem.getPath(entry);
						// Directories inside the war must exist before the copy, and
						// REPLACE_EXISTING lets a second run overwrite entries already restored.
						Files.createDirectories(target.getParent());
						Files.copy(new File(folder, entry).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (Exception e) {
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog(null, "Could not decompress");
			}
			e.printStackTrace();
		}
	}

}
