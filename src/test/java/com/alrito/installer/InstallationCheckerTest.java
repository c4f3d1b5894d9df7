/*
 * Tests InstallationChecker against Tomcat folders built by TomcatFixture or holding only a
 * minimal conf/server.xml. Checks are matched by substrings of their descriptions through find()
 * and descriptions(), so the tests depend on exact message text. They cover the full run, a run
 * that throws, single rules such as memory, Java version and already-installed, each fixer's
 * effect on the next run, and the bindOnInit, server-address and port checks that
 * checkBinOnInitAndServerAddress appends to a caller's list.
 */
package com.alrito.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.alrito.installer.InstallationChecker.CheckType;
import com.alrito.installer.InstallationChecker.FailedCheck;
import com.alrito.installer.cloud.CloudInstallationInfo;
import com.alrito.upgrader.Upgrader;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class InstallationCheckerTest {
    /**
     * The running JVM's home is given to the fixture as its JDK.
     */
    private static final String JAVA_HOME = System.getProperty("java.home");

    @TempDir
    Path dir;

    private static List<String> descriptions(List<FailedCheck> checks) {
        return checks.stream().map(FailedCheck::description).toList();
    }

    private static Optional<FailedCheck> find(List<FailedCheck> checks, String text) {
        return checks.stream().filter(c -> c.description().contains(text)).findFirst();
    }

    private static CloudInstallationInfo info(String serverAddress) {
        CloudInstallationInfo info = new CloudInstallationInfo();
        info.setServerAddress(serverAddress);
        return info;
    }

    /**
     * Writes a Server element with a free shutdown port around the given connectors and returns
     * the Tomcat folder; calling it again overwrites the same file.
     */
    private Path serverXml(String connectors) throws Exception {
        Path tomcat = Files.createDirectories(dir.resolve("tomcat/conf")).getParent();
        Files.writeString(tomcat.resolve("conf/server.xml"), "<Server port=\"%d\">\n  <Service name=\"Catalina\">\n%s  </Service>\n</Server>\n"
                .formatted(TomcatFixture.freePort(), connectors));
        return tomcat;
    }

    @Test
    void checksReportTheTomcatFolderAndEachFixChangesTheNextRun() throws Exception {
        Path tomcat = TomcatFixture.create(dir, JAVA_HOME, 8080);

        List<FailedCheck> checks = InstallationChecker.checkTomcatInstallation(tomcat.toString(), null);

        List<String> found = descriptions(checks);
        // Failures a fresh fixture is expected to show.
        for (String expected : List.of("Could not connect to database", "Startup type for service tomcat10 is not Automatic (Delayed Start)",
                "index.html for redirection does not exist", "Max Memory is 1024 MB", "javaagent",
                "-XX:-OmitStackTraceInFastThrow is not enabled", "user.language not specified", "bindOnInit is enabled")) {
            assertTrue(find(checks, expected).isPresent(), expected + " not in " + found);
        }
        // Checks the fixture must pass.
        for (String passed : List.of("Log on as", "Tomcat version", "it must be java 21", "already installed", "Server address")) {
            assertFalse(find(checks, passed).isPresent(), passed + " in " + found);
        }

        // Each of these fixers reports success and its check is gone on the next run; Max Memory
        // is left unfixed and still reported.
        for (String fixed : List.of("Startup type", "index.html", "OmitStackTraceInFastThrow", "user.language", "bindOnInit")) {
            assertTrue(find(checks, fixed).orElseThrow().fixer().fix(), fixed);
        }
        List<FailedCheck> after = InstallationChecker.checkTomcatInstallation(tomcat.toString(), null);
        for (String fixed : List.of("Startup type", "index.html", "OmitStackTraceInFastThrow", "user.language", "bindOnInit")) {
            assertFalse(find(after, fixed).isPresent(), fixed + " in " + descriptions(after));
        }
        assertTrue(find(after, "Max Memory").isPresent());
    }

    @Test
    void aMissingFolderOrACheckThatThrowsEndsInOneFatalEntry() throws Exception {
        // A missing folder gives exactly one entry, with no other checks run.
        String missing = dir.resolve("missing").toString();
        assertEquals(List.of("Can not find tomcat 10 path: " + missing),
                descriptions(InstallationChecker.checkTomcatInstallation(missing, null)));

        Path tomcat = TomcatFixture.create(dir, JAVA_HOME, 8080);
        // With the JDK's java.exe gone a check throws an IOException; the dialog still opens, and
        // after Close the callback gets a single fatal entry carrying the exception text.
        Files.delete(dir.resolve("jdk/bin/java.exe"));
        CompletableFuture<List<FailedCheck>> received = new CompletableFuture<>();
        InstallationChecker.performCheckAndShowDialog(tomcat.toString(), null, received::complete);
        JFrame checks = SwingTestSupport.frame("Installation Checks");
        // Close is clicked on the event thread because the dialog belongs to Swing.
        SwingUtilities.invokeAndWait(SwingTestSupport.button(checks, JButton.class, "Close")::doClick);
        List<FailedCheck> left = received.get(1, TimeUnit.MINUTES);
        assertEquals(1, left.size());
        assertTrue(left.getFirst().fatal());
        assertTrue(left.getFirst().description().startsWith("Could not check the installation: java.io.IOException"),
                left.getFirst().description());
    }

    @Test
    void memoryJavaVersionAndInstalledRules() throws Exception {
        Path tomcat = TomcatFixture.create(dir, JAVA_HOME, 8080, "--ServiceUser", "NT AUTHORITY\\LocalService");
        // 10000 MB is reported as fatal while 10001 MB below is not reported, so the limit sits
        // between them.
        assertEquals(0, InstallationChecker.updateMaxMemory(tomcat.toString(), "10000"));
        List<FailedCheck> checks = InstallationChecker.checkTomcatInstallation(tomcat.toString(), null);
        assertTrue(find(checks, "Max Memory is 10000 MB").orElseThrow().fatal());
        assertTrue(find(checks, "Log on as  for service tomcat10 is not Local System").isPresent());

        assertEquals(0, InstallationChecker.updateMaxMemory(tomcat.toString(), "10001"));
        // A lib/nc.jar in the Tomcat folder makes the fatal already-installed check appear.
        Files.writeString(tomcat.resolve("lib/nc.jar"), "");
        checks = InstallationChecker.checkTomcatInstallation(tomcat.toString(), null);
        assertFalse(find(checks, "Max Memory").isPresent());
        assertTrue(find(checks, "System is already installed, can not install again").orElseThrow().fatal());

        // Needs a JDK 17 under /usr/lib/jvm and is skipped otherwise; it must fail the Java
        // version rule without failing the Tomcat version check.
        Optional<Path> java17 = Files.list(Path.of("/usr/lib/jvm")).filter(p -> p.getFileName().toString().contains("17"))
                .filter(p -> Files.isExecutable(p.resolve("bin/java"))).findFirst();
        assumeTrue(java17.isPresent(), "a JDK 17 is needed");
        Path old = TomcatFixture.create(Files.createDirectories(dir.resolve("old")), java17.get().toString(), 8080);
        checks = InstallationChecker.checkTomcatInstallation(old.toString(), null);
        assertTrue(find(checks, "version is 17").orElseThrow().description().endsWith("it must be java 21 or newer"),
                descriptions(checks).toString());
        assertFalse(find(checks, "Tomcat version").isPresent());
    }

    @Test
    void bindOnInitIsReportedAbsentOrTrueAndBothFixersSetItFalse() throws Exception {
        // A connector with no bindOnInit counts as enabled; the fixer inserts bindOnInit="false"
        // as its first attribute.
        Path tomcat = serverXml("    <Connector port=\"8080\" protocol=\"HTTP/1.1\"/>\n");
        List<FailedCheck> checks = new ArrayList<>();
        InstallationChecker.checkBinOnInitAndServerAddress(checks, tomcat.toString(), info("http://localhost:8080/"), false);
        FailedCheck absent = checks.getFirst();
        assertEquals(1, checks.size());
        assertTrue(absent.description().startsWith("bindOnInit is enabled"));
        assertTrue(absent.fixer().fix());
        assertTrue(Files.readString(tomcat.resolve("conf/server.xml")).contains("<Connector bindOnInit=\"false\" port=\"8080\""));

        // One connector true and one false: only one bindOnInit entry appears, and the address
        // check names 8443, the second connector's port.
        serverXml("    <Connector port=\"8080\" bindOnInit=\"true\"/>\n    <Connector port=\"8443\" bindOnInit=\"false\"/>\n");
        checks.clear();
        InstallationChecker.checkBinOnInitAndServerAddress(checks, tomcat.toString(), info("http://localhost:8080/"), false);
        assertEquals(List.of("bindOnInit is set to true, Please set it to false, this helps minimize system startup time if you have many users logged-in",
                "Server address (http://localhost:8080/) does not contain tomcat port 8443, please configure it correctly or press on Fix"),
                descriptions(checks));
        // A single fix sets bindOnInit to false on every connector, including the one that was
        // already false.
        assertTrue(checks.getFirst().fixer().fix());
        NodeList connectors = Upgrader.loadXmlFile(tomcat.resolve("conf/server.xml").toFile()).getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            assertEquals("false", ((Element) connectors.item(i)).getAttribute("bindOnInit"));
        }
        checks.clear();
        InstallationChecker.checkBinOnInitAndServerAddress(checks, tomcat.toString(), info("http://localhost:8080/"), false);
        assertFalse(find(checks, "bindOnInit").isPresent());

        serverXml("    <Connector port=\"8080\" bindOnInit=\"true\"/>\n");
        checks.clear();
        InstallationChecker.checkBinOnInitAndServerAddress(checks, tomcat.toString(), info("http://localhost:8080/"), false);
        // server.xml is deleted before fixing, so the fixer reports failure.
        Files.delete(tomcat.resolve("conf/server.xml"));
        assertFalse(checks.getFirst().fixer().fix());
    }

    @Test
    void serverAddressMustHoldTheConnectorPortAndItsFixerSetsIt() throws Exception {
        Path tomcat = serverXml("    <Connector port=\"8181\" bindOnInit=\"false\"/>\n");
        CloudInstallationInfo info = info("http://localhost:8080/");
        List<FailedCheck> checks = new ArrayList<>();
        InstallationChecker.checkBinOnInitAndServerAddress(checks, tomcat.toString(), info, false);
        FailedCheck check = checks.getFirst();
        assertEquals(1, checks.size());
        assertTrue(check.fatal());
        assertEquals(CheckType.InvalidServerAddress, check.checkType());

        assertTrue(check.fixer().fix());
        assertEquals("http://localhost:8181/", info.serverAddress());
        checks.clear();
        InstallationChecker.checkBinOnInitAndServerAddress(checks, tomcat.toString(), info, false);
        assertEquals(List.of(), checks);
    }

    @Test
    void aPortHeldOutsideTheTomcatFolderIsFatal() throws Exception {
        // Holds a loopback port open from this JVM, whose java lies outside the Tomcat folder; the
        // last argument true makes the port check run, and it names the process and its canonical
        // path.
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = held.getLocalPort();
            Path tomcat = serverXml("    <Connector port=\"" + port + "\" bindOnInit=\"false\"/>\n");
            List<FailedCheck> checks = new ArrayList<>();
            InstallationChecker.checkBinOnInitAndServerAddress(checks, tomcat.toString(), info("http://localhost:" + port + "/"), true);
            String java = new File(JAVA_HOME, "bin/java").getCanonicalPath();
            assertEquals(List.of("There is a process java (" + java + ") outside of tomcat folder using the port " + port),
                    descriptions(checks));
        }
    }
}
