/*
 * Holds a file entry's path, name, directory flag and byte size; the constructor ignores th.
 */
package com.zalnodor.pixly;

public class DropboxWrapper {
    public String path;
    public String name;
    public boolean isDir;
    public long bytes;

    public DropboxWrapper(Object th, String p, String n, boolean i, long b) {
        path = p;
        name = n;
        isDir = i;
        bytes = b;
    }
}
