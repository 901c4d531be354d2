package com.galnenix.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Directory helpers: size, removal, and zip archives in and out.
 */
public class DirUtils {

    /**
     * The total size in bytes of the files under dir.
     */
    public static long sizeOfDirectory(File dir) {
        return FileUtils.sizeOfDirectory(dir);
    }

    /**
     * Removes dir and everything in it; a missing dir is no error.
     */
    public static void deleteDir(File dir) {
        FileUtils.deleteQuietly(dir);
    }

    /**
     * Extracts every entry of zipFile under destDir.
     */
    public static void unzip(String zipFile, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    FileUtils.copyInputStreamToFile(zip.getInputStream(entry), target);
                }
            }
        }
    }

    /**
     * Writes outputDir/name as a zip of the files under sourceDir, named relative to it. The
     * extension is added only when name doesn't already end with it.
     */
    public static void makeZip(String sourceDir, String name, String extension, String outputDir) throws IOException {
        if (!name.endsWith(extension)) {
            name = name + extension;
        }
        File source = new File(sourceDir);
        new File(outputDir).mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(outputDir, name)))) {
            for (File file : FileUtils.listFiles(source, null, true)) {
                out.putNextEntry(new ZipEntry(source.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                FileUtils.copyFile(file, out);
                out.closeEntry();
            }
        }
    }
}
