/*
 * Round-trip test of the Compactor window. It builds two WARs that share one library, presses
 * Compress, strips every WEB-INF/lib entry from both, then presses Decompress and expects each WAR
 * to match its original entries byte for byte. entries() reads a WAR into an ordered name-to-bytes
 * map and can leave out the libraries, and random() gives reproducible contents.
 */
package com.alrito.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompactorTest {
    @TempDir
    Path dir;

    /**
     * Directory entries are skipped; withLibraries false drops everything under WEB-INF/lib/,
     * which is how the test simulates stripping the WARs.
     */
    private static Map<String, byte[]> entries(Path war, boolean withLibraries) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(war.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.isDirectory() && (withLibraries || !entry.getName().startsWith("WEB-INF/lib/"))) {
                    entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
                }
            }
        }
        return entries;
    }

    /**
     * The same seed always gives the same 3000 bytes, so shared.jar (seed 3) is identical in both
     * WARs.
     */
    private static byte[] random(int seed) {
        byte[] bytes = new byte[3000];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    @Test
    void decompressPutsTheLibrariesBackIntoEachWar() throws Exception {
        Path erp = dir.resolve("erp.war");
        Path services = dir.resolve("basic-services.war");
        InstallerTest.zip(erp, Map.of("WEB-INF/web.xml", random(1), "WEB-INF/lib/erp-core.jar", random(2),
                "WEB-INF/lib/shared.jar", random(3)));
        InstallerTest.zip(services, Map.of("WEB-INF/lib/services.jar", random(4), "WEB-INF/lib/shared.jar", random(3)));
        Map<String, byte[]> erpBefore = entries(erp, true);
        Map<String, byte[]> servicesBefore = entries(services, true);
        Compactor window = new Compactor();
        try {
            // The window's first text field is taken as the folder to work on.
            SwingTestSupport.components(window).filter(JTextField.class::isInstance).map(JTextField.class::cast)
                    .findFirst().orElseThrow().setText(dir.toString());
            SwingTestSupport.button(window, JButton.class, "Compress").doClick();
            for (Path war : new Path[]{erp, services}) {
                // what compressAll.sh does: zip -d war WEB-INF/lib/*
                Map<String, byte[]> stripped = entries(war, false);
                InstallerTest.zip(war, stripped);
            }
            // After stripping, erp.war holds only WEB-INF/web.xml, so the count is 1.
            assertEquals(1, entries(erp, true).size());

            SwingTestSupport.button(window, JButton.class, "Decompress").doClick();
        } finally {
            window.dispose();
        }
        // Compares the entry names first, then each entry's bytes, naming the entry if they
        // differ.
        for (var war : Map.of(erp, erpBefore, services, servicesBefore).entrySet()) {
            Map<String, byte[]> after = entries(war.getKey(), true);
            assertEquals(war.getValue().keySet(), after.keySet());
            war.getValue().forEach((name, bytes) -> assertArrayEquals(bytes, after.get(name), name));
        }
    }
}
