/*
 * Installs add-ons into an existing Tomcat folder once the key is accepted. It checks the extras
 * archive and the server folders, stops the service and waits until it lets go of the native
 * library, then copies the library jars and the platform's native library out of the archive into
 * lib. After that it writes context.xml, the properties file, the key and a currency table, and
 * may run the automatic upgrader. Settings come in and every message goes out through an
 * InstallationInfoProvider; any command-line argument hands the run to Compactor instead.
 */
package com.alrito.installer;

import com.google.common.base.Strings;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.alrito.common.utilities.Base64;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.upgrader.AutoUpgrader;
import com.alrito.upgrader.UIUtils;
import com.alrito.upgrader.UpgLcMngr;
import com.alrito.upgrader.UpgradeInfoProvider;
import com.alrito.upgrader.migrator.Tomcat10Migrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class Installer {

    /**
     * Any argument hands the whole run to Compactor.main. Without arguments, UIUtils.isAdmin must
     * pass before any settings are collected.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            Compactor.main(args);
            return;
        }
        if (!UIUtils.isAdmin()) {
            InstallationInfoUtil.error("You must run this installer as admin"
                    + "\n"
                    + "(if on windows there is a js file, install-nama-erp.js, click on it."
                    + "\n"
                    + "Or run cmd as administrator and go to the installer folder and type: \njava -jar nama-installer-0.0.1-SNAPSHOT.jar"
                    );
            return;
        }
        // prompt either installs at once from text-mode input or opens the Swing dialog, which
        // receives this Installer.
        InstallationInfoUtil.prompt(new Installer());
    }

    public void install(InstallationInfoProvider info) {
        // A refused key ends the installation here, once confirmKey has reported it.
        if (confirmKey(info) == 0) {
            installBehindKeyCheck(info);
        }
    }

    /**
     * The steps after the key check.
     */
    void installBehindKeyCheck(InstallationInfoProvider info) {
        try {
            String erpwarsPath = info.erpWarsPath();
            File extrasFile = new File(erpwarsPath);
            // Each check returns once it has reported through info.error.
            if (!extrasFile.exists() || !extrasFile.isFile()) {
                info.error("Could not find extras file " + erpwarsPath + " or Path is directory");
                return;
            }
            String tomcatPath = info.tomcatPath();
            File tomcatDir = new File(tomcatPath);
            if (!tomcatDir.exists() || !tomcatDir.isDirectory()) {
                info.error("Could not find specified directory or Path is not directory");
                return;
            }
            if (!Tomcat10Migrator.validateTomcatPath(tomcatDir)) {
                info.error(
                        "Could not find conf, webapps, and lib folders in tomcat installation directory");
                return;
            }
            // The archive is opened as a zip here only to confirm that it holds the event-bus jar
            // under extras/tomcat-server/lib; writeData reads it again later as a stream. If the
            // entry is missing, or ZipFile cannot open the file and throws, the install stops
            // before the server is touched.
            try (ZipFile zif = new ZipFile(extrasFile)) {
                ZipEntry entry = zif.getEntry("extras/tomcat-server/lib/nama-event-bus-0.0.1-SNAPSHOT.jar");
                if (entry == null) {
                    info.error("It seems the extras file is not valid. Provided path is "
                            + extrasFile.getAbsolutePath());
                    return;
                }
            }
            // The service is stopped and the old native library removed before anything is copied,
            // because the copy overwrites files in lib, that library among them.
            stopTomcat(info, new File(tomcatDir.getAbsolutePath() + "/lib"));
            writeData(extrasFile, tomcatDir, info);
            // ok is reached only when the upgrader, or its skipping, returns without throwing.
            runUpgraderIfNeeded(info);
            info.ok();
        } catch (Exception e) {
            info.error("Failed: " + e);
        }

    }

    /**
     * Returns 0 when UpgLcMngr.checkKey answers "valid" in any letter case. Any other answer is
     * itself the error text passed to info.error, and -1 is returned.
     */
    private int confirmKey(InstallationInfoProvider info) {
        String pwd = info.pwd();
        String v = check(pwd);
        if ("valid".equalsIgnoreCase(v)) {
            return 0;
        } else {
            info.error(v);
            return -1;
        }
    }

    /**
     * The upgrader is told that the update is forced and allowed, works in the server folder,
     * reports through info.error, writes no output file and is given an empty string as the
     * current version.
     */
    private void runUpgraderIfNeeded(InstallationInfoProvider info) throws IOException {
        if (info.shouldStartUpgrader()) {
            AutoUpgrader.upgrade(new UpgradeInfoProvider() {
                @Override
                public void errorMsg(String msg) {
                    info.error(msg);
                }

                @Override
                public boolean isForcedUpdate() {
                    return true;
                }

                @Override
                public String getWorkingDirectory() {
                    return info.tomcatPath();
                }

                @Override
                public String getApplicationVersion() {
                    return "";
                }

                @Override
                public boolean canMakeUpgrade() {
                    return true;
                }

                @Override
                public String getCustomerName() {
                    return info.customerName();
                }

                @Override
                public String getSubRelease() {
                    return info.subRelease();
                }

                @Override
                public String getTomcatServiceName() {
                    return info.tomcatServiceName();
                }

                @Override
                public String JAR_NAME() {
                    return "nama-upgrader-wget.jar";
                }

                @Override
                public void upgradeAboutToStart() throws IOException {
                }

                @Override
                public boolean outputToFile() {
                    return false;
                }

                @Override
                public String fetchCrmAlritoUrl() {
                    return "https://crm.vendor.example";
                }
            });
        }
    }

    /**
     * Uses the init script named after the service under /etc/init.d when that file exists, and
     * the service command otherwise; the caller appends " stop" to either. Example: a service
     * named tc gives "/etc/init.d/tc stop" or "service tc stop".
     */
    private String linuxTomcatService(InstallationInfoProvider info) {
        String initD = "/etc/init.d/" + info.tomcatServiceName();
        if (new File(initD).exists()) {
            return initD;
        }
        return "service " + info.tomcatServiceName();
    }

    /**
     * On Windows and Linux the stop command is run and awaited, but waitFor covers only that
     * command, so the delete loop below is what waits for the server. On other systems no stop
     * command runs. If the library file is absent the method returns at once.
     */
    private void stopTomcat(InstallationInfoProvider info, File tomcatLib) throws Exception {
        if (Platform.isWindows()) {
            Runtime.getRuntime().exec("net stop " + info.tomcatServiceName()).waitFor();
        } else if (Platform.isLinux()) {
            Runtime.getRuntime().exec(linuxTomcatService(info) + " stop").waitFor();
        }

        File dllFile = new File(tomcatLib.getAbsolutePath() + "/" + Platform.getProperDLLName());
        int waiting = 0;
        if (!dllFile.exists()) {
            return;
        }
        // The native library can only be deleted once the server has released it
        do {
            // It retries every 3 seconds until the delete succeeds; after 500 tries the install
            // ends with an error.
            if (waiting > 500) {
                throw new IOException("waited too long for server to stop");
            }
            // An exception from delete is swallowed and counts like a failed attempt.
            try {
                if (dllFile.delete()) {
                    break;
                }
            } catch (Exception e) {
            }

            Thread.sleep(3000);
            waiting++;
            info.info("Waiting for server to stop " + Strings.repeat(".", waiting));
        } while (true);

    }

    private static String check(String key) {
        return UpgLcMngr.checkKey(key);
    }

    /**
     * Reads one length-prefixed number from the front of key and removes it from key. The first
     * char minus 105 is an offset, and the second char minus 97 minus that offset is the length of
     * the Base64 text after them. Example: "ic" followed by four chars gives offset 0 and length
     * 2, so chars 2 and 3 are decoded and the first four chars are cut off.
     */
    private static long sToL(StringBuilder key) {
        int firstChar = key.charAt(1);
        int sCode = key.charAt(0);
        int offset = sCode - 105;
        int length = firstChar - 97 - offset;
        long result = Base64.longFromBase64(key.substring(2, length + 2));
        key.replace(0, length + 2, "");
        return result;
    }

    /**
     * Reads the archive as a stream, as tar when the file name ends in .tar in any case and as zip
     * otherwise. Only two kinds of entries are copied into lib; all others are skipped.
     */
    private static void writeData(File extrasFile, File tomcatDir, InstallationInfoProvider info) throws Exception {
        ArchiveInputStream archiveStream;
        if (FilenameUtils.getExtension(extrasFile.getName()).equalsIgnoreCase("tar")) {
            archiveStream = new TarArchiveInputStream(new FileInputStream(extrasFile));
        } else {
            archiveStream = new ZipArchiveInputStream(new FileInputStream(extrasFile));
        }
        File tomcatLib = new File(tomcatDir.getAbsolutePath() + "/lib");

        File tomcatConf = new File(tomcatDir.getAbsolutePath() + "/conf");

        ArchiveEntry currentEntry;
        // The archive is closed however the copying ends.
        try (archiveStream) {
            while ((currentEntry = archiveStream.getNextEntry()) != null) {
                if (currentEntry.isDirectory()) {
                    continue;
                }
                // Only the last path segment is kept, so nested folders are flattened into lib and
                // a later entry with the same name overwrites an earlier one.
                String entryFileName = FilenameUtils.getName(currentEntry.getName());
                if (currentEntry.getName().startsWith("extras/tomcat-server/lib")) {
                    File destination = new File(tomcatLib.getAbsolutePath() + "/" + entryFileName);
                    info.info("Copying " + currentEntry.getName() + " to " + destination.getAbsolutePath());
                    try (FileOutputStream out = new FileOutputStream(destination)) {
                        // The archive stream ends at the end of the current entry, so only this
                        // entry's bytes are copied.
                        IOUtils.copyLarge(archiveStream, out, 0, currentEntry.getSize());
                    }
                } else if (entryFileName.equals(Platform.getProperDLLName())) {
                    File destination = new File(tomcatLib.getAbsolutePath() + "/" + entryFileName);
                    info.info("Copying " + currentEntry.getName() + " to " + destination.getAbsolutePath());
                    try (FileOutputStream out = new FileOutputStream(destination)) {
                        IOUtils.copyLarge(archiveStream, out, 0, currentEntry.getSize());
                    }
                }
            }
        }

        String contextFileContent = createContextFile(info.dataBaseServer(),
                info.databasePort(),
                info.databaseName(),
                info.databaseUserName(),
                info.databasePassword(),
                info.dataBaseType()
        );
        // These writes replace any existing context.xml, properties file and currency.csv.
        FileUtils.writeStringToFile(new File(tomcatConf.getAbsolutePath() + "/context.xml"), contextFileContent, "utf-8");
        FileUtils.writeStringToFile(new File(tomcatLib.getAbsolutePath() + "/nama.properties"), calcNamaPropertiesContent(info), "utf-8");
        UpgLcMngr.installKey(tomcatDir.getAbsoluteFile().getAbsolutePath(), info.pwd());

        FileUtils.writeStringToFile(new File(tomcatLib.getAbsolutePath() + "/currency.csv"),
                IOUtils.resourceToString("currency.csv.txt", StandardCharsets.UTF_8, Installer.class.getClassLoader()), "utf-8");
    }

    /**
     * Builds the text as one name=value line per entry, ending with the platform line separator.
     * customer and serverid both take the customer name derived from the key; guiserver, server,
     * sub-release and subserver are added only when their value is neither empty nor null.
     */
    private static String calcNamaPropertiesContent(InstallationInfoProvider info) throws IOException {
        StringBuilder rawContent = new StringBuilder();
        append(rawContent, "dbtype", info.dataBaseType());
        append(rawContent, "customer", info.customerName());
        append(rawContent, "serverid", info.customerName());
        append(rawContent, "tomcatservice", info.tomcatServiceName());
        if (ObjectChecker.isNotEmptyOrNull(info.guiServerURL())) {
            append(rawContent, "guiserver", info.guiServerURL());
        }
        if (ObjectChecker.isNotEmptyOrNull(info.serverAddress())) {
            append(rawContent, "server", info.serverAddress());
        }
        if (ObjectChecker.isNotEmptyOrNull(info.subRelease())) {
            append(rawContent, "sub-release", info.subRelease());
        }
        if (ObjectChecker.isNotEmptyOrNull(info.subServer())) {
            append(rawContent, "subserver", info.subServer());
        }
        // The match is case-sensitive, and it adds the two send-only-to entries with fixed values.
        if (info.customerName().contains("dmo")) {
            append(rawContent, "send-sms-only-to", "012345678910");
            append(rawContent, "send-emails-only-to", "nomail@vendor.example");
        }
        return rawContent.toString();
    }

    private static void append(StringBuilder rawContent, String name, String value) {
        rawContent.append(name).append("=").append(value).append(System.lineSeparator());
    }

    private static Properties properties = new Properties();
    private static Method method;

    static {
        try {
            method = properties.getClass().getDeclaredMethod("saveConvert", String.class, boolean.class,
                    boolean.class);
            method.setAccessible(true);
        } catch (Exception e) {
        }
    }

    private static String encode(String text) {
        try {
            return (String) method.invoke(properties, text, true, true);
        } catch (Exception e) {
            return text;
        }
    }

    private static String pad(int i) {

        i = i % 100;
        return (i < 10 ? "0" : "") + i;
    }

    /**
     * Fills the context.xml.txt template from the class path. Each database type has a block
     * framed by start and end markers; every marker starts out as a comment delimiter, and the
     * chosen type's pair is blanked so that only its block stays active. "sqlserver" must match
     * exactly, ignoring case; any type starting with "oracle" in any case, such as "ORACLE_XE",
     * picks Oracle; every other value, an empty one included, picks MySQL. A null type throws
     * NullPointerException.
     */
    public static String createContextFile(String server, String port, String dbname, String username, String passwrd,
                                           String databaseType) throws IOException {
        String mysqlstart = "<!--";
        String mysqlend = "-->";

        String sqlserverstart = "<!--";
        String sqlserverend = "-->";

        String oraclestart = "<!--";
        String oracleend = "-->";

        if ("sqlserver".equalsIgnoreCase(databaseType)) {
            sqlserverstart = "";
            sqlserverend = "";
        } else if (databaseType.toLowerCase().startsWith("oracle")) {
            oraclestart = "";
            oracleend = "";
        } else {
            mysqlstart = "";
            mysqlend = "";
        }

        // Template placeholders: 0 to 4 are the connection values, escaped for the XML attributes
        // they stand in, then the start and end markers in MySQL, SQL Server, Oracle order.
        // MessageFormat treats single quotes in the template as escape characters.
        Escaper xml = XmlEscapers.xmlAttributeEscaper();
        return MessageFormat.format(IOUtils.resourceToString("context.xml.txt", StandardCharsets.UTF_8, Installer.class.getClassLoader()),
                xml.escape(server),
                xml.escape(port),
                xml.escape(dbname),
                xml.escape(username),
                xml.escape(passwrd), mysqlstart, mysqlend,
                sqlserverstart, sqlserverend, oraclestart, oracleend
        );

    }

}
