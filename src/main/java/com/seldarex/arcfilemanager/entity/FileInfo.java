/*
 * Holds one archive entry's name, modification time, size and directory flag, plus an optional
 * File set through setSubPackFile; toString prints name, size and time.
 */
package com.seldarex.arcfilemanager.entity;

import java.io.File;

/**
 * Details of a single entry in the archive.
 */

public class FileInfo {
    public File mSubPackFile;
    public String fileName = "";
    public long lastModified = 0;
    public long size = 0;
    public boolean dir = false;

    public FileInfo() {
    }

    /**
     * lastModified arrives as an int and is widened into the long field, so this constructor
     * cannot pass times above Integer.MAX_VALUE.
     */
    public FileInfo(String fileName, int lastModified, boolean dir, long size) {
        this.fileName = fileName;
        this.lastModified = lastModified;
        this.size = size;
        this.dir = dir;
    }

    public void setSubPackFile(File file) {
        mSubPackFile = file;
    }

    @Override
    public String toString() {
        return fileName + ", " + size + ", " + lastModified;
    }
}
