/*
 * Provides the installer panel that finds or downloads an Apache HTTP Server 2.4 folder on Windows
 * and then sets it up as an HTTPS reverse proxy. The path field drives everything: each edit
 * rechecks for bin/httpd.exe and refreshes the status label, and loadState and saveState keep the
 * field under the apache-path property. When the step runs, it validates the path and then, in a
 * fixed order, installs or starts the Windows service, enables directives in httpd.conf, and
 * rewrites the virtual hosts. The virtual-host phase serves plain HTTP first, checks that the host
 * can be reached, requests a certificate with the Wacs step's executable, and then adds HTTPS plus
 * a redirect, restarting Apache between phases. The host name, backend address and Tomcat folder
 * come from the owning SSLInstallationHelper.
 */
package com.alrito.installer.ssl;

import com.alrito.common.flatobjects.http.HttpRequest;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.common.utilities.StringUtils;
import com.alrito.httpcommon.DefaultHttpClient;
import com.alrito.installer.SwingDialogFileDownloader;
import com.alrito.upgrader.FileUtils;
import com.alrito.upgrader.ProcessesUtil;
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
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Apache24InstallationStep extends JPanel implements SSLInstallationStep {

	public static final String PROPERTY_KEY = "apache-path";
	/**
	 * Service name queried with sc qc to decide whether httpd -k install is needed, and used for
	 * every status check and start call.
	 */
	public static final String APACHE_SERVICE_NAME = "Apache2.4";
	private JLabel label;
	private JTextField path;
	/**
	 * The download button shows the text between "httpd-" and ".zip", and the local zip is named
	 * after the segment following the last slash.
	 */
	private final String url = "https://downloads.vendor.example/bin/httpd-2.4.61-240703-win64-VS17.zip";
	/**
	 * Owning helper that serves as the dialog parent and supplies the Wacs step, the Tomcat path,
	 * the backend address and the GUI URL.
	 */
	private SSLInstallationHelper frame;
	/**
	 * When checked, checkHostAccessibleFromNLMServer returns true without writing the probe file
	 * or contacting the remote check.
	 */
	private JCheckBox doNotValidateURL;
	/**
	 * httpd.conf directives enabled by uncommentLinesInHttpdConf. Each is matched only when "#"
	 * directly precedes it, so "# LoadModule ..." with a space is left alone. Entries must not be
	 * blank, because that method throws on a blank entry.
	 */
	private static final List<String> linesToUnComment = List.of(
			"LoadModule proxy_module modules/mod_proxy.so",
			"LoadModule proxy_http_module modules/mod_proxy_http.so",
			"LoadModule proxy_connect_module modules/mod_proxy_connect.so",
			"LoadModule proxy_express_module modules/mod_proxy_express.so",
			"LoadModule proxy_hcheck_module modules/mod_proxy_hcheck.so",
			"LoadModule proxy_html_module modules/mod_proxy_html.so",
			"LoadModule proxy_http2_module modules/mod_proxy_http2.so",
			"LoadModule proxy_wstunnel_module modules/mod_proxy_wstunnel.so",
			"LoadModule watchdog_module modules/mod_watchdog.so",
			"LoadModule xml2enc_module modules/mod_xml2enc.so",
			"LoadModule headers_module modules/mod_headers.so",
			"Include conf/extra/httpd-ssl.conf",
			"Include conf/extra/httpd-vhosts.conf",
			"LoadModule ssl_module modules/mod_ssl.so",
			"LoadModule socache_shmcb_module modules/mod_socache_shmcb.so",
			"LoadModule rewrite_module modules/mod_rewrite.so",
			"Include conf/extra/httpd-mpm.conf"
	);

	/**
	 * setupPanel creates label and path, so both exist before loadState or any listener uses them.
	 */
	public Apache24InstallationStep(SSLInstallationHelper frame) {
		this.frame = frame;
		setupPanel();
	}

	/**
	 * Builds a four-column GridBagLayout: the title and status label span all columns in rows 0
	 * and 1, row 2 holds the caption, path field, Browse and Download, and row 3 puts the checkbox
	 * under columns 1 to 3.
	 */
	private void setupPanel() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
				BorderFactory.createEtchedBorder()));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(8, 8, 8, 8);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 4;
		gbc.weightx = 1.0;

		JLabel titleLabel = new JLabel("Step 2: Apache HTTP Server");
		titleLabel.setFont(new Font("Arial", Font.BOLD, 14));
		titleLabel.setForeground(new Color(33, 150, 243));
		add(titleLabel, gbc);

		gbc.gridy++;
		// Starts empty and is filled only by changeLabelIfInstalled, which first runs on a
		// document change or in loadState; the default text is set before the listener is
		// attached.
		label = new JLabel("");
		label.setFont(new Font("Arial", Font.PLAIN, 12));
		add(label, gbc);

		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel("Apache Path:"), gbc);

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		path = new JTextField("C:\\Apache24");
		path.setPreferredSize(new Dimension(200, 25));
		// Every insert, removal or attribute change reruns the httpd.exe check, so the label
		// follows typing and Browse selections keystroke by keystroke.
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
		browse.addActionListener(e -> TomcatPathsSelectionDialog.selectFolder(path, "Select Apache folder"));
		add(browse, gbc);

		gbc.gridx = 3;
		JButton download = new JButton("Download " + StringUtils.substringBetween(url,
				"httpd-", ".zip"));
		download.setBackground(new Color(33, 150, 243));
		download.setForeground(Color.BLACK);
		download.setFocusPainted(false);
		download.setFont(new Font("Arial", Font.BOLD, 11));
		download.setPreferredSize(new Dimension(120, 25));
		download.addActionListener(this::downloadAndUnzip);
		add(download, gbc);

		gbc.gridy++;
		gbc.gridx = 1;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		doNotValidateURL = new JCheckBox("Skip URL validation during installation");
		doNotValidateURL.setFont(new Font("Arial", Font.PLAIN, 11));
		add(doNotValidateURL, gbc);
	}

	/**
	 * If httpd.exe already exists, any answer other than Yes (No, Cancel or closing the dialog)
	 * aborts. Otherwise the zip is saved in the working directory and unzipped on a background
	 * worker into the absolute chosen folder, after which the label is refreshed.
	 */
	private void downloadAndUnzip(ActionEvent e) {
		File httpdExe = httpdFile();
		if (httpdExe.exists()) {
			if (JOptionPane.showConfirmDialog(frame, "Apache is already installed in the path " + path.getText()
					+ ", if you click yes the installer will override existing files") != JOptionPane.YES_OPTION) {
				return;
			}
		}
		SwingDialogFileDownloader.download(
				frame,
				new File(StringUtils.substringAfterLast(url, "/")),
				url,
				file -> SSLInstallationHelper.doInSwingWorker(() -> {
					FileUtils.unZipIt(file, new File(path.getText()).getAbsolutePath(), "Apache24");
					changeLabelIfInstalled();
				}));
	}

	/**
	 * Resolved against the field's current text, so a relative entry depends on the working
	 * directory; an empty field resolves against a system-dependent default directory.
	 */
	public File httpdFile() {
		return new File(path.getText(), "bin/httpd.exe");
	}

	@Override
	public void loadState(Properties properties) {
		// A stored folder replaces the default text C:\Apache24; the current text is kept only as
		// the second choice passed to getFirstNotEmptyObj.
		path.setText(
				ObjectChecker.getFirstNotEmptyObj(properties.getProperty(PROPERTY_KEY), path.getText()));
		changeLabelIfInstalled();
	}

	private void changeLabelIfInstalled() {
		if (httpdFile().exists()) {
			label.setText("Apache HTTP Server is installed and ready");
			label.setForeground(new Color(76, 175, 80));
		} else {
			label.setText("Apache HTTP Server not found - please select folder or download");
			label.setForeground(new Color(255, 87, 34));
		}
	}

	@Override
	public boolean doChecksAndPerformActions() {
		if (ObjectChecker.isEmptyOrNull(path.getText())) {
			System.out.println("Please specify Apache2.4 path");
			return false;
		}
		if (!httpdFile().exists()) {
			System.out.println("The path " + path.getText()
					+ " does not contain httpd.exe, Apache2.4 is not correctly installed");
			return false;
		}
		// The && chain stops at the first false. The service must exist before addVHOST restarts
		// it, and the proxy, headers, rewrite and ssl modules plus the includes must be enabled
		// before the vhost files use ProxyPass, RequestHeader, RewriteRule and SSLEngine.
		return installAndStartServiceIfNeeded()
				&& uncommentLinesInHttpdConf()
				&& addVHOST(); // leave it last as it restarts apache
	}

	/**
	 * Strips every VirtualHost block from httpd-vhosts.conf and httpd-ssl.conf and replaces them
	 * with Include lines for per-host files in conf/extra/erp-hosts. If the reachability check or
	 * the certificate request fails, it returns false and the HTTP-only proxy stays in place.
	 */
	private boolean addVHOST() {
		try (DefaultHttpClient httpclient = new DefaultHttpClient()) {
			File extraFolder = new File(path.getText(), "conf/extra/");
			File erpHostsFolder = new File(extraFolder, "erp-hosts");
			erpHostsFolder.mkdirs();
			WacsInstallationStep wacsStep = frame.findStep(WacsInstallationStep.class);
			File vhostsFile = new File(extraFolder, "httpd-vhosts.conf");
			String vhosts = Files.readString(vhostsFile.toPath());
			vhosts = removeAllVirtualHosts(vhosts);
			File sslFile = new File(extraFolder, "httpd-ssl.conf");
			String sslVhosts = Files.readString(sslFile.toPath());
			sslVhosts = removeAllVirtualHosts(sslVhosts);
			// The stripped SSL file is saved at once, but its Include is added only after the
			// certificate exists, so the first restart never loads pem files that are not there
			// yet.
			Files.writeString(sslFile.toPath(), sslVhosts);

			String serverAddress = calcServerAddressWithoutHttp();
			String hostName = calcHostName();
			vhosts = addIncludeVHostFileToVhosts(hostName, vhosts);
			Files.writeString(vhostsFile.toPath(), vhosts);
			prepareHostFileAndRestartService(erpHostsFolder, HTTP_TEMPLATE_BEFORE_SSL,
					wacsStep.letsEncryptFolder(), hostName, serverAddress);
			// make sure http://{hostname}/for-nlm.html is reachable from the license server,
			// otherwise stop
			if (!checkHostAccessibleFromNLMServer(hostName, httpclient))
				return false;
			if (!requestCertificate(wacsStep, hostName))
				return false;
			// Produces "Include conf/extra/erp-hosts/erp.example.com.ssl.conf", which matches the
			// file name that writeTemplateToFile builds from hostName plus the ".ssl" suffix.
			sslVhosts = addIncludeVHostFileToVhosts(hostName + ".ssl", sslVhosts);
			Files.writeString(sslFile.toPath(), sslVhosts);
			writeTemplateToFile(erpHostsFolder, HTTPS_TEMPLATE,
					wacsStep.letsEncryptFolder(), hostName, ".ssl", serverAddress);
			// Rewrites the same host.conf with the redirect template, whose proxy lines are
			// commented out, and restarts so HTTP now redirects to HTTPS.
			prepareHostFileAndRestartService(erpHostsFolder, HTTP_TEMPLATE_AFTER_SSL,
					wacsStep.letsEncryptFolder(), hostName, serverAddress);
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Uses filesystem validation into Tomcat's webapps\ROOT, so it relies on the port-80 proxy
	 * written just before. The pem files go to the Wacs step's folder, and its restart script runs
	 * after they are stored. A non-zero exit code prints a message and returns false.
	 */
	private boolean requestCertificate(WacsInstallationStep wacsStep, String hostName)
			throws IOException, InterruptedException {
		List<String> wacsCMD = List.of(
				wacsStep.wacsExe().getAbsolutePath(), // wacs.exe
				"--accepttos", // accept the terms of service without prompting
				"--target",
				"manual",
				"--host", // the host name to request the certificate for
				hostName,
				"--validation",
				"filesystem", // validate by writing a file into the webroot
				"--webroot", // folder served at http://{hostname}/ where the validation file is written
				new File(frame.tomcatPath(), "webapps\\ROOT").getAbsolutePath(),
				"--store",
				"pemfiles",
				"--pemfilespath", // where the pem files are saved
				wacsStep.letsEncryptFolder().getAbsolutePath(),
				"--emailaddress", // account email
				wacsStep.sslEmail(),
				"--script", // script run after the certificate is stored
				wacsStep.restartApacheFile().getAbsolutePath()
		);
		// Echoes the full command line, including the account email, before running it.
		System.out.println(String.join(" ", wacsCMD));
		if (ProcessesUtil.runProcessToConsole(wacsCMD.toArray(new String[0])) != 0) {
			System.out.println("Could not request certificate, please review logs");
			return false;
		}
		return true;
	}

	private boolean checkHostAccessibleFromNLMServer(String hostName, DefaultHttpClient httpclient)
			throws IOException, URISyntaxException {
		if (doNotValidateURL.isSelected())
			return true;
		String value = "" + new Random().nextLong();
		Files.writeString(new File(frame.tomcatPath(), "webapps/ROOT/for-nlm.html").toPath(), value);

		HttpRequest request = new HttpRequest()
				.url("https://license.vendor.example:8443/nlm/checkhost")
				.get().contentTypeJsonUTF8()
				.addJsonBodyPart("url", "http://" + hostName + "/for-nlm.html")
				.addJsonBodyPart("value", value);
		String response = httpclient.send(request).trim();
		if (ObjectChecker.areNotEqual(response, "OK")) {
			System.out.println(
					"Please review your firewall setting for port 80, and make sure that the url http://"
							+ hostName + "/ is reachable from outside the network");
			System.out.println(response);
			return false;
		}
		return true;
	}

	/**
	 * Writes the port-80 file as host.conf (empty suffix), starts the service if it is not
	 * running, and then runs httpd -k restart from the Apache folder so the file is loaded. The
	 * restart's exit code is not checked.
	 */
	private void prepareHostFileAndRestartService(File erpHostsFolder, String template, File letsEncryptFolder,
			String hostName, String serverAddress) throws IOException, InterruptedException {
		writeTemplateToFile(erpHostsFolder, template, letsEncryptFolder, hostName, "", serverAddress);
		if (ProcessesUtil.getServiceStatus(APACHE_SERVICE_NAME) != ProcessesUtil.ServiceStatus.RUNNING)
			ProcessesUtil.startService(APACHE_SERVICE_NAME);
		ProcessesUtil.runProcessToConsole(new File(path.getText()),
				httpdFile().getAbsolutePath(), "-k", "restart");
	}

	/**
	 * Plain-text placeholder substitution. With a folder of C:\certs and host erp.example.com, the
	 * SSL lines become "C:/certs/erp.example.com-chain.pem" and
	 * "C:/certs/erp.example.com-key.pem", because backslashes are turned into forward slashes.
	 */
	private static void writeTemplateToFile(File erpHostsFolder, String template, File letsEncryptFolder,
			String hostName, String suffix, String serverAddress) throws IOException {
		File hostConf = new File(erpHostsFolder, hostName + suffix + ".conf");
		String httpTemplate = template
				.replace(SERVER_ADDRESS, serverAddress)
				.replace(HOST_NAME, hostName)
				.replace(LETSENCRYPT_FOLDER, letsEncryptFolder.getAbsolutePath()
						.replace("\\", "/"));
		Files.writeString(hostConf.toPath(), httpTemplate);
	}

	/**
	 * Placeholder tokens that writeTemplateToFile replaces in the three templates below.
	 */
	public static final String HOST_NAME = "HOST_NAME";
	public static final String LETSENCRYPT_FOLDER = "LETSENCRYPT_FOLDER";
	public static final String SERVER_ADDRESS = "SERVER_ADDRESS";

	/**
	 * Appends the Include only if that exact line is absent, so rerunning the step does not add
	 * duplicates.
	 */
	private static String addIncludeVHostFileToVhosts(String hostName, String vhosts) {
		String includeHost = "Include conf/extra/erp-hosts/" + hostName + ".conf";
		if (!vhosts.contains(includeHost))
			vhosts = vhosts + "\n" + includeHost;
		return vhosts;
	}

	private String calcHostName() {
		return StringUtils.substringBefore(
				frame.guiServerUrl().replace("https://", ""), "/");
	}

	private String calcServerAddressWithoutHttp() {
		String serverAddress = frame.serverAddress();
		serverAddress = serverAddress
				.replace("http://", "")
				.replace("/", "");
		return serverAddress;
	}

	/**
	 * Removes the first VirtualHost block, including its tags, and repeats until the helper yields
	 * empty or null. String.replace also removes any identical copies in the same pass.
	 */
	private static String removeAllVirtualHosts(String vhosts) {
		String onlyVHOSTS = StringUtils.substringBetweenIncludingOpenAndClose(vhosts, "<VirtualHost", "</VirtualHost>");
		while (ObjectChecker.isNotEmptyOrNull(onlyVHOSTS)) {
			vhosts = vhosts.replace(onlyVHOSTS, "");
			onlyVHOSTS = StringUtils.substringBetweenIncludingOpenAndClose(vhosts, "<VirtualHost", "</VirtualHost>");
		}
		return vhosts;
	}

	/**
	 * Output containing SERVICE_NAME means the service already exists, so the method only ensures
	 * it is running. Otherwise it runs httpd -k install from the Apache folder, returns false on a
	 * non-zero exit, and starts the new service.
	 */
	private boolean installAndStartServiceIfNeeded() {
		try {
			List<String> output = ProcessesUtil.runProcessAndGetOutput("sc", "qc",
					APACHE_SERVICE_NAME);
			if (output.stream().anyMatch(l -> l.contains("SERVICE_NAME"))) {
				if (ProcessesUtil.getServiceStatus(
						APACHE_SERVICE_NAME) != ProcessesUtil.ServiceStatus.RUNNING)
					ProcessesUtil.startService(APACHE_SERVICE_NAME);
				return true;
			}
			File httpdExe = httpdFile();
			if (ProcessesUtil.runProcessToConsole(new File(path.getText()),
					httpdExe.getAbsolutePath(), "-k", "install") != 0) {
				System.out.println("Could not install Apache2.4 service");
				return false;
			}
			ProcessesUtil.startService(APACHE_SERVICE_NAME);
			return true;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Writes httpd.conf only if at least one directive changed. It then raises ThreadsPerChild
	 * from 150 to 1920, but only when the mpm_winnt block matches the default text exactly,
	 * including indentation and the trailing newline; an edited block, or one already raised, is
	 * left unchanged.
	 */
	private boolean uncommentLinesInHttpdConf() {
		try {
			File confFile = new File(path.getText(), "conf/httpd.conf");
			String confContent = Files.readString(confFile.toPath());
			boolean save = false;
			for (String line : linesToUnComment) {
				if (ObjectChecker.isEmptyOrNull(line.trim()))
					throw new RuntimeException("EMPTY LINE - PLEASE CHECK linesToUnComment");
				if (confContent.contains("#" + line)) {
					confContent = confContent.replace("#" + line, line);
					save = true;
				}
			}
			if (save)
				Files.writeString(confFile.toPath(), confContent);
			Path mpmPath = new File(path.getText(), "conf/extra/httpd-mpm.conf").toPath();
			String mpmConfContent = Files.readString(mpmPath);
			String defaultWinNTConf = """
					<IfModule mpm_winnt_module>
					    ThreadsPerChild        150
					    MaxConnectionsPerChild   0
					</IfModule>
					""";
			if (mpmConfContent.contains(defaultWinNTConf)) {
				mpmConfContent = mpmConfContent.replace(defaultWinNTConf, defaultWinNTConf.replace("150", "1920"));
				Files.writeString(mpmPath, mpmConfContent);
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void saveState(Properties properties) {
		properties.setProperty(PROPERTY_KEY, path.getText());
	}

	/**
	 * The port-80 proxy used before a certificate exists; the redirect is commented out so
	 * validation and the reachability probe reach the backend over plain HTTP.
	 */
	String HTTP_TEMPLATE_BEFORE_SSL = """
			<VirtualHost *:80>
			  ServerName HOST_NAME
			  #Redirect permanent / https://HOST_NAME/
			  RequestHeader set x-forwarded-proto "http"
			  ProxyPreserveHost On
			
			  ProxyPass / http://SERVER_ADDRESS/  timeout=9999
			  ProxyPassReverse / http://SERVER_ADDRESS/
			
			</VirtualHost>
			""";
	/**
	 * The port-80 file written after the certificate: the redirect to HTTPS is active and the
	 * proxy lines are commented out.
	 */
	String HTTP_TEMPLATE_AFTER_SSL = """
			<VirtualHost *:80>
			  ServerName HOST_NAME
			  Redirect permanent / https://HOST_NAME/
			  RequestHeader set x-forwarded-proto "http"
			  ProxyPreserveHost On
			
			  #ProxyPass / http://SERVER_ADDRESS/  timeout=9999
			  #ProxyPassReverse / http://SERVER_ADDRESS/
			
			</VirtualHost>
			""";
	String HTTPS_TEMPLATE = """
			<VirtualHost *:443>
			  ServerName HOST_NAME
			  RequestHeader set x-forwarded-proto "https"
			  ProxyPreserveHost On
			
			  ProxyPass / http://SERVER_ADDRESS/  timeout=9999
			  ProxyPassReverse / http://SERVER_ADDRESS/
			
			  ProxyRequests Off
			  RewriteEngine on
			  RewriteCond %{HTTP:UPGRADE} ^WebSocket$ [NC]
			  RewriteCond %{HTTP:CONNECTION} Upgrade$ [NC]
			  RewriteRule .* ws://SERVER_ADDRESS%{REQUEST_URI} [P]
			
			  SSLEngine on
			  SSLCertificateFile "LETSENCRYPT_FOLDER/HOST_NAME-chain.pem"
			  SSLCertificateKeyFile "LETSENCRYPT_FOLDER/HOST_NAME-key.pem"
			</VirtualHost>""";

}
