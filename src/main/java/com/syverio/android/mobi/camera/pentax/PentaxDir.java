/*
 * Holds a directory name together with the array of its file entries.
 */
package com.syverio.android.mobi.camera.pentax;

public class PentaxDir {
    String name;
    String[] files;

    public PentaxDir() {
    }

    public PentaxDir(String name, String[] files) {
        this.name = name;
        this.files = files;
    }
}
