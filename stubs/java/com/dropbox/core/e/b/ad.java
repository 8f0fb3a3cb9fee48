// Stands in for the Dropbox SDK's entry metadata (Metadata) under its shortened name.
package com.dropbox.core.e.b;

public class ad {
    private final String path;

    ad(String path) {
        this.path = path;
    }

    /** The entry's path, starting with "/". */
    public String c() {
        return path;
    }
}
