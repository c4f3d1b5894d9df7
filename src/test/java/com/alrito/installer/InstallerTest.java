/*
 * Exercises the installer from several entry points: a text-mode run in a child JVM,
 * installBehindKeyCheck against a temporary Tomcat folder and a generated extras zip, the Swing
 * main window's check-and-fix flow, the context XML generator, war splitting through main, the
 * Tomcat config writer, and downloads from a loopback HTTP server. Each test works only inside its
 * own temporary directory. info() fills a RecordingInfo with fixed answers, so an install outcome
 * is read from its errors list and ok flag rather than from dialogs.
 */
package com.alrito.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrito.common.utilities.StringUtils;
import com.alrito.installer.cloud.CloudInstallationInfo;
import com.alrito.installer.cloud.TomcatConfigWriter;
import com.alrito.upgrader.ProcessesUtil;
import com.alrito.upgrader.migrator.TomcatExeArgsParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class InstallerTest {
    /**
     * The zip entry the installer looks for to accept an extras file; otherZip in
     * installErrorsEndTheInstallAtTheirCheck lacks it and is rejected as not valid. When present,
     * it is copied as lib/nama-event-bus-0.0.1-SNAPSHOT.jar.
     */
    private static final String MARKER = "extras/tomcat-server/lib/nama-event-bus-0.0.1-SNAPSHOT.jar";

    /**
     * JUnit injects a fresh directory for each test, and emptyTomcat, extras and the fixtures all
     * resolve under it, so no files are shared between tests.
     */
    @TempDir
    Path dir;

    /**
     * Answers set in code, keeping what the install reports.
     */
    static class RecordingInfo extends CloudInstallationInfo {
        /**
         * Every message passed to error, in call order; tests compare the whole list, so an
         * unexpected extra error fails them too.
         */
        final List<String> errors = new ArrayList<>();
        /**
         * Set only by ok(), so it stays false when the install stops at an error.
         */
        boolean ok;

        @Override
        public void error(String message) {
            errors.add(message);
        }

        @Override
        public void ok() {
            ok = true;
        }
    }

    /**
     * Sets every value the install reads; the key string is expected verbatim in lib/nama.key, and
     * the customer name also becomes serverid in nama.properties, as the assertions below show.
     */
    private RecordingInfo info(Path extras, Path tomcat, String customer) {
        RecordingInfo info = new RecordingInfo();
        info.setKey("key-from-the-vendor");
        info.setDataBaseType("sqlserver");
        info.setDataBaseServer("dbhost");
        info.setDatabasePort("1433");
        info.setDatabaseName("erp");
        info.setDatabaseUserName("erpuser");
        info.setDatabasePassword("secret");
        info.setErpWarsPath(extras.toString());
        info.setTomcatPath(tomcat.toString());
        info.setTomcatServiceName("tomcat-under-test");
        info.setCustomerName(customer);
        return info;
    }

    /**
     * Creates only conf, webapps and lib, the three folders the install requires; removing webapps
     * yields the "Could not find conf, webapps, and lib folders" error. Each call returns the same
     * dir/tomcat path.
     */
    private Path emptyTomcat() throws IOException {
        Path tomcat = dir.resolve("tomcat");
        for (String folder : List.of("conf", "webapps", "lib")) {
            Files.createDirectories(tomcat.resolve(folder));
        }
        return tomcat;
    }

    /**
     * Writes each map key as an entry name with its bytes as content; Map.of has no fixed
     * iteration order, so nothing may depend on entry order. Closing the stream through
     * try-with-resources writes the zip's central directory, without which the file is unreadable.
     */
    static void zip(Path zip, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (var entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
    }

    private Path extras() throws IOException {
        Path extras = dir.resolve("extras.zip");
        // Two jars under extras/tomcat-server/lib and this platform's native library under
        // extras/native are expected in Tomcat's lib, while extras/readme.txt lies outside both
        // folders and must not be copied.
        zip(extras, Map.of(MARKER, bytes("bus"), "extras/tomcat-server/lib/erp-lib.jar", bytes("lib"),
                "extras/native/" + Platform.getProperDLLName(), bytes("native"), "extras/readme.txt", bytes("skip")));
        return extras;
    }

    /**
     * UTF-8 matches what Files.readString decodes by default, so written and read-back text
     * compare equal.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void textModeEndsWithTheLicenceServersRefusal() throws Exception {
        // Starts Installer's main in a separate JVM with the same classpath and headless AWT, so
        // it runs in text mode; merging stderr into stdout lets one string carry every message.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin/java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Installer.class.getName())
                .redirectErrorStream(true).start();
        // Answers the customer-name prompt with "acme", then closes stdin so any later prompt sees
        // end of input instead of hanging.
        process.getOutputStream().write(bytes("acme\n"));
        process.getOutputStream().close();
        // All output is read before waitFor, so the child can never block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit status 255 is expected; the captured output is the failure message so a mismatch
        // shows what the installer printed.
        assertEquals(255, process.waitFor(), output);
        assertTrue(output.contains("please type the customer name"), output);
        assertTrue(output.contains("Could not request a key, reason: No key was issued for acme"), output);
        assertTrue(output.contains("The key was refused"), output);
    }

    @Test
    void installBehindTheKeyCheckFillsTheTomcatFolder() throws Exception {
        Path tomcat = emptyTomcat();
        RecordingInfo info = info(extras(), tomcat, "acme");
        // These two values become the server and subserver lines at the end of nama.properties.
        info.setSubServer("branch-1");
        info.setServerAddress("http://localhost:8080/");

        new Installer().installBehindKeyCheck(info);

        assertEquals(List.of(), info.errors);
        assertTrue(info.ok);
        assertEquals("bus", Files.readString(tomcat.resolve("lib/nama-event-bus-0.0.1-SNAPSHOT.jar")));
        assertEquals("lib", Files.readString(tomcat.resolve("lib/erp-lib.jar")));
        assertEquals("native", Files.readString(tomcat.resolve("lib/" + Platform.getProperDLLName())));
        // readme.txt sits outside the copied folders, so it must not appear in lib.
        assertFalse(Files.exists(tomcat.resolve("lib/readme.txt")));
        // Reads the installation back from the Tomcat folder, proving the database values written
        // by the install round-trip unchanged.
        InstallationInfoProvider readBack = InstallationChecker.createInfoFromPath(tomcat.toString());
        assertEquals(List.of("dbhost", "1433", "erp", "erpuser", "secret"), List.of(readBack.dataBaseServer(),
                readBack.databasePort(), readBack.databaseName(), readBack.databaseUserName(), readBack.databasePassword()));
        assertEquals("http://localhost:8080/", readBack.serverAddress());
        // Line order is asserted exactly: dbtype, customer, serverid (equal to the customer),
        // tomcatservice, then server and subserver.
        List<String> properties = Files.readAllLines(tomcat.resolve("lib/nama.properties"));
        assertEquals(List.of("dbtype=sqlserver", "customer=acme", "serverid=acme", "tomcatservice=tomcat-under-test",
                "server=http://localhost:8080/", "subserver=branch-1"), properties);
        assertEquals("key-from-the-vendor", Files.readString(tomcat.resolve("lib/nama.key")));
        // Only a USD row after the first line is checked, not the file's full content.
        assertTrue(Files.readString(tomcat.resolve("lib/currency.csv")).contains("\nUSD,"));
    }

    @Test
    void propertiesAddTheDemoRecipientsForDmoCustomers() throws Exception {
        Path tomcat = emptyTomcat();
        // With customer "acme-dmo" the expected file ends with send-sms-only-to and
        // send-emails-only-to lines, which the "acme" install above does not get; guiserver and
        // sub-release replace server and subserver because only those are set here.
        RecordingInfo info = info(extras(), tomcat, "acme-dmo");
        info.setGuiServerURL("https://erp.example.test/");
        info.setSubRelease("r2");

        new Installer().installBehindKeyCheck(info);

        assertEquals(List.of("dbtype=sqlserver", "customer=acme-dmo", "serverid=acme-dmo",
                "tomcatservice=tomcat-under-test", "guiserver=https://erp.example.test/", "sub-release=r2",
                "send-sms-only-to=012345678910", "send-emails-only-to=nomail@vendor.example"),
                Files.readAllLines(tomcat.resolve("lib/nama.properties")));
    }

    @Test
    void installErrorsEndTheInstallAtTheirCheck() throws Exception {
        Path tomcat = emptyTomcat();
        // First failure: the extras path does not exist.
        RecordingInfo missingFile = info(dir.resolve("missing.zip"), tomcat, "acme");
        new Installer().installBehindKeyCheck(missingFile);
        assertEquals(List.of("Could not find extras file " + dir.resolve("missing.zip") + " or Path is directory"),
                missingFile.errors);

        // Second failure: the extras zip is valid but webapps is gone.
        Files.delete(tomcat.resolve("webapps"));
        RecordingInfo notTomcat = info(extras(), tomcat, "acme");
        new Installer().installBehindKeyCheck(notTomcat);
        assertEquals(List.of("Could not find conf, webapps, and lib folders in tomcat installation directory"),
                notTomcat.errors);

        // Third failure: the Tomcat folder is complete again, but the zip lacks MARKER.
        Files.createDirectories(tomcat.resolve("webapps"));
        Path otherZip = dir.resolve("other.zip");
        zip(otherZip, Map.of("extras/tomcat-server/lib/erp-lib.jar", bytes("lib")));
        RecordingInfo noMarker = info(otherZip, tomcat, "acme");
        new Installer().installBehindKeyCheck(noMarker);
        assertEquals(List.of("It seems the extras file is not valid. Provided path is " + otherZip), noMarker.errors);

        // No case reports ok, and lib and conf stay empty, so each error stops the install before
        // anything is written.
        assertFalse(missingFile.ok || notTomcat.ok || noMarker.ok);
        assertArrayEquals(new String[0], tomcat.resolve("lib").toFile().list());
        assertArrayEquals(new String[0], tomcat.resolve("conf").toFile().list());
    }

    /**
     * Button texts under root in component order, with empty-text buttons left out so the lists
     * compared below hold only labelled buttons.
     */
    private static List<String> buttonTexts(Container root) {
        return SwingTestSupport.components(root).filter(JButton.class::isInstance).map(b -> ((JButton) b).getText())
                .filter(text -> !text.isEmpty()).toList();
    }

    @Test
    void installInTheMainWindowFixesTheChecksAndStopsAtTheCriticalOnesLeft() throws Exception {
        Path tomcat = TomcatFixture.create(dir, System.getProperty("java.home"), 8080);
        // Kept to prove later that the stopped install left context.xml untouched.
        String context = Files.readString(tomcat.resolve("conf/context.xml"));
        SwingInstallationInfoDialog window = new SwingInstallationInfoDialog(new Installer());
        try {
            SwingTestSupport.field(window, "Tomcat Folder:").setText(tomcat.toString());
            // Clicked on the event thread; the Installation Checks frame it opens is then found by
            // polling the showing windows for its title.
            SwingUtilities.invokeAndWait(() -> SwingTestSupport.button(window, JButton.class, "Install").doClick());

            JFrame checks = SwingTestSupport.frame("Installation Checks");
            List<String> labels = SwingTestSupport.components(checks).filter(JLabel.class::isInstance).map(l -> ((JLabel) l).getText()).toList();
            assertTrue(labels.contains("System Configuration Issues"), labels.toString());
            for (String listed : List.of("Could not connect to database", "Max Memory is 1024 MB", "javaagent", "Startup type")) {
                assertTrue(labels.stream().anyMatch(l -> l.contains(listed)), listed + " not in " + labels);
            }
            JButton fixAll = SwingTestSupport.button(checks, JButton.class, "Fix All Issues");
            // Fixing the memory issue asks for a value through an input JOptionPane, recognised
            // among the showing components by getWantsInput.
            SwingUtilities.invokeAndWait(fixAll::doClick);
            JOptionPane question = SwingTestSupport.waitFor("memory question", () -> SwingTestSupport.showing().filter(c -> c instanceof JOptionPane p && p.getWantsInput())
                    .map(JOptionPane.class::cast).findFirst());
            SwingUtilities.invokeAndWait(() -> {
                // 12000 MB is typed here and later read back from the service configuration.
                SwingTestSupport.components(question).filter(JTextField.class::isInstance).map(JTextField.class::cast).findFirst().orElseThrow().setText("12000");
                SwingTestSupport.button(question, JButton.class, "OK").doClick();
            });
            // Optional.of(true).filter stays empty while any button still reads "Fixing...", so
            // the wait ends once every fix has finished.
            SwingTestSupport.waitFor("end of the fixes", () -> Optional.of(true).filter(done -> !buttonTexts(checks).contains("Fixing...")));
            List<String> buttons = buttonTexts(checks);
            // Seven checks end as Fixed and exactly one stays Critical; Fix All Issues is then
            // disabled.
            assertEquals(7, Collections.frequency(buttons, "Fixed"), buttons.toString());
            assertEquals(List.of("Critical", "Fix All Issues", "Close"), buttons.stream().filter(t -> !t.equals("Fixed")).toList());
            assertFalse(fixAll.isEnabled());

            // Reads the service back: max memory 12000, delayed start reported by sc qc, and a
            // javaagent jar placed in Tomcat's lib whose manifest names a Premain-Class.
            TomcatExeArgsParser service = TomcatExeArgsParser.fetchAndParse(tomcat.toString());
            assertEquals(12000, service.getMaxMemoryInMB());
            assertTrue(ProcessesUtil.runProcessAndGetOutput("sc", "qc", TomcatFixture.SERVICE).toString().contains("(DELAYED)"));
            try (JarFile agent = new JarFile(StringUtils.substringAfter(service.getJvmOptions9(), "-javaagent:").trim())) {
                assertEquals(tomcat.resolve("lib").toFile(), new File(agent.getName()).getParentFile());
                assertTrue(agent.getManifest().getMainAttributes().getValue("Premain-Class").contains("Instrument"));
            }

            // invokeLater rather than invokeAndWait, because Close shows a modal message dialog
            // that would block the event-thread call; closeMessageDialog closes it from this
            // thread.
            SwingUtilities.invokeLater(SwingTestSupport.button(checks, JButton.class, "Close")::doClick);
            assertEquals("Critical installation checks are left, please fix them and press Install again",
                    SwingTestSupport.closeMessageDialog());
            // With a critical check left the install stops: no nama.properties is written and
            // context.xml is byte-for-byte the same.
            assertFalse(Files.exists(tomcat.resolve("lib/nama.properties")));
            assertEquals(context, Files.readString(tomcat.resolve("conf/context.xml")));
        } finally {
            // Disposed even when an assertion fails, so later tests do not find this window among
            // the showing ones.
            window.dispose();
        }
    }

    @Test
    void contextFileUncommentsOneResourceForEachDatabaseType() throws Exception {
        // One expected URL prefix per database type, all built from host db, port 1433 and
        // database erp.
        Map<String, String> urls = Map.of("sqlserver", "jdbc:sqlserver://db:1433;database=erp;",
                "oracle19", "jdbc:oracle:thin:@//db:1433/erp", "mysql", "jdbc:mysql://db:1433/erp?");
        for (var type : urls.entrySet()) {
            // The user name and password hold &, <, " and ', so parsing proves they are escaped as
            // XML attribute values; each type must leave exactly one Resource element in the
            // document.
            String xml = Installer.createContextFile("db", "1433", "erp", "erp&user", "<se\"cr'et>", type.getKey());
            NodeList resources = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(bytes(xml))).getElementsByTagName("Resource");
            assertEquals(1, resources.getLength(), type.getKey());
            Element resource = (Element) resources.item(0);
            assertEquals("jdbc/nama", resource.getAttribute("name"));
            assertTrue(resource.getAttribute("url").startsWith(type.getValue()), resource.getAttribute("url"));
            assertEquals("erp&user", resource.getAttribute("username"));
            assertEquals("<se\"cr'et>", resource.getAttribute("password"));
        }
    }

    @Test
    void folderArgumentCompressesTheWars() throws Exception {
        Path wars = Files.createDirectories(dir.resolve("wars"));
        // Each war holds one jar under WEB-INF/lib; erp.war also has index.jsp outside it, which
        // must be ignored.
        zip(wars.resolve("erp.war"), Map.of("WEB-INF/lib/erp-core.jar", bytes("core"), "index.jsp", bytes("page")));
        zip(wars.resolve("basic-services.war"), Map.of("WEB-INF/lib/services.jar", bytes("services")));

        // Given a folder, main extracts the WEB-INF/lib jars next to the wars and writes
        // compressAll.sh to delete them from each war and extractAll.bat to put them back.
        Installer.main(new String[]{wars.toString()});

        assertEquals("core", Files.readString(wars.resolve("WEB-INF/lib/erp-core.jar")));
        assertEquals("services", Files.readString(wars.resolve("WEB-INF/lib/services.jar")));
        List<String> compressAll = Files.readAllLines(wars.resolve("compressAll.sh"));
        // One zip -d line per war, two wars here.
        assertEquals(2, compressAll.size());
        assertTrue(compressAll.contains("zip -d erp.war WEB-INF/lib/*"));
        assertTrue(compressAll.contains("zip -d basic-services.war WEB-INF/lib/*"));
        String extractAll = Files.readString(wars.resolve("extractAll.bat"));
        // The two spaces after the war name and the trailing space are part of the expected text.
        assertTrue(extractAll.contains("jar -uf erp.war  \"WEB-INF/lib/erp-core.jar\" "));
        assertTrue(extractAll.contains("jar -uf basic-services.war  \"WEB-INF/lib/services.jar\" "));
        assertFalse(extractAll.contains("index.jsp"));
    }

    @Test
    void codeSetTomcatConfigGivesNameValueLines() {
        // Only the service name and HTTP port are set; every other key is still written, as
        // "Name=" with an empty value.
        TomcatConfigWriter config = new TomcatConfigWriter();
        config.setTomcatServiceName("erp");
        config.setTomcatPortHttp("8080");
        String text = config.asString();
        assertTrue(text.startsWith("JavaHome=\nTomcatPortShutdown=\nTomcatPortHttp=8080\n"), text);
        // The one service name also fills the default name and derives both executable names,
        // erp.exe and erpw.exe.
        assertTrue(text.contains("\nTomcatServiceDefaultName=erp\nTomcatServiceName=erp\n"
                + "TomcatServiceFileName=erp.exe\nTomcatServiceManagerFileName=erpw.exe\n"), text);
        assertTrue(text.endsWith("TomcatAdminRoles=\n"), text);
    }

    @Test
    void downloadsFromAServerOnThisMachine() throws Exception {
        // Seeded random bytes, so the 5000-byte body is the same on every run.
        byte[] body = new byte[5000];
        new Random(7).nextBytes(body);
        // Loopback with port 0 picks a free port; a backlog of 0 leaves the queue length to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/extras.zip", exchange -> {
            // no length is sent for the chunked one
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getQuery() == null ? body.length : 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String site = "http://localhost:" + server.getAddress().getPort();
        try {
            List<Long> progress = new ArrayList<>();
            // A one-element array, because the anonymous handler can only write to an effectively
            // final variable.
            long[] length = new long[1];
            // The handler gets the content length once and a running total of bytes read, so the
            // last progress value equals the full 5000.
            File file = FileDownloader.download(site + "/extras.zip",
                    new ProgressHandler() {
                        @Override
                        public void onContentLengthAvailable(long contentLength) {
                            length[0] = contentLength;
                        }

                        @Override
                        public void onReadProgress(long read) {
                            progress.add(read);
                        }
                    }, dir.resolve("extras.zip").toFile());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertEquals(5000, length[0]);
            assertEquals(5000L, progress.getLast());

            // the download window hands on the file only once it has come
            CompletableFuture<File> chunked = new CompletableFuture<>();
            // Called on the event thread because it opens Swing UI; chunked.get below waits up to
            // a minute for the callback.
            SwingUtilities.invokeAndWait(() -> SwingDialogFileDownloader.download(null, dir.resolve("chunked.zip").toFile(), site + "/extras.zip?chunked", chunked::complete));
            assertArrayEquals(body, Files.readAllBytes(chunked.get(1, TimeUnit.MINUTES).toPath()));
            List<File> handedOn = new ArrayList<>();
            // Only /extras.zip has a handler, so the JDK server answers 404 here, which
            // HttpURLConnection reports as FileNotFoundException in the dialog, and the callback
            // is never called.
            SwingUtilities.invokeAndWait(() -> SwingDialogFileDownloader.download(null, dir.resolve("missing.zip").toFile(), site + "/missing.zip", handedOn::add));
            assertTrue(SwingTestSupport.closeMessageDialog().startsWith("Could not download " + site + "/missing.zip: java.io.FileNotFoundException"));
            assertEquals(List.of(), handedOn);
        } finally {
            // Stops with no delay, even when an assertion failed.
            server.stop(0);
        }
    }
}
