/*
 * Declares list-reload and archive-context methods, both of which return without doing anything.
 */
package com.seldarex.arcfilemanager;

public class FileManagerFragment {

    public void reloadList() {
    }

    public void openContextForArchive(String archivePath, boolean sample) {
    }
}
