/*
 * Walks a file or directory tree when constructed and collects the absolute paths of the files it
 * finds, with backslashes turned into forward slashes, in the public fileList. The two-argument
 * form also skips entries whose names start with an exclusion prefix, ignoring case. Recursion
 * depth follows directory nesting. A later traverse call appends to the same list without clearing
 * it.
 */
package com.galnenix.util.io;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class DirTraverser {
    
    public String exclusions;
    public String dir;

    public String getExclusions() {
        return exclusions;
    }

    public void setExclusions(String exclusions) {
        this.exclusions = exclusions;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public ArrayList<String> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<String> fileList) {
        this.fileList = fileList;
    }

    /**
     * Field initializers run before any constructor body, so the list exists when the constructors
     * call traverse even though it is declared further down.
     */
    public ArrayList<String> fileList = new ArrayList<String>();
    
    public DirTraverser(String dir) {
        this.dir = dir;
        traverse(dir);
    }
    
    public DirTraverser(String dir, String exclusions) {
        this.dir = dir;
        this.exclusions = exclusions;
        traverse(dir, exclusions);
    }    
    
    /**
     * A path that is not a directory is added as a single entry; a directory adds its files and
     * recurses into every child that is not a plain file.
     */
    public void traverse (String file) {

        File f = new File(file);
        if (f.isDirectory()) {
            File[] children = f.listFiles(); 
            // An unreadable directory lists nothing.
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child.isFile()) {
                    String add = StringUtils.replace(child.getAbsolutePath(), File.separator, "/");
                    // The stored value comes from this second replace, which works on the raw path
                    // and converts every backslash, e.g. C:\logs\a.txt becomes C:/logs/a.txt.
                    add = StringUtils.replace(child.getAbsolutePath(), "\\", "/");
                    fileList.add(add);
                } else {
                    traverse(child.getPath());
                }
            }
        } else {
            String add = StringUtils.replace(f.getAbsolutePath(), File.separator, "/");
            add = StringUtils.replace(f.getAbsolutePath(), "\\", "/");
            fileList.add(add);
        }
    }
    
    public void traverse (String file, String exclusion) {

        File f = new File(file);
        if (f.isDirectory()) { 
            File[] children = f.listFiles(); 
            // An unreadable directory lists nothing.
            if (children == null) {
                return;
            }
            for (File child : children) {
                // The prefix test uses only the child's name, so exclusion "tmp" skips the file
                // "TMP_data.log", and a directory named "tmpdir" is neither listed nor descended
                // into.
                if (child.isFile() && !child.getName().toLowerCase().startsWith(exclusion.toLowerCase())) {
                    String add = StringUtils.replace(child.getAbsolutePath(), File.separator, "/");
                    add = StringUtils.replace(child.getAbsolutePath(), "\\", "/");
                    fileList.add(add);
                } else if (child.getName().toLowerCase().startsWith(exclusion.toLowerCase())) {
                    System.out.println("Skipping " + child.getAbsolutePath() + " because it starts with " + exclusion);
                } else {
                    traverse(child.getPath(), exclusion);
                }
            }
        } else {
            String add = StringUtils.replace(f.getAbsolutePath(), File.separator, "/");
            // When the starting path is not a directory, the prefix is tested against the whole
            // absolute path rather than the name, so "/data/tmp.log" with exclusion "tmp" is kept.
            if (!add.toLowerCase().startsWith(exclusion.toLowerCase())) {
                add = StringUtils.replace(f.getAbsolutePath(), "\\", "/");
                fileList.add(add);
            } else {
                if (add.toLowerCase().startsWith(exclusion.toLowerCase())) {
                    System.out.println("Skipping " + add + " because it starts with " + exclusion);
                }
            }
        }

    }
}
