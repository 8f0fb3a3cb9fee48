// Stands in for the Dropbox SDK's file metadata (FileMetadata) under its shortened name.
package com.dropbox.core.e.b;

public class o extends ad {
    private final String rev;
    private final long size;

    o(String path, String rev, long size) {
        super(path);
        this.rev = rev;
        this.size = size;
    }

    /** The revision. */
    public String a() {
        return rev;
    }

    /** The size in bytes. */
    public long b() {
        return size;
    }
}
