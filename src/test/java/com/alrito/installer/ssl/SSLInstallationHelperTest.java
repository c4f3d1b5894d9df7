/*
 * Drives SSLInstallationHelper from the main window against temporary wacs and Apache24 folders
 * and checks what the Wacs and Apache steps leave behind. folders() points user.home at the test
 * directory, writes Apache configs whose module and include lines are commented out, and saves
 * both folder paths with saveProperties before the window is built. install() sets the GUI Server
 * URL, sets the skip-validation box, clicks Install SSL Certificate and returns the text of the
 * message dialog that follows, whether success or failure.
 */
package com.alrito.installer.ssl;

import static com.alrito.installer.SwingTestSupport.button;
import static com.alrito.installer.SwingTestSupport.closeMessageDialog;
import static com.alrito.installer.SwingTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrito.installer.Installer;
import com.alrito.installer.SwingInstallationInfoDialog;
import com.alrito.installer.TomcatFixture;
import com.alrito.upgrader.ProcessesUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLInstallationHelperTest {
    private static final String HOST = "erp.example.test";
    /**
     * Every line starts with #; a successful install removes each one, as the HTTPD_CONF.replace
     * comparison shows.
     */
    private static final String HTTPD_CONF = """
            #LoadModule proxy_module modules/mod_proxy.so
            #LoadModule proxy_http_module modules/mod_proxy_http.so
            #LoadModule ssl_module modules/mod_ssl.so
            #Include conf/extra/httpd-vhosts.conf
            #Include conf/extra/httpd-ssl.conf
            #LoadModule rewrite_module modules/mod_rewrite.so
            """;

    @TempDir
    Path dir;
    private SwingInstallationInfoDialog mainWindow;
    private Path apache;
    private Path wacs;

    @BeforeEach
    void folders() throws Exception {
        // Redirected so files the steps put under the home folder, including the letsencrypt
        // certificates checked later, land in the test directory.
        System.setProperty("user.home", dir.toString());
        // Clears the Apache2.4 service left by an earlier run, so the RUNNING status seen later
        // comes from this run.
        FileUtils.deleteDirectory(new File(System.getenv("WINDOWS_STUB_STATE"), "services/Apache2.4"));
        wacs = Files.createDirectories(dir.resolve("wacs"));
        TomcatFixture.copyStandIn("wacs.exe", wacs);
        apache = dir.resolve("Apache24");
        Files.createDirectories(apache.resolve("bin"));
        Files.createDirectories(apache.resolve("conf/extra"));
        TomcatFixture.copyStandIn("httpd.exe", apache.resolve("bin"));
        Files.writeString(apache.resolve("conf/httpd.conf"), HTTPD_CONF);
        Files.writeString(apache.resolve("conf/extra/httpd-vhosts.conf"),
                "# Virtual Hosts\n<VirtualHost *:80>\n    ServerName dummy-host.example.com\n</VirtualHost>\n");
        Files.writeString(apache.resolve("conf/extra/httpd-ssl.conf"),
                "Listen 443\n<VirtualHost _default_:443>\n  SSLEngine on\n</VirtualHost>\n");
        Files.writeString(apache.resolve("conf/extra/httpd-mpm.conf"),
                "<IfModule mpm_winnt_module>\n    ThreadsPerChild        150\n    MaxConnectionsPerChild   0\n</IfModule>\n");
        // Saved before the window is built so both paths are already on disk when it opens.
        Properties saved = new Properties();
        saved.setProperty(WacsInstallationStep.PATH_KEY, wacs.toString());
        saved.setProperty(Apache24InstallationStep.PROPERTY_KEY, apache.toString());
        SwingInstallationInfoDialog.saveProperties(saved);

        mainWindow = new SwingInstallationInfoDialog(new Installer());
        // Creates tomcat/webapps/ROOT and enters the tomcat folder two levels up.
        field(mainWindow, "Tomcat Folder:").setText(Files.createDirectories(dir.resolve("tomcat/webapps/ROOT")).getParent().getParent().toString());
        field(mainWindow, "Server Address:").setText("http://localhost:8080/");
    }

    @AfterEach
    void close() {
        mainWindow.dispose();
    }

    private String install(String guiServerUrl, boolean skipUrlValidation) throws Exception {
        field(mainWindow, "GUI Server URL:").setText(guiServerUrl);
        SSLInstallationHelper helper = new SSLInstallationHelper(mainWindow);
        try {
            button(helper, JCheckBox.class, "Skip URL validation during installation").setSelected(skipUrlValidation);
            button(helper, JButton.class, "Install SSL Certificate").doClick();
            // Returns whichever message dialog appears, so callers tell success from failure by
            // its text.
            return closeMessageDialog();
        } finally {
            // on the event thread, where the helper also disposes itself after a success
            SwingUtilities.invokeAndWait(helper::dispose);
        }
    }

    @Test
    void installRunsTheWacsAndApacheSteps() throws Exception {
        assertEquals("SSL certificate has been successfully installed for:\nhttps://" + HOST + "/", install("https://" + HOST + "/", true));

        Path letsEncrypt = dir.resolve("letsencrypt");
        // The restart script calls httpd.exe with -k restart and ends with " \n\r" exactly.
        assertEquals("\"" + apache.resolve("bin/httpd.exe") + "\" -k restart \n\r", Files.readString(wacs.resolve("restart-apache.bat")));
        assertEquals(HTTPD_CONF.replace("#", ""), Files.readString(apache.resolve("conf/httpd.conf")));
        assertTrue(Files.readString(apache.resolve("conf/extra/httpd-mpm.conf")).contains("ThreadsPerChild        1920"));
        assertEquals(ProcessesUtil.ServiceStatus.RUNNING, ProcessesUtil.getServiceStatus("Apache2.4"));
        String vhosts = Files.readString(apache.resolve("conf/extra/httpd-vhosts.conf"));
        // The sample dummy-host virtual host is removed and an Include for the host's own file is
        // appended as the last line.
        assertFalse(vhosts.contains("dummy-host"));
        assertTrue(vhosts.endsWith("\nInclude conf/extra/erp-hosts/" + HOST + ".conf"), vhosts);
        assertTrue(Files.readString(apache.resolve("conf/extra/httpd-ssl.conf")).endsWith("\nInclude conf/extra/erp-hosts/" + HOST + ".ssl.conf"));
        String http = Files.readString(apache.resolve("conf/extra/erp-hosts/" + HOST + ".conf"));
        // Port 80 redirects permanently to https while its ProxyPass line stays commented;
        // proxying happens only in the SSL file.
        assertTrue(http.contains("\n  Redirect permanent / https://" + HOST + "/") && http.contains("#ProxyPass / http://localhost:8080/"), http);
        String https = Files.readString(apache.resolve("conf/extra/erp-hosts/" + HOST + ".ssl.conf"));
        // The SSL file points at the chain certificate written under letsencrypt in the redirected
        // home.
        assertTrue(https.contains("SSLCertificateFile \"" + letsEncrypt + "/" + HOST + "-chain.pem\""), https);
        assertTrue(https.contains("ProxyPass / http://localhost:8080/  timeout=9999"), https);
        assertTrue(Files.readString(letsEncrypt.resolve(HOST + "-chain.pem")).startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(Files.exists(letsEncrypt.resolve(HOST + "-key.pem")));
    }

    @Test
    void wacsStepNeedsAnHttpsUrlWithoutPort() throws Exception {
        // Both an explicit port and a plain http scheme fail at the Wacs step, and neither run
        // creates a letsencrypt folder.
        assertEquals("Installation failed at step: Wacs\nPlease check the configuration and try again.",
                install("https://" + HOST + ":8443/", true));
        assertEquals("Installation failed at step: Wacs\nPlease check the configuration and try again.",
                install("http://" + HOST + "/", true));
        assertFalse(Files.exists(dir.resolve("letsencrypt")));
    }
}
