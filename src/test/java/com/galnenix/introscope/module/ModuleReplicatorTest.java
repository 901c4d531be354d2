/*
 * Checks ModuleReplicator.massReplace with one real jar and one path that does not exist, using
 * properties that map old text to new. It expects QA- in the jar's name to be replaced and the
 * replacements applied inside ManagementModule.xml. The other entry must stay unchanged. The
 * missing jar must produce no output, and the unzip work folder must be gone afterwards.
 */
package com.galnenix.introscope.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleReplicatorTest {

    @TempDir
    File dir;

    @Test
    void massReplaceWritesRenamedJarsWithReplacedText() throws Exception {
        File jar = new File(dir, "QA-Orders.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("ManagementModule.xml"));
            zip.write("<ProcessSpecifierRegExp>(.*)\\|IntegrationServer-QA\\|(.*)</ProcessSpecifierRegExp>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("ext/readme.txt"));
            zip.write("QA-".getBytes(StandardCharsets.UTF_8));
        }
        ArrayList<String> files = new ArrayList<>(List.of(jar.getPath(), new File(dir, "QA-Missing.jar").getPath()));
        Properties props = new Properties();
        props.setProperty("QA-", "Dev-");
        props.setProperty("IntegrationServer-QA", "IntegrationServer");
        File unzip = new File(dir, "unzip");
        File out = new File(dir, "out");

        // The call is expected to return false for this input, which includes the missing jar.
        assertFalse(ModuleReplicator.massReplace(files, props, unzip.getPath(), out.getPath()));

        try (ZipFile made = new ZipFile(new File(out, "Dev-Orders.jar"))) {
            assertEquals("<ProcessSpecifierRegExp>(.*)\\|IntegrationServer\\|(.*)</ProcessSpecifierRegExp>",
                    new String(made.getInputStream(made.getEntry("ManagementModule.xml")).readAllBytes(), StandardCharsets.UTF_8));
            // readme.txt contains QA- and still comes out unchanged, so replacement is expected in
            // ManagementModule.xml only.
            assertEquals("QA-", new String(made.getInputStream(made.getEntry("ext/readme.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // The output folder holds only Dev-Orders.jar; the missing jar leaves nothing there.
        assertEquals(1, out.list().length);
        assertFalse(unzip.exists());
    }
}
