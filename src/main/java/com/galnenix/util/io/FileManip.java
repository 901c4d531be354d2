package com.galnenix.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Text file and properties file helpers.
 */
public class FileManip {

    /**
     * A file that can't be read is logged and gives empty properties.
     */
    public static Properties loadProps(String path) {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException ex) {
            Logger.getLogger(FileManip.class.getName()).log(Level.SEVERE, null, ex);
        }
        return props;
    }

    /**
     * The whole text, line breaks included.
     */
    public static String getTextFileContents(String path) throws IOException {
        return FileUtils.readFileToString(new File(path), Charset.defaultCharset());
    }

    /**
     * Replaces every occurrence of original in the file's text.
     */
    public static void replaceStringInFile(File file, String original, String replacement) throws IOException {
        String text = FileUtils.readFileToString(file, Charset.defaultCharset());
        FileUtils.writeStringToFile(file, text.replace(original, replacement), Charset.defaultCharset());
    }

    public static void writeTextFile(String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(path), text, Charset.defaultCharset());
    }
}
