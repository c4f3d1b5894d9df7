package com.alrito.installer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.util.ServerInfo;
import org.apache.commons.io.FileUtils;

/**
 * A Tomcat 10 folder laid out as the README says for the Windows stand-ins: conf/server.xml,
 * conf/context.xml, webapps/ROOT, lib/catalina.jar, the service executable and version.bat in bin,
 * and its "tomcat10" service installed through //IS with a JDK folder for the given Java.
 */
public class TomcatFixture {
    /**
     * Resolved against the working directory once, when the class loads.
     */
    public static final Path STUBS = Path.of("stubs/windows").toAbsolutePath();
    public static final String SERVICE = "tomcat10";

    /**
     * serviceOptions go after the defaults on the //IS command line.
     */
    public static Path create(Path dir, String javaHome, int httpPort, String... serviceOptions) throws Exception {
        Path tomcat = dir.resolve("tomcat");
        Files.createDirectories(tomcat.resolve("webapps/ROOT"));
        Files.createDirectories(tomcat.resolve("bin"));
        Files.createDirectories(tomcat.resolve("conf"));
        Files.createDirectories(tomcat.resolve("lib"));
        Files.writeString(tomcat.resolve("conf/server.xml"), """
                <Server port="%d" shutdown="SHUTDOWN">
                  <Service name="Catalina">
                    <Connector port="%d" protocol="HTTP/1.1" connectionTimeout="20000"/>
                    <Engine name="Catalina" defaultHost="localhost"/>
                  </Service>
                </Server>
                """.formatted(freePort(), httpPort));
        Files.writeString(tomcat.resolve("conf/context.xml"),
                Installer.createContextFile("127.0.0.1", "1", "erp", "erpuser", "secret", "sqlserver"));
        // The jar or folder that Catalina's ServerInfo class was loaded from is copied in as
        // lib/catalina.jar.
        Files.copy(Path.of(ServerInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                tomcat.resolve("lib/catalina.jar"));
        copyStandIn("tomcat10.exe", tomcat.resolve("bin"));
        copyStandIn("version.bat", tomcat.resolve("bin"));

        Path jdk = dir.resolve("jdk");
        Files.createDirectories(jdk.resolve("bin/server"));
        Files.createFile(jdk.resolve("bin/server/jvm.dll"));
        // Needs a file system that allows symbolic links; creation fails if one is already there.
        Files.createSymbolicLink(jdk.resolve("bin/java"), Path.of(javaHome, "bin/java"));
        copyStandIn("java.exe", jdk.resolve("bin"));

        // Removes any service folder left under WINDOWS_STUB_STATE by an earlier run, so //IS
        // installs afresh.
        FileUtils.deleteDirectory(new File(System.getenv("WINDOWS_STUB_STATE"), "services/" + SERVICE));
        List<String> command = new ArrayList<>(List.of(tomcat.resolve("bin/tomcat10.exe").toString(), "//IS",
                "--Jvm", jdk.resolve("bin/server/jvm.dll").toString(), "--JvmMx", "1024", "--Startup", "auto"));
        command.addAll(List.of(serviceOptions));
        // Any non-zero exit status aborts the setup with an IOException.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("could not install the service");
        }
        return tomcat;
    }

    public static void copyStandIn(String name, Path folder) throws IOException {
        // COPY_ATTRIBUTES keeps the source's attributes; the copy fails if the target already
        // exists.
        Files.copy(STUBS.resolve(name), folder.resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * The port is free only when checked: the socket is closed on return, so another process could
     * take it first.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
